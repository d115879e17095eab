/*
 * Drives the front page against the server started before each test and reads its state through
 * three helpers. carousel lists the pager's pages, loadedBanner finds a banner whose image is
 * shown, and rateDialog looks up the rate dialog after a short settle. The tests cover which
 * banners guests and members get, where a banner tap goes, and when the rate dialog appears and
 * how its buttons reset or stop it. They also cover the partner banner's two targets and recovery
 * from a failed offers sync. One test stops the server and restarts it in a finally block, so
 * later tests find it running.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.HomeFrontCarousel;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.TallazoBanner;
import dk.tallazo.coop.generic.server.StandInServer;
import dk.tallazo.coop.generic.ui.fragment.TallazoBannerFragment;

/** The front page's banners, the rate-the-app dialog, the partner-app banner, force update. */
@RunWith(RobolectricTestRunner.class)
public class FrontPageBannersTest {

    @Before
    public void setUp() {
        Host.startServer();
    }

    @Test
    public void aGuestSeesTheGuestBannersAndATapOpensItsActionUrl() {
        FrontPageActivity front = (FrontPageActivity) Host.launch();
        // The carousel fills only after the banners load, so its order is checked once it has
        // pages; a guest gets these three banner paths.
        assertTrue(Host.runUntil(() -> !carousel(front).isEmpty(), 10000));
        assertEquals(List.of("/", "/recipes/page/1", "/register"), carousel(front));

        // loadedBanner returns null until some banner's image is shown, so this polls for up to
        // ten seconds.
        Host.runUntil(() -> loadedBanner(front) != null, 10000);
        TallazoBannerFragment shown = loadedBanner(front);
        shown.getView().findViewById(R.id.image_view).performClick();
        Intent browser = shadowOf(front).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The expected URL is read back from the fragment's own banner argument, so the test needs
        // no fixed URL.
        TallazoBanner banner = shown.getArguments().getParcelable(TallazoBannerFragment.EXTRA_BANNER);
        assertEquals(banner.getActionUrl(), browser.getDataString());
    }

    @Test
    public void aMemberSeesTheMemberBannersAndTheirSpecialOffers() {
        Host.storeTokens("anna-token", "anna-secret");
        FrontPageActivity front = (FrontPageActivity) Host.launch();
        // Waits up to twenty seconds for the special-offers page to join the carousel. After that
        // the first four pages are member banners and the register banner is absent.
        assertTrue(Host.runUntil(() -> carousel(front).contains("SpecialOfferBannerFragment"), 20000));
        List<String> shown = carousel(front);
        assertEquals(List.of("/", "/recipes/page/1", "/deals", "/next"), shown.subList(0, 4));
        assertFalse(shown.contains("/register"));
    }

    @Test
    public void theRateDialogComesOnTheFourthLaunchUntilLaterOrNoThanks() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // With the stored count at 2, the first launch below is the third and shows nothing, and
        // the next one is the fourth, which shows the dialog.
        prefs.edit().putInt("app_launch_count", 2).commit();
        assertNull(rateDialog(Host.launch()));

        DialogFragment dialog = rateDialog(Host.launch());
        assertEquals("Rate the app", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        dialog.getView().findViewById(R.id.button_neutral).performClick();
        // A zero-length run lets work queued by the click take effect before isAdded is checked.
        Host.runUntil(() -> true, 0);
        assertFalse(dialog.isAdded());
        // The neutral button, Later, resets the launch count to 0.
        assertEquals(0, prefs.getInt("app_launch_count", -1));

        // "Later" waits a day as well as four launches.
        prefs.edit().putInt("app_launch_count", 3).commit();
        // The count is high enough again, but the remind-later time has not yet been moved back,
        // so no dialog appears.
        assertNull(rateDialog(Host.launch()));
        // Setting the remind-later time two days back, 2 × 86400000 ms, satisfies the day's wait
        // for the next launch.
        prefs.edit().putLong("rate_app_remind_me_later_time", System.currentTimeMillis() - 2 * 86400000L).commit();
        FragmentActivity front = (FragmentActivity) Host.launch();
        // The negative button stops the dialog for good: it stays away on this activity and on the
        // next launch.
        rateDialog(front).getView().findViewById(R.id.button_negative).performClick();
        Host.runUntil(() -> true, 0);
        assertNull(rateDialog(front));
        assertNull(rateDialog(Host.launch()));
    }

