/*
 * Tests the offers hub and its variants, opened through OfferScreens helpers, against the server
 * started before each test. The checks cover which tiles are visible and enabled, the catalogue
 * thumbnails and the URL each tile opens, and pull-to-refresh updating the last-sync time. They
 * also cover the alert settings dialog and what it sends to the server, the new-catalogue badge,
 * and tiles staying disabled while the server is stopped. The helpers at the end poll tiles until
 * their images load, consume the next started intent and check its class, and open the alert
 * dialog from the menu.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.server.StandInServer;

/** The offers hub. */
@RunWith(RobolectricTestRunner.class)
public class OfferFrontTest {

    @Before
    public void setUp() {
        Host.startServer();
    }

    @Test
    public void theHubShowsTheWeeksCataloguesAndOpensEach() {
        OfferFrontKvicklyActivity hub = OfferScreens.openHub(OfferScreens.launch(false));
        // A guest gets no special-offers tile, while the category list is enabled.
        assertEquals(View.GONE, hub.findViewById(R.id.offer_list).getVisibility());
        assertTrue(hub.findViewById(R.id.category_list).isEnabled());
        assertCatalogues(hub, R.id.pdf_catalogue_icon, R.id.next_week_offer_icon);

        hub.findViewById(R.id.next_week_offers).performClick();
        // Each catalogue tile starts the catalogue screen with its own URL resource in the
        // catalogue_url extra.
        assertEquals(hub.getString(R.string.next_week_catalogue_url), opened(hub, CatalogueActivity.class).getStringExtra("catalogue_url"));
        hub.findViewById(R.id.category_list).performClick();
        opened(hub, ProductCategoryListActivity.class);
    }

    @Test
    public void aMembersHubOpensTheSpecialOffers() {
        Host.storeTokens("anna-token", "anna-secret");
        OfferFrontKvicklyActivity hub = OfferScreens.openHub(OfferScreens.launch(true));
        View offers = hub.findViewById(R.id.offer_list);
        // For a member the special-offers tile has to become both visible and enabled, so the test
        // polls for both.
        assertTrue(Host.runUntil(() -> offers.getVisibility() == View.VISIBLE && offers.isEnabled(), 10000));
        offers.performClick();
        opened(hub, ProductListActivity.class);
    }

    @Test
    public void theOtherOfferFrontsShowTheSameHub() {
        OfferScreens.launch(false);
        for (Class<?> type : new Class<?>[] {OfferFrontSBActivity.class, OfferFrontActivity.class}) {
            Activity hub = Host.start(new Intent(Host.app(), type));
            // These fronts are started directly by intent after the first launch, then given a
            // second to load.
            Host.settle(1000);
            assertTrue(hub.findViewById(R.id.category_list).isEnabled());
            // The generic front shows next week's catalogue on Fridays and Saturdays only.
            assertCatalogues(hub, type == OfferFrontSBActivity.class
                    ? new int[] {R.id.pdf_catalogue_icon, R.id.next_week_offer_icon} : new int[] {R.id.pdf_catalogue_icon});
        }
    }

