/*
 * Tests the near-me store list and holds helpers that other activity tests import statically.
 * openStores launches the app and navigates to StoresActivity; list finds a tab's ListView by
 * fragment tag; names, texts and find walk lists and view trees; search drives the action-bar
 * search; pullUp fakes an upward drag. Tests that depend on time fix StandInServer's clock with
 * sundayMorning, and tearDown puts the system clock back.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.Start;
import dk.tallazo.coop.generic.data.store.Store;
import dk.tallazo.coop.generic.server.StandInServer;
import dk.tallazo.coop.generic.ui.fragment.OpenStoreFragment;
import dk.tallazo.coop.generic.ui.fragment.StoresFragment;

/** Near me: the store list's all and open-now tabs, loading more, no location. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /**
     * Shared with StoreMapTest so that fixed and restored clocks use the same zone.
     */
    static final ZoneId ZONE = ZoneId.of("Europe/Copenhagen");

    /** The stand-in's clock at a Sunday 07:30, when only the long-hours and all-day stores are open. */
    static void sundayMorning() {
        // Clock.fixed makes every reading of the clock return this one instant in ZONE.
        StandInServer.setClock(Clock.fixed(ZonedDateTime.of(2026, 3, 1, 7, 30, 0, 0, ZONE).toInstant(), ZONE));
    }

    @After
    public void tearDown() {
        StandInServer.setClock(Clock.system(ZONE));
    }

    /** Launches the app on a device with a location (or none) and opens the stores from the front page. */
    static StoresActivity openStores(boolean located) {
        // The server must be running before the app launches and asks it for data.
        Host.startServer();
        if (located) {
            // Only a located device gets set up; without this the list has no location to work
            // from.
            Start.setUpDevice();
        }
        Activity front = Host.launch();
        front.findViewById(R.id.btn_find_store).performClick();
        StoresActivity stores = Host.follow(front);
        // When not located, the condition is true at once; otherwise it waits up to 20000 ms for
        // the first rows.
        assertTrue(Host.runUntil(() -> !located || list(stores, StoresFragment.class).getCount() > 0, 20000));
        return stores;
    }

    static ListView list(StoresActivity stores, Class<?> tab) {
        // Each tab fragment is found by the tag equal to its class name; if none is found, the
        // cast passes null and getListView throws NullPointerException.
        return ((ListFragment) stores.getSupportFragmentManager().findFragmentByTag(tab.getName())).getListView();
    }

    /** The names of the stores a list shows, in order. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows that are not Store objects, such as a place or footer row, are skipped.
            if (list.getItemAtPosition(i) instanceof Store) {
                names.add(((Store) list.getItemAtPosition(i)).getName());
            }
        }
        return names;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The texts shown under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An INVISIBLE or GONE view adds nothing, and neither does anything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Texts are collected depth first, parent before children, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The view that shows the text, or null. */
    static View find(View view, String text) {
        // contentEquals compares the String with the TextView's CharSequence exactly, including
        // case.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** Opens the action bar's search, types the text and presses the keyboard's search key. */
    static void search(Activity activity, String text) {
        activity.findViewById(R.id.menu_search_item).performClick();
        // Opening search adds the search field, so the looper must run before the field can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        TextView field = activity.findViewById(R.id.edit_text_search_filter);
        field.setText(text);
        // IME_ACTION_SEARCH acts like the keyboard's search key, which is what the editor listener
        // reacts to.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Runs the work the search posted, such as starting the result activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list to its end and drags it up past the footer. */
    static void pullUp(ListView list) {
        // Selecting the last row scrolls the list to its end, which the pull gesture needs.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The touches go to the list's parent, which handles the pull gesture.
        View view = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        // Down at y 300, then moves to 280 and 50, then up: a 250 px drag upward.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 280, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 50, 0));
    }

    @Test
    public void nearMeListsTheNearestStoresWithTheirDistanceAndLoadsMoreOnPullUp() {
        StoresActivity stores = openStores(true);
        ListView all = list(stores, StoresFragment.class);
        // The first page holds 10 stores.
        assertEquals(10, all.getCount());
        assertEquals("City Market Nørreport", text(all.getChildAt(0), R.id.text_view_store_title));
        assertEquals("245 m", text(all.getChildAt(0), R.id.text_view_store_distance));
        assertEquals("1677 m", text(all.getChildAt(1), R.id.text_view_store_distance));

        // 10 filled the first page, so a pull asks for 100: the 11 stores within the radius.
        pullUp(all);
        // The extra store arrives from a second request, so this polls.
        assertTrue(Host.runUntil(() -> all.getCount() == 11, 10000));
        assertEquals("City Market Kastrup", names(all).get(10));
    }

    @Test
    public void theOpenNowTabListsOnlyTheStoresOpenAtTheTime() {
        sundayMorning();
        StoresActivity stores = openStores(true);
        ((View) find(stores.getWindow().getDecorView(), "Open now").getParent()).performClick();
        ListView open = list(stores, OpenStoreFragment.class);
        assertTrue(Host.runUntil(() -> open.getCount() > 0, 10000));
        assertEquals(List.of("City Market Østerbro", "City Market Christianshavn", "City Market Vesterbro"), names(open));
        // Page 1 of the pager is the open-now tab.
        assertEquals(1, ((android.support.v4.view.ViewPager) stores.findViewById(R.id.pager)).getCurrentItem());
        // The all tab marks which of its stores are open.
        ListView all = list(stores, StoresFragment.class);
        // The row at position 0 is a closed store, so its open marker is INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, all.getChildAt(0).findViewById(R.id.image_view_store_is_open).getVisibility());
        assertEquals(View.VISIBLE, all.getChildAt(3).findViewById(R.id.image_view_store_is_open).getVisibility());
    }

    @Test
    public void withoutALocationTheListAndTheMapSaySo() {
        // Without setUpDevice there is no location, and openStores returns without waiting for
        // rows.
        StoresActivity stores = openStores(false);
        View empty = list(stores, StoresFragment.class).getEmptyView();
        assertEquals(List.of("Your location is not available."), texts(empty));

        stores.findViewById(R.id.menu_store_map_item).performClick();
        // The map screen shows a dialog saying the location is missing.
        Host.follow(stores);
        assertEquals(List.of("No location", "Your location is not available.", "OK"),
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }
}