    @Test
    public void thePartnerBannerOpensTheMarketOrThePartnerApp() {
        FrontPageActivity front = (FrontPageActivity) Host.launch();
        front.findViewById(R.id.banner).performClick();
        Intent market = shadowOf(front).getNextStartedActivity();
        assertEquals("market", market.getData().getScheme());
        // With no partner app installed, the banner opens a market URI whose id parameter is the
        // partner's package name.
        String partner = market.getData().getQueryParameter("id");

        ComponentName main = new ComponentName(partner, partner + ".Main");
        // Registering an activity in that package with a MAIN/LAUNCHER filter makes the partner
        // app launchable, so the same click now starts it.
        shadowOf(front.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(front.getPackageManager()).addIntentFilterForActivity(main, launcher);
        front.findViewById(R.id.banner).performClick();
        assertEquals(main, shadowOf(front).getNextStartedActivity().getComponent());
    }

    @Test
    public void afterAFailedSyncTheFrontPageSaysSoAndForceUpdateSyncsAgain() throws Exception {
        // The server is stopped before launch so the first sync fails; the finally block restarts
        // it even if an assertion fails.
        StandInServer.stop();
        FrontPageActivity front;
        try {
            front = (FrontPageActivity) Host.launch();
            TextView status = (TextView) front.findViewById(R.id.process);
            assertTrue(Host.runUntil(() -> status.getText().toString().equals("Offers could not be updated"), 10000));
            assertTrue(front.findViewById(R.id.force_update).isShown());
            assertTrue(front.findViewById(R.id.button_try_again).isShown());
        } finally {
            Host.startServer();
        }
        front.findViewById(R.id.force_update).performClick();
        // The force-update control hides as soon as it is pressed, before the sync finishes.
        assertFalse(front.findViewById(R.id.force_update).isShown());
        assertTrue(Host.runUntil(() -> FrontPageTest.count(Product.class) > 0 && !Host.app().areOffersSynchronizing(), 20000));
        Host.settle(200);
        // After a good sync the status begins with two two-digit numbers and a four-digit year
        // separated by dots, then a space and more text.
        assertTrue(((TextView) front.findViewById(R.id.process)).getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} .*"));

        front.findViewById(R.id.button_try_again).performClick();
        // Try again reloads the carousel, which for a guest has three pages.
        assertTrue(Host.runUntil(() -> carousel(front).size() == 3, 10000));
    }

    /** The carousel's pages: the path of a web banner's action URL, or the page's fragment class. */
    private static List<String> carousel(FragmentActivity front) {
        // The list is empty while the pager or its adapter does not exist yet, so callers can poll
        // it. A web banner contributes its URL path, such as /recipes/page/1, and any other page
        // its class name, such as SpecialOfferBannerFragment.
        List<String> shown = new ArrayList<>();
        ViewPager pager = (ViewPager) front.findViewById(R.id.pager);
        HomeFrontCarousel adapter = pager == null ? null : (HomeFrontCarousel) pager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getSize(); i++) {
            Fragment page = adapter.getItem(i);
            shown.add(page instanceof TallazoBannerFragment ? Uri.parse(((TallazoBanner) page.getArguments()
                    .getParcelable(TallazoBannerFragment.EXTRA_BANNER)).getActionUrl()).getPath() : page.getClass().getSimpleName());
        }
        return shown;
    }

    private static TallazoBannerFragment loadedBanner(FragmentActivity front) {
        for (Fragment f : front.getSupportFragmentManager().getFragments()) {
            // A banner counts as loaded only when its image view is shown, not merely when the
            // fragment exists.
            if (f instanceof TallazoBannerFragment && f.getView().findViewById(R.id.image_view).isShown()) {
                return (TallazoBannerFragment) f;
            }
        }
        return null;
    }

    private static DialogFragment rateDialog(android.app.Activity front) {
        // Settling first gives a fresh launch time to add the dialog; a fragment found by tag but
        // no longer added counts as no dialog.
        Host.settle(300);
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) front).getSupportFragmentManager().findFragmentByTag("fragment_rate_this_app");
        return dialog != null && dialog.isAdded() ? dialog : null;
    }
}