    @Test
    public void aPullSyncsTheOffersAndShowsTheLastUpdate() {
        Activity front = OfferScreens.launch(false);
        // Storing a known, earlier sync time lets the header show it, and lets a later sync be
        // told apart from it.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putLong("last_user_offers_sync_date", 1577880000000L).commit();
        OfferFrontKvicklyActivity hub = OfferScreens.openHub(front);
        View scroll = hub.findViewById(R.id.scroll_view);
        assertTrue(OfferScreens.texts(scroll).stream().anyMatch(text -> text.startsWith("Updated 01.01.2020")));

        long t = SystemClock.uptimeMillis();
        // Each step is an action and a y position: down at 100, moves to 130 and 300, up at 300,
        // which is a 200-pixel downward drag on the scroll view.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 130}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
        }
        // A negative scrollY shows the view has been pulled past its top; the test then waits up
        // to twenty seconds for it to return to 0.
        assertTrue(scroll.getScrollY() < 0);
        assertTrue(Host.runUntil(() -> scroll.getScrollY() == 0, 20000));
        long synced = PreferenceManager.getDefaultSharedPreferences(Host.app()).getLong("last_user_offers_sync_date", 0);
        assertTrue(synced > 1577880000000L);
        // The expected header text is built with the same string and date-format resources, from
        // the new sync time.
        String shown = hub.getString(R.string.last_update_date, DateFormat.format(hub.getString(R.string.offers_pull_date_format), synced));
        assertTrue(OfferScreens.texts(scroll).contains(shown));
    }

    @Test
    public void theAlertSettingsSwitchCatalogueAlerts() {
        OfferFrontKvicklyActivity hub = OfferScreens.openHub(OfferScreens.launch(false));
        View dialog = alertSettings(hub);
        // General alerts start on; switching them off and confirming disables them locally and
        // sends alert.catalogue "0" for the device to the server.
        assertTrue(((Checkable) dialog.findViewById(R.id.general_offers_switch)).isChecked());
        dialog.findViewById(R.id.general_offers_switch).performClick();
        dialog.findViewById(R.id.button_positive).performClick();
        assertFalse(NotificationUtil.isEnabledForGeneral(Host.app()));
        assertTrue(Host.runUntil(() -> StandInServer.pushDevices().values().stream().anyMatch(device -> "0".equals(device.get("alert.catalogue"))), 10000));

        dialog = alertSettings(hub);
        assertFalse(((Checkable) dialog.findViewById(R.id.general_offers_switch)).isChecked());
        dialog.findViewById(R.id.general_offers_switch).performClick();
        // Switching back on and then cancelling leaves alerts disabled, so the negative button
        // discards the change.
        dialog.findViewById(R.id.button_negative).performClick();
        assertFalse(NotificationUtil.isEnabledForGeneral(Host.app()));
    }

    @Test
    public void theCatalogueBadgeShowsUntilTheCatalogueIsOpened() {
        Activity front = OfferScreens.launch(false);
        // Marking general alerts unread before the hub opens makes the catalogue tile show New.
        NotificationUtil.markGeneralAlertsUnread(Host.app());
        OfferFrontKvicklyActivity hub = OfferScreens.openHub(front);
        assertTrue(OfferScreens.texts(hub.findViewById(R.id.pdf_catalogue)).contains("New"));

        hub.findViewById(R.id.pdf_catalogue).performClick();
        Host.follow(hub);
        // After the catalogue screen has been started, a short settle lets the hub drop the badge.
        Host.settle(200);
        assertFalse(OfferScreens.texts(hub.findViewById(R.id.pdf_catalogue)).contains("New"));
    }

    @Test
    public void withTheBackEndDownTheCataloguesStayOffAndATapOpensNothing() {
        Activity front = OfferScreens.launch(false);
        StandInServer.stop();
        try {
            OfferFrontKvicklyActivity hub = OfferScreens.openHub(front);
            // With the server stopped, both catalogue tiles stay disabled while the category list
            // stays enabled, and a click on the disabled tile starts nothing.
            assertFalse(hub.findViewById(R.id.pdf_catalogue).isEnabled());
            assertFalse(hub.findViewById(R.id.next_week_offers).isEnabled());
            assertTrue(hub.findViewById(R.id.category_list).isEnabled());
            hub.findViewById(R.id.pdf_catalogue).performClick();
            assertNull(shadowOf(hub).getNextStartedActivity());
        } finally {
            Host.startServer();
        }
    }

    /** The tiles show the server's thumbnails, and this week's opens its catalogue. */
    private static void assertCatalogues(Activity hub, int... icons) {
        for (int icon : icons) {
            ImageView view = hub.findViewById(icon);
            // Polls each icon for up to ten seconds until it is enabled and holds a
            // BitmapDrawable.
            assertTrue(Host.runUntil(() -> view.isEnabled() && view.getDrawable() instanceof BitmapDrawable, 10000));
        }
        hub.findViewById(R.id.pdf_catalogue).performClick();
        assertEquals(hub.getString(R.string.this_week_catalogue_url), opened(hub, CatalogueActivity.class).getStringExtra("catalogue_url"));
    }

    private static Intent opened(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls check
        // consecutive starts.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static View alertSettings(OfferFrontKvicklyActivity hub) {
        OfferScreens.menu(hub, R.menu.offer_front, R.id.menu_alert_settings);
        Host.settle(200);
        // The dialog is looked up by its fragment tag after a short settle; the caller gets its
        // root view to find the switch and buttons.
        DialogFragment dialog = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("alert_management_dialog");
        return dialog.getView();
    }
}
