package dk.tallazo.coop.generic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.server.StandInServer;

/**
 * The host's part in tests and the start: the stand-in back-end, the main looper, the services that
 * the app starts, and activities started as Android starts them.
 */
public final class Host {
    private static int sServiceStartId;

    private Host() {
    }

    public static CoopApplication app() {
        return (CoopApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in back-end (once per JVM) on the port of the app's own URL strings. */
    public static void startServer() {
        StandInServer.startFor(app().getString(R.string.offer_list_url));
    }

    /** The port of the app's URL strings. */
    public static int port() {
        return java.net.URI.create(app().getString(R.string.offer_list_url)).getPort();
    }

    /**
     * Runs the main looper and the services the app starts until the condition holds; false on
     * timeout.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runServices();
            idleMain();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background work settle for a while, running what it hands to the main looper. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    /** Runs each service that the app started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, ++sServiceStartId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent that starts the manifest's MAIN/LAUNCHER activity. */
    public static Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
        return main.setClassName(app(), found.get(0).activityInfo.name);
    }

    /** Starts an activity for the intent and brings it to the front. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for last (or fails if it asked for none). */
    public static <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("No activity was started by " + from.getClass().getSimpleName());
        }
        return start(next);
    }

    /**
     * Launches the app as the launcher does and runs until the splash screen hands over; the front
     * page comes up before the services the splash started run, as on a device.
     */
    public static Activity launch() {
        Activity splash = start(launcherIntent());
        if (shadowOf(splash).peekNextStartedActivity() == null
                && !runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000)) {
            throw new AssertionError("The splash screen did not hand over");
        }
        return follow(splash);
    }

    /** Stores a member's OAuth tokens as the app does after a login. */
    public static void storeTokens(String token, String secret) {
        app().getSharedPreferences(CoopApplication.SECURED_PREFERENCES, 0).edit().putString("oauth_token", token)
                .putString("oauth_token_secret", secret).commit();
    }

    /** Runs the main looper. */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
