/*
 * Tests the member panel's daily gain-points button against the server, whose clock is fixed in
 * setUp so that all requests in a test fall on one day. A press sends the request, shows the day's
 * number and disables the button. A try made first through the app's own request path still leaves
 * the button enabled on launch, and a failed request re-enables the button with its first label.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.oauth.LoginTest;
import dk.tallazo.coop.generic.core.remote.ServerCommunicator;
import dk.tallazo.coop.generic.core.remote.request.OAuthPostRequestBuilder;
import dk.tallazo.coop.generic.core.remote.response.GainPointResponse;
import dk.tallazo.coop.generic.data.GainPointStatus;
import dk.tallazo.coop.generic.server.StandInServer;

/** The daily gain-points button of the member panel; the back-end's day stands still. */
@RunWith(RobolectricTestRunner.class)
public class GainPointsTest {

    private static final ZoneId ZONE = ZoneId.of("Europe/Copenhagen");

    @Before
    public void setUp() {
        Host.startServer();
        StandInServer.restart(Host.port());
        // The fixed clock keeps the server's day from changing during a test; tearDown puts a
        // running clock back for the tests that follow.
        StandInServer.setClock(Clock.fixed(Instant.now(), ZONE));
    }

    @After
    public void tearDown() {
        StandInServer.setClock(Clock.system(ZONE));
    }

    @Test
    public void thePressIsAnsweredAndTheButtonClosesForTheDay() {
        Button gain = button(LoginTest.launchAs("anna-token", "anna-secret"));
        assertEquals("Win points", gain.getText().toString());
        gain.performClick();
        assertTrue(Host.runUntil(() -> gain.getText().toString().equals("Your number today: 3"), 10000));
        assertFalse(gain.isEnabled());
    }

    @Test
    public void aSecondTryTheSameDayIsRefused() throws Exception {
        // The direct request below is built from the app after these tokens are stored, so it is
        // made with the same tokens the launched app uses.
        Host.storeTokens("bo-token", "bo-secret");
        assertEquals(GainPointStatus.OK, gainPoints());
        Button gain = button(LoginTest.launchAs("bo-token", "bo-secret"));
        // The launched app starts with the button enabled despite the earlier try; the press then
        // shows number 1 and disables the button.
        assertTrue(gain.isEnabled());
        gain.performClick();
        assertTrue(Host.runUntil(() -> gain.getText().toString().equals("Your number today: 1"), 10000));
        assertFalse(gain.isEnabled());
    }

    @Test
    public void withTheBackEndDownTheButtonComesBackForARetry() {
        Button gain = button(LoginTest.launchAs("anna-token", "anna-secret"));
        StandInServer.stop();
        try {
            gain.performClick();
            // The button is disabled while the request runs, and is enabled again with its first
            // label once the request fails.
            assertFalse(gain.isEnabled());
            assertTrue(Host.runUntil(gain::isEnabled, 10000));
            assertEquals("Win points", gain.getText().toString());
        } finally {
            Host.startServer();
        }
    }

    private static Button button(Activity front) {
        return (Button) front.findViewById(R.id.button_gain_points);
    }

    /** A try on the member's other phone, through the app's request builder and parser. */
    private static GainPointStatus gainPoints() throws Exception {
        // Builds an OAuth POST for the gain_points_url resource from the app, sends it with
        // ServerCommunicator, parses the reply as GainPointResponse and returns the status from
        // its data.
        return ServerCommunicator.doRemoteCall(new OAuthPostRequestBuilder(Host.app().getString(R.string.gain_points_url),
                Host.app()).getHttpRequest(), GainPointResponse.class).getData().getStatus();
    }
}
