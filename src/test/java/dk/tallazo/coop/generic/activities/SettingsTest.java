/*
 * Drives the settings screen under Robolectric against StandInServer. One test checks that
 * flipping the catalogue-alerts switch changes two values: the local flag that NotificationUtil
 * reads, and the "alert.catalogue" value the push server holds for the single registered device.
 * The other test checks that the login button starts LoginActivity. Each test restarts the server
 * first, so devices left by earlier tests cannot make catalogueAlert see more than one.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CompoundButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.oauth.LoginActivity;
import dk.tallazo.coop.generic.gcm.NotificationUtil;
import dk.tallazo.coop.generic.server.StandInServer;

/** Settings, the catalogue-alerts switch and the login button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        // A fresh server per test keeps pushDevices down to the device this launch registers. With
        // two devices, catalogueAlert returns null and every wait here times out.
        StandInServer.restart(Host.port());
    }

    @Test
    public void theCatalogueAlertsSwitchReachesThePushServer() {
        Activity front = Host.launch();
        // Waits until the start-up registration reaches the server with alerts on, so the switch
        // starts checked and the later "0" is a real change.
        assertTrue(Host.runUntil(() -> "1".equals(catalogueAlert()), 10000));
        front.findViewById(R.id.btn_settings).performClick();
        // Robolectric only records the intent the front page started, so the settings activity is
        // built and set up by hand from that intent.
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(front).getNextStartedActivity()).setup();
        CompoundButton alerts = (CompoundButton) settings.get().findViewById(R.id.general_offers_switch);
        assertTrue(alerts.isChecked());

        alerts.performClick();
        // The switch is clicked and the activity paused before either value is checked. The local
        // flag is asserted at once, while the server value is polled for up to 10 seconds.
        settings.pause();
        assertFalse(NotificationUtil.isEnabledForGeneral(front));
        assertTrue(Host.runUntil(() -> "0".equals(catalogueAlert()), 10000));

        // Resuming first gives the next click and pause a full resume-to-pause cycle of their own.
        settings.resume();
        alerts.performClick();
        settings.pause();
        assertTrue(NotificationUtil.isEnabledForGeneral(front));
        assertTrue(Host.runUntil(() -> "1".equals(catalogueAlert()), 10000));
    }

    @Test
    public void theLoginButtonOpensTheLoginScreen() {
        Activity front = Host.launch();
        front.findViewById(R.id.btn_settings).performClick();
        Activity settings = Host.follow(front);
        settings.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** The catalogue alert of the one device on the push server, "1" on, "0" off. */
    private static String catalogueAlert() {
        Map<String, Map<String, String>> devices = StandInServer.pushDevices();
        // Any count other than exactly one device yields null, which never equals "1" or "0", so a
        // wait cannot pass on the wrong device.
        return devices.size() == 1 ? devices.values().iterator().next().get("alert.catalogue") : null;
    }
}
