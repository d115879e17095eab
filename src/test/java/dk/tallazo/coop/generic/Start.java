package dk.tallazo.coop.generic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;

import dk.tallazo.coop.generic.server.StandInServer;

/**
 * The start: Robolectric is the host. Starts the stand-in back-end, launches the manifest's launcher
 * activity, runs until the splash screen has handed over, saves a screenshot of the screen shown to
 * target/screens/ and prints the activity and its texts. Run: see README ("Start").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.startServer();
        setUpDevice();
        // Frames are drawn as on a device, so view animations (the banner area's fade from its
        // loading spinner to the carousel) run to their end before the screenshot.
        ShadowView.setUseRealDrawTraversals(true);
        Activity shown = Host.launch();
        Host.settle(3000);
        File png = screenshot(shown, "front-page");
        System.out.println("Activity shown: " + shown.getClass().getName());
        System.out.println("Screenshot: " + png);
        System.out.println("Texts:");
        printTexts(shown.getWindow().getDecorView());
        StandInServer.stop();
    }

    /** The device as a phone would have it: a last known location, and no platform Geocoder. */
    public static void setUpDevice() {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(55.6867);
        here.setLongitude(12.5701);
        here.setAccuracy(50);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) Host.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ShadowGeocoder.setIsPresent(false);
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getAbsoluteFile();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
