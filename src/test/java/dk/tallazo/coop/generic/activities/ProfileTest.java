/*
 * Robolectric tests that drive the member profile through the app's own screens, against a server
 * that setUp starts before each test. Most tests log in with LoginTest.launchAs and reach the
 * profile through openProfile, which waits until the action bar has three tabs. From there they
 * check what logging out clears, compare the pie and bar charts with purchase history fetched
 * straight from the server, follow the try-again path with StandInServer stopped, and check that a
 * logged-out start of the profile finishes at once. Charts are checked by drawing them into a
 * Canvas and reading back, through Robolectric's ShadowCanvas, the arcs and rects that were drawn.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.core.oauth.LoginTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.oauth.LoginTest;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.OAuthPostRequestBuilder;
import dk.tallazo.coop.generic.core.remote.response.PurchaseHistoryResponse;
import dk.tallazo.coop.generic.data.BalanceInfo;
import dk.tallazo.coop.generic.data.HistoryInfo;
import dk.tallazo.coop.generic.data.PurchaseHistory;
import dk.tallazo.coop.generic.data.Transaction;
import dk.tallazo.coop.generic.server.StandInServer;

/** Log out, and the balance and history tabs of the member's profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Legend labels of the balance pie; each label's text is a chain name and its text colour is
     * that chain's slice colour, which is how balance entries get matched to slices.
     */
    private static final int[] CHAIN_LABELS = {R.id.text_view_pie_chart_kvickly, R.id.text_view_pie_chart_superbrugsen,
            R.id.text_view_pie_chart_daglibrugsen, R.id.text_view_pie_chart_coop, R.id.text_view_pie_chart_fakta,
            R.id.text_view_pie_chart_irma, R.id.text_view_pie_chart_partners};

    @Before
    public void setUp() {
        // withTheBackEndDownTheTabsOfferToTryAgain stops the server and calls this again in its
        // finally block, so every test finds it running.
        Host.startServer();
    }

    @Test
    public void loggingOutForgetsTheMemberAndThePanelOffersLogIn() {
        Activity front = LoginTest.launchAs("anna-token", "anna-secret");
        // The front page's ActivityController is read from the shadow's private "controller" field
        // so the test can drive that page's lifecycle by hand.
        ActivityController<?> frontPage = ReflectionHelpers.getField(shadowOf(front), "controller");
        Activity profile = openProfile(front);
        // The front page is stopped before the logout so that the restart and resume below take it
        // back to the front, as returning from the profile would.
        frontPage.pause().stop();
        profile.findViewById(R.id.logout_button).performClick();
        // One click must finish the profile and clear both stored OAuth values and the member
        // info.
        assertTrue(profile.isFinishing());
        assertNull(LoginTest.stored("oauth_token"));
        assertNull(LoginTest.stored("oauth_token_secret"));
        assertNull(Host.app().getMemberInfo());
        frontPage.restart().resume();
        // After resuming, the front page must show the login button and none of the member-only
        // buttons.
        assertTrue(Host.runUntil(() -> front.findViewById(R.id.login_button) != null, 5000));
        assertNull(front.findViewById(R.id.button_gain_points));
        assertNull(front.findViewById(R.id.button_arrow_up));

        // A flick up on the panel's handle opens it over the login block.
        View handle = front.findViewById(R.id.panel_handle);
        // Java evaluates the arguments left to right, so each event's first time is the previous
        // value of t and its second is 10 ms later. The finger goes down at y 400, moves to 300
        // and 200, and lifts at 200: a 200-pixel upward drag at x 100.
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            handle.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, step[0], 100, step[1], 0));
        }
        Host.settle(1000);
        assertEquals(View.VISIBLE, front.findViewById(R.id.overlay_transparent_home_screen).getVisibility());
    }

    @Test
    public void theBalanceAndHistoryTabsShowThePurchaseHistory() throws Exception {
        CoopProfileActivity profile = openProfile(LoginTest.launchAs("anna-token", "anna-secret"));
        // The same purchase history is fetched straight from the server with an OAuth POST, so the
        // expected numbers come from the server's data and not from constants.
        PurchaseHistory history = ServerCommunicator.doRemoteCall(new OAuthPostRequestBuilder(
                Host.app().getString(R.string.purchase_history_url), Host.app()).getHttpRequest(),
                PurchaseHistoryResponse.class).getPurchaseHistory();

        Map<String, Integer> colours = new HashMap<>();
        for (int id : CHAIN_LABELS) {
            TextView label = (TextView) profile.findViewById(id);
            colours.put(label.getText().toString(), label.getCurrentTextColor());
        }
        // Slices are drawn in the order of their colours, after a full ring for the shadow.
        Map<Integer, Float> slices = new TreeMap<>();
        // The TreeMap sorts slices by colour value. Dividing by the sum makes each expected sweep
        // a share of 360 degrees, even when the percentages don't total 100. For example, 30, 50
        // and 20 give 108, 180 and 72 degrees.
        float sum = 0;
        for (BalanceInfo chain : history.getBalanceInfo()) {
            slices.put(colours.get(chain.getName()), chain.getPercentage());
            sum += chain.getPercentage();
        }
        ShadowCanvas pie = draw(profile, R.id.view_balance_pie_chart);
        assertEquals(7, pie.getArcPaintHistoryCount());
        // Arc 0 is the full shadow ring, so slices are read from index 1, with a tolerance of 1.01
        // degrees.
        int arc = 1;
        for (float percentage : slices.values()) {
            assertEquals(percentage / sum * 360, pie.getDrawnArc(arc++).sweepAngle, 1.01f);
        }

        // Tab 1 is the history tab; its bar chart and transaction list are checked below.
        profile.getSupportActionBar().getTabAt(1).select();
        List<HistoryInfo> months = new ArrayList<>();
        // Only months with points above zero are expected to have a bar, so one rect is drawn per
        // such month.
        for (HistoryInfo month : history.getHistoryInfo()) {
            if (month.getPoints() > 0) {
                months.add(month);
            }
        }
        ShadowCanvas chart = draw(profile, R.id.view_history_graph);
        assertEquals(months.size(), chart.getRectPaintHistoryCount());
        // The scale comes from the first bar. For example, 200 points at 100 pixels gives 0.5
        // pixels per point, so a 50-point month must be 25 pixels high, within 0.5. The month is
        // the message if a bar fails.
        float perPoint = height(chart, 0) / months.get(0).getPoints();
        for (int i = 0; i < months.size(); i++) {
            assertEquals(months.get(i).getMonth(), months.get(i).getPoints() * perPoint, height(chart, i), 0.5f);
        }
        ListView list = (ListView) profile.findViewById(R.id.list_view_history);
        assertEquals(history.getTransactionInfo().size(), list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Transaction transaction = history.getTransactionInfo().get(i);
            // Each row is asked from the adapter directly rather than taken from the laid-out
            // children, so rows off screen are checked too, in the server's order.
            TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_view_transaction_name);
            assertEquals(transaction.getText(), name.getText().toString());
        }
    }

    @Test
    public void withTheBackEndDownTheTabsOfferToTryAgain() {
        Activity front = LoginTest.launchAs("anna-token", "anna-secret");
        // The server is stopped only after login has finished, so only the profile's own fetch
        // fails. The finally block restarts it even if the assertion fails, and the try-again
        // click then reaches a running server.
        StandInServer.stop();
        CoopProfileActivity profile;
        try {
            profile = openProfile(front);
            assertEquals("No connection", text(profile, R.id.connection_failure_header));
        } finally {
            Host.startServer();
        }
        profile.findViewById(R.id.button_try_again).performClick();
        assertTrue(Host.runUntil(() -> profile.findViewById(R.id.view_balance_pie_chart) != null, 10000));
    }

    @Test
    public void theProfileSendsALoggedOutUserAway() {
        // With no one logged in, the profile is started directly and must finish at once.
        Activity profile = Host.start(new Intent(Host.app(), CoopProfileActivity.class));
        assertTrue(profile.isFinishing());
    }

    /** Opens the profile from the member panel's button and waits for its three tabs. */
    static CoopProfileActivity openProfile(Activity front) {
        front.findViewById(R.id.button_coop_profile).performClick();
        CoopProfileActivity profile = Host.follow(front);
        assertTrue(Host.runUntil(() -> profile.getSupportActionBar().getTabCount() == 3, 10000));
        return profile;
    }

    private static ShadowCanvas draw(Activity activity, int id) {
        // A Canvas with no bitmap is enough: the Robolectric shadow records the drawing calls,
        // which the tests then read back.
        Canvas canvas = new Canvas();
        activity.findViewById(id).draw(canvas);
        return shadowOf(canvas);
    }

    private static float height(ShadowCanvas chart, int bar) {
        // Height in pixels of the bar at that index among the rects drawn, in drawing order.
        return chart.getDrawnRect(bar).bottom - chart.getDrawnRect(bar).top;
    }
}
