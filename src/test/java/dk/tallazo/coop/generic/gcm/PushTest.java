package dk.tallazo.coop.generic.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.function.Predicate;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.activities.OfferFrontKvicklyActivity;
import dk.tallazo.coop.generic.activities.ProductListActivity;
import dk.tallazo.coop.generic.activities.SettingsActivity;
import dk.tallazo.coop.generic.server.StandInServer;

/** GCM and push-server registration, alert subscriptions, and pushes as the device delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        // The retry test below stops this server and starts it again on the same Host.port(), so
        // that port must stay the one the app contacts.
        StandInServer.restart(Host.port());
    }

    @Test
    public void theDeviceRegistersAsGuestThenWithTheMemberAndSpecialAlertsThenAsGuestAgain() throws Exception {
        Activity front = Host.launch();
        // The token only has to begin with the GCM sender id and a colon; the rest is not checked.
        String token = Host.app().getString(R.string.gcm_sender_id) + ":";
        // Right after launch, before any login, the device must be registered with the catalogue
        // alert on and no userEmail field.
        assertTrue(waitForDevice(d -> d.get("deviceToken").startsWith(token) && "1".equals(d.get("alert.catalogue"))
                && !d.containsKey("userEmail")));

        front.findViewById(R.id.login_button).performClick();
        Activity login = Host.follow(front);
        WebView web = login.findViewById(R.id.web_view);
        assertTrue(Host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
        String page = shadowOf(web).getLastLoadedUrl();
        // Instead of filling the page, the test posts the form itself: the URL before '?' is the
        // form action, and its query string becomes the body with member number and password
        // appended.
        HttpURLConnection form = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
        // Redirects are not followed, so the Location header the server answers with can be read
        // and handed to the app's WebViewClient as if the page had navigated there.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        try (OutputStream out = form.getOutputStream()) {
            out.write((page.substring(page.indexOf('?') + 1) + "&member=1000001&password=apple1").getBytes());
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, form.getHeaderField("Location"));
        // After login the same kind of record must carry the member's email and have both the
        // special-offer and catalogue alerts on.
        assertTrue(waitForDevice(d -> "1000001@members.example".equals(d.get("userEmail"))
                && "1".equals(d.get("alert.special-offers")) && "1".equals(d.get("alert.catalogue"))));

        front.findViewById(R.id.button_coop_profile).performClick();
        SherlockFragmentActivity profile = Host.follow(front);
        // The user logs out once the profile has loaded.
        assertTrue(Host.runUntil(() -> profile.getSupportActionBar().getTabCount() == 3, 10000));
        profile.findViewById(R.id.logout_button).performClick();
        // After logout the device is registered as a guest again: no email, the special-offer
        // alert off, and a token that still has the sender-id prefix.
        assertTrue(waitForDevice(d -> !d.containsKey("userEmail") && "0".equals(d.get("alert.special-offers"))
                && d.get("deviceToken").startsWith(token)));
    }

    @Test
    public void theCatalogueAlertSwitchesOfSettingsAndOffersHubSendTheirState() {
        Activity front = Host.launch();
        // The catalogue alert starts on, so each click in this test toggles it: settings turns it
        // off, and the offers hub dialog turns it back on.
        assertTrue(waitForDevice(d -> "1".equals(d.get("alert.catalogue"))));

        settingsSwitchClicked(front);
        assertTrue(waitForDevice(d -> "0".equals(d.get("alert.catalogue"))));

        front.findViewById(R.id.btn_offers).performClick();
        OfferFrontKvicklyActivity hub = Host.follow(front);
        // The menu item is built by hand and passed straight to onOptionsItemSelected, so no
        // action bar menu has to be inflated or clicked.
        hub.onOptionsItemSelected(new ActionMenuItem(hub, 0, R.id.menu_alert_settings, 0, 0, ""));
        // Idling the main looper lets the dialog fragment be added before it is looked up by tag.
        Host.idleMain();
        Dialog dialog = ((DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("alert_management_dialog")).getDialog();
        dialog.findViewById(R.id.general_offers_switch).performClick();
        dialog.findViewById(R.id.button_positive).performClick();
        assertTrue(waitForDevice(d -> "1".equals(d.get("alert.catalogue"))));
    }

    @Test
    public void aRegistrationThatFailedIsRetriedAfterTheBackOffAndSendsTheSwitchedAlert() {
        // With the server stopped, the first registration fails and the app must schedule a retry
        // alarm.
        StandInServer.stop();
        Activity front = Host.launch();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        assertTrue(Host.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null, 10000));
        ScheduledAlarm retry = shadowOf(alarms).peekNextScheduledAlarm();
        // The delay is measured against the current elapsed-realtime clock; the window accepts a
        // first back-off from 1500 ms up to, but not including, 4500 ms.
        long delay = retry.getTriggerAtMs() - SystemClock.elapsedRealtime();
        assertTrue("delay " + delay, delay >= 1500 && delay < 4500);
        // The alarm's PendingIntent must carry the REGISTER action, so firing it starts
        // registration again.
        assertEquals("dk.coop.intent.REGISTER", shadowOf(retry.operation).getSavedIntent().getAction());
        // The switch is flipped while the server is still down, so the retried registration is the
        // one that must carry the off state.
        settingsSwitchClicked(front);

        StandInServer.start(Host.port());
        // Firing the alarm by hand stands in for waiting until its trigger time.
        shadowOf(alarms).fireAlarm(retry);
        assertTrue(waitForDevice(d -> "0".equals(d.get("alert.catalogue"))));
    }

    @Test
    public void aSpecialOfferPushSyncsPostsTheBadgeAndOpensTheSpecialOffers() {
        Host.storeTokens("anna-token", "anna-secret");
        Activity front = Host.launch();
        // The messageId selects the special-offers handling, the alert body becomes the
        // notification text, and badge 3 must appear both as the notification number and as the
        // front page badge.
        push("{\"messageId\":\"special-offers\",\"payload\":{\"alert\":{\"body\":\"New deals for you\"},\"badge\":3}}");
        assertTrue(Host.runUntil(() -> notification(R.id.notification_id_special) != null, 20000));
        Notification notification = notification(R.id.notification_id_special);
        assertEquals("New member offers", shadowOf(notification).getContentTitle());
        assertEquals("New deals for you", shadowOf(notification).getContentText());
        assertEquals(3, notification.number);
        // The badge is looked up by position, as the second child of the view group that holds
        // badge_container.
        TextView badge = (TextView) ((ViewGroup) front.findViewById(R.id.badge_container).getParent()).getChildAt(1);
        assertTrue(badge.isShown());
        assertEquals("3", badge.getText().toString());

        // Starting the notification's saved content intent stands in for the user tapping the
        // notification.
        Activity list = Host.start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(ProductListActivity.class, list.getClass());
        assertTrue(Host.runUntil(() -> list.findViewById(R.id.special_offer) != null
                && list.findViewById(R.id.special_offer).getVisibility() == View.VISIBLE, 10000));
        // Opening the special offers must clear both the notification and the front page badge.
        assertNull(notification(R.id.notification_id_special));
        assertFalse(badge.isShown());
    }

    @Test
    public void aCataloguePushOpensTheCatalogueOfItsUrlOrElseThisWeeksCatalogue() {
        Host.launch();
        String next = Host.app().getString(R.string.next_week_catalogue_url);
        // The loop runs once with an explicit next-week URL and once with none. For null the url
        // field is left out entirely, giving
        // {"messageId":"catalogue","payload":{"alert":{"body":"Out now"}}}.
        for (String url : new String[] {next, null}) {
            push("{\"messageId\":\"catalogue\",\"payload\":{\"alert\":{\"body\":\"Out now\"}}"
                    + (url == null ? "" : ",\"url\":\"" + url + "\"") + "}");
            assertTrue(Host.runUntil(() -> notification(R.id.notification_id_general) != null, 10000));
            Notification notification = notification(R.id.notification_id_general);
            assertEquals("New catalogue", shadowOf(notification).getContentTitle());
            assertTrue(NotificationUtil.hasUnreadGeneralAlerts(Host.app()));

            Activity catalogue = Host.start(shadowOf(notification.contentIntent).getSavedIntent());
            // With no url, the catalogue screen must fall back to this week's catalogue URL.
            assertEquals(url == null ? Host.app().getString(R.string.this_week_catalogue_url) : url,
                    shadowOf((WebView) catalogue.findViewById(R.id.catalogue_webview)).getLastLoadedUrl());
            // Both rounds use the same general notification id, so clearing it here is what lets
            // the second round's wait see a fresh notification.
            assertNull(notification(R.id.notification_id_general));
            assertFalse(NotificationUtil.hasUnreadGeneralAlerts(Host.app()));
        }
    }

    @Test
    public void aPushWithAnUnknownIdOrNoPayloadPostsNothing() {
        Host.launch();
        push("{\"messageId\":\"weather\",\"payload\":{\"alert\":{\"body\":\"Rain\"}}}");
        push("");
        // A negative check has no condition to wait for, so a fixed settle of 1000 is used before
        // counting posted notifications.
        Host.settle(1000);
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    /** Opens settings from the front page, flips the catalogue alert switch and leaves the screen. */
    private static void settingsSwitchClicked(Activity front) {
        front.findViewById(R.id.btn_settings).performClick();
        // The settings activity is built from the intent the front page tried to start, because
        // Robolectric records that intent without starting it; setup takes the activity through
        // create, start and resume.
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(front).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.general_offers_switch).performClick();
        // Pausing stands in for the user leaving the screen; callers then wait for the server to
        // see the new switch state.
        settings.pause();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification notification(int id) {
        return shadowOf(notificationManager()).getNotification(id);
    }

    /** Delivers a GCM message as the device does: a broadcast to the app's GCM receiver. */
    private static void push(String payload) {
        String pkg = Host.app().getPackageName();
        // The intent mirrors a GCM delivery: the c2dm RECEIVE action, the app's package as both
        // category and target, and the message text in the payload extra.
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(pkg).setPackage(pkg)
                .putExtra("payload", payload));
    }

    /** Runs until a device on the push server matches. */
    private static boolean waitForDevice(Predicate<Map<String, String>> match) {
        return Host.runUntil(() -> StandInServer.pushDevices().values().stream().anyMatch(match), 10000);
    }
}
