/*
 * Tests address search from the stores screen. Each test opens the located store list, submits
 * text through StoresTest.search and follows to StoreSearchResultActivity, whose list shows the
 * found place as its first row and the nearby stores after it. The cases cover one match, several
 * matches with a choice dialog, no match, a place with no stores near it, screen recreation and an
 * empty query.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.StoresTest.names;
import static dk.tallazo.coop.generic.activities.StoresTest.openStores;
import static dk.tallazo.coop.generic.activities.StoresTest.search;
import static dk.tallazo.coop.generic.activities.StoresTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;

/** Search by address: the app's own HTTP geocoder (no platform Geocoder), then the stores near the place. */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest {

    private static StoreSearchResultActivity searchFor(String address) {
        StoresActivity stores = openStores(true);
        search(stores, address);
        // Host.follow returns the activity the stores screen started, so the search must have
        // started a result activity.
        return Host.follow(stores);
    }

    private static ListView list(StoreSearchResultActivity result) {
        // The result screen keeps its rows in the platform's standard list id.
        return ((ListView) result.findViewById(android.R.id.list));
    }

    @Test
    public void anAddressKnownOnceListsTheStoresNearIt() {
        StoreSearchResultActivity result = searchFor("Rådhuspladsen");
        ListView list = list(result);
        // More than one row means the place row plus at least one store; names skips the place row
        // because it is not a Store.
        assertTrue(Host.runUntil(() -> list.getCount() > 1, 10000));
        assertEquals("Rådhuspladsen 1, 1550 København V, Denmark", texts(list.getChildAt(0)).get(0));
        // The search asks for the 10 nearest.
        List<String> names = names(list);
        assertEquals(List.of("City Market Nørreport", "City Market Frederiksberg", "City Market Christianshavn"),
                names.subList(0, 3));
        assertEquals(10, names.size());
    }

    @Test
    public void anAddressKnownInSeveralPlacesOffersTheChoice() {
        StoreSearchResultActivity result = searchFor("Storegade");
        // Several matches open a dialog instead of listing stores straight away.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView places = dialog.findViewById(R.id.view_stub);
        assertEquals(List.of("Choose an address", "Storegade 10, 2300 København S, Denmark",
                "Storegade 5, 8200 Aarhus N, Denmark", "Storegade 12, 6100 Haderslev, Denmark", "Cancel", "OK"),
                texts(dialog.getWindow().getDecorView()));
        // Position 1 is the second address in the dialog's list.
        places.performItemClick(places.getChildAt(1), 1, 1);
        dialog.findViewById(R.id.button_positive).performClick();
        ListView list = list(result);
        assertTrue(Host.runUntil(() -> list.getCount() > 1, 10000));
        assertEquals("Storegade 5, 8200 Aarhus N, Denmark", texts(list.getChildAt(0)).get(0));
        assertEquals(List.of("City Market Trøjborg", "City Market Aarhus C"), names(list));

        // Turning the screen keeps the chosen place and its stores, and does not ask again.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(result), "controller");
        StoreSearchResultActivity turned = (StoreSearchResultActivity) screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice dialog must not come back after recreation.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Storegade 5, 8200 Aarhus N, Denmark", texts(list(turned).getChildAt(0)).get(0));
        assertEquals(List.of("City Market Trøjborg", "City Market Aarhus C"), names(list(turned)));
    }

    @Test
    public void anUnknownAddressCannotBeFound() {
        StoreSearchResultActivity result = searchFor("Nowhere Lane");
        assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals("Address not found", ShadowToast.getTextOfLatestToast());
        // The empty view shows its text because no store rows arrived.
        assertEquals(List.of("No stores found"), texts(list(result).getEmptyView()));
    }

    /** A place with no store near it: the failure is shown again when the screen is made again (rotation). */
    @Test
    public void aPlaceWithoutStoresNearItStaysAFailureWhenTheScreenIsRecreated() {
        StoreSearchResultActivity result = searchFor("Storegade 12");
        assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        // Clearing the toast first proves that the toast after recreation is a new one.
        ShadowToast.reset();
        result.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The failure is reported again from the recreated screen rather than lost.
        assertEquals("Address not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptySearchStartsNothing() {
        StoresActivity stores = openStores(true);
        search(stores, "");
        // An empty query starts no result activity at all.
        assertNull(shadowOf(stores).getNextStartedActivity());
    }
}
