/*
 * Robolectric tests for the store map screen, which is reached either from the stores list or from
 * one store's details. The helpers read the map fragment's markers and act out a marker tap: they
 * call the activity's marker listener, read the info window view that MapWrapperLayout keeps in a
 * private field, and dispatch touch events to that layout at the screen point where a window
 * button lies. The tests share StandInServer's clock, and tearDown resets it after each test so
 * that a fixed time set by one test does not reach the next.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.StoresTest.list;
import static dk.tallazo.coop.generic.activities.StoresTest.names;
import static dk.tallazo.coop.generic.activities.StoresTest.openStores;
import static dk.tallazo.coop.generic.activities.StoresTest.search;
import static dk.tallazo.coop.generic.activities.StoresTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.server.StandInServer;
import dk.tallazo.coop.generic.ui.fragment.StoresFragment;
import dk.tallazo.coop.generic.ui.view.MapWrapperLayout;

/**
 * The store map. Its stand-in draws nothing, so the test plays its renderer: it calls the listener the
 * app set for a marker tap, shows the marker's window and touches the app's map view where the
 * window is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreMapTest {

    @After
    public void tearDown() {
        // One test here fixes the clock through StoresTest.sundayMorning, so the clock goes back
        // to the system clock in the same zone StoresTest uses.
        StandInServer.setClock(Clock.system(StoresTest.ZONE));
    }

    private static GoogleMap map(StoreMapActivity activity) {
        // The cast and the call assume R.id.store_map holds a SupportMapFragment; any other
        // fragment type fails with ClassCastException, and a missing one with
        // NullPointerException.
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.store_map)).getMap();
    }

    private static List<String> titles(GoogleMap map) {
        // Titles come in the order the map returns its markers, so the tests can compare them one
        // to one with the list's store names.
        List<String> titles = new ArrayList<>();
        map.getMarkers().forEach(marker -> titles.add(marker.getTitle()));
        return titles;
    }

    /** A tap on the marker: the app's listener, then the marker's window as the renderer shows it. */
    private static View tapMarker(StoreMapActivity activity, Marker marker) throws Exception {
        // Under GoogleMap's marker click contract, a listener that returns true has consumed the
        // tap, so the window is shown here only when the app returns false.
        if (!activity.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
        // Advances the main looper by 1600 ms so that any work the tap posted with a delay of up
        // to that span has run before the window is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // mInfoWindow is private, so it is read through reflection; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field window = MapWrapperLayout.class.getDeclaredField("mInfoWindow");
        window.setAccessible(true);
        return (View) window.get(activity.findViewById(R.id.map_relative_layout));
    }

    /** Touches the window's button where the renderer draws it: centred above the marker's point. */
    private static void touch(StoreMapActivity activity, Marker marker, View balloon, View button) {
        Point at = map(activity).getProjection().toScreenLocation(marker.getPosition());
        // The balloon is centred on the marker, so its left edge is at.x - width / 2; adding the
        // button's left offset and half its width gives the button's centre. For example, at.x
        // 500, a balloon 300 wide and a button at left 20 with width 40 give 500 - 150 + 20 + 20 =
        // 390. The divisions are on ints and truncate.
        float x = at.x - balloon.getWidth() / 2 + button.getLeft() + button.getWidth() / 2;
        // The balloon's bottom sits 30 dp above the marker's point, so its top is at.y - height -
        // 30 dp; the button's top plus half its height then gives the vertical centre.
        float y = at.y - balloon.getHeight() - StoreMapActivity.getPixelsFromDp(activity, 30) + button.getTop()
                + button.getHeight() / 2;
        View wrapper = activity.findViewById(R.id.map_relative_layout);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        wrapper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click handler run and start any activity before the caller checks what was
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Depth-first search that checks the view itself before its children, in child order; it stops
     * at the first match and returns null if no view of the type exists.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        T found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = first(((ViewGroup) view).getChildAt(i), type);
        }
        return found;
    }

    @Test
    public void theListsMapShowsAMarkerPerStoreAndRoutesToOne() throws Exception {
        StoresActivity stores = openStores(true);
        stores.findViewById(R.id.menu_store_map_item).performClick();
        StoreMapActivity activity = Host.follow(stores);
        GoogleMap map = map(activity);
        // Every store in the list has one marker, in the same order as the list rows.
        assertEquals(names(list(stores, StoresFragment.class)), titles(map));

        // The map type spinner's item 1 is expected to switch the map to satellite.
        first(activity.getWindow().getDecorView(), Spinner.class).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Marker index 5 follows the list order checked above.
        Marker marker = map.getMarkers().get(5);
        View balloon = tapMarker(activity, marker);
        assertEquals(List.of("Route", "City Market Vesterbro", "2.356", "Vesterbrogade 120", ">"), texts(balloon));
        // The device has a maps app that shows web map links.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        // Registers an activity with a VIEW filter for http links so the route intent resolves to
        // that component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        // Touching the car button builds the route link and starts it.
        touch(activity, marker, balloon, balloon.findViewById(R.id.car));
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(maps, route.getComponent());
        assertEquals("http://maps.example/?saddr=55.6867,12.5701&daddr=55.671,12.545", route.getDataString());

        // Calls the info window click listener directly; for this marker it opens its store's
        // details.
        activity.onInfoWindowClick(marker);
        StoreDetailsActivity details = Host.follow(activity);
        assertEquals("City Market Vesterbro", texts(details.findViewById(R.id.text_view_store_title)).get(0));
    }

    @Test
    public void aStoresDetailsShowItAloneOnTheMap() throws Exception {
        StoresActivity stores = openStores(true);
        ListView all = list(stores, StoresFragment.class);
        // Clicks the fourth row (position 3, id 3) to open that store's details.
        all.performItemClick(all.getChildAt(3), 3, 3);
        StoreDetailsActivity details = Host.follow(stores);
        details.findViewById(R.id.bu_store_locate).performClick();
        // The locate button opens the map for that one store only.
        StoreMapActivity activity = Host.follow(details);
        GoogleMap map = map(activity);
        assertEquals(List.of("City Market Østerbro"), titles(map));
        // Alone, its window has no arrow to the details.
        assertEquals(List.of("Route", "City Market Østerbro", "2.029", "Østerbrogade 98"),
                texts(tapMarker(activity, map.getMarkers().get(0))));
    }

    @Test
    public void theMapsTabsChooseWhichStoresASearchFinds() {
        // Fixes the clock so the open-now result is the same on every run.
        StoresTest.sundayMorning();
        StoresActivity stores = openStores(true);
        stores.findViewById(R.id.menu_store_map_item).performClick();
        StoreMapActivity activity = Host.follow(stores);
        GoogleMap map = map(activity);
        // With the open tab chosen, a search places markers only for stores open at the fixed
        // time.
        activity.findViewById(R.id.store_open_tab).performClick();
        search(activity, "Rådhuspladsen");
        // Polls for up to 10000 ms, because markers arrive after the search's request returns.
        assertTrue(Host.runUntil(() -> map.getMarkers().size() == 3, 10000));
        assertEquals(List.of("City Market Christianshavn", "City Market Vesterbro", "City Market Østerbro"), titles(map));

        // The all tab repeats the search without the open-now filter, and it fills up to the ten
        // nearest.
        activity.findViewById(R.id.store_all_tab).performClick();
        search(activity, "Rådhuspladsen");
        assertTrue(Host.runUntil(() -> map.getMarkers().size() == 10, 10000));
        assertEquals("City Market Nørreport", titles(map).get(0));
    }
}
