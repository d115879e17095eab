/*
 * Tests the login and registration web flows, with the test playing the browser. page reads the
 * last URL the WebView loaded; submit fetches that page, posts its form with the given fields and
 * the hidden inputs, and returns the redirect's Location; follow hands that URL to the WebView
 * client, where the app handles it. stored reads the raw preferences file so the test can compare
 * it with what the application itself reads, and tests that stop or restart StandInServer always
 * start it again.
 */
package dk.tallazo.coop.generic.core.oauth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.server.StandInServer;
import dk.tallazo.coop.generic.ui.view.SlidingLayout;

/** Log in and register, from the front page's member panel. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        Host.startServer();
    }

    @Test
    public void aMemberLogsInAndThePanelShowsNumberRankAndPoints() throws Exception {
        LoginActivity login = openLogin();
        // The correct password yields a redirect, which the client then takes over.
        follow(login, submit(page(login), "member=1000001&password=apple1"));
        assertTrue(Host.runUntil(login::isFinishing, 10000));
        Activity front = Host.follow(login);
        front.findViewById(R.id.button_arrow_up).performClick();
        // Gives the panel one second to finish opening before its state and texts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((SlidingLayout) front.findViewById(R.id.animation_layout)).isOpened());
        assertEquals("Member no. 1000001", text(front, R.id.text_view_members_number));
        assertEquals("1936,30 points to the next rank", text(front, R.id.text_view_below_member_rank));
        assertEquals("121,28 kr. in points", text(front, R.id.text_view_bottom_plus_point));
        Canvas rank = new Canvas();
        front.findViewById(R.id.view_member_rank).draw(rank);
        // The rank view draws its rank as the first text on the canvas.
        assertEquals("2", shadowOf(rank).getDrawnTextEvent(0).text);
        String token = Host.app().getSharedPreferences("secured_preferences", 0).getString("oauth_token", null);
        assertNotNull(token);
        // The application's own getSharedPreferences and its base context return different values
        // for the same file and key, so the stored form is not the token itself.
        assertNotEquals(token, stored("oauth_token"));
        assertNotNull(stored("oauth_token_secret"));
    }

    @Test
    public void aWrongPasswordLeavesTheUserLoggedOut() throws Exception {
        LoginActivity login = openLogin();
        // A wrong password gives no 302, so submit returns null and there is nothing to follow.
        assertNull(submit(page(login), "member=1000001&password=pear2"));
        assertFalse(login.isFinishing());
        assertNull(stored("oauth_token"));
        assertNull(Host.app().getMemberInfo());
    }

    @Test
    public void withTheBackEndDownLoginShowsTheFailureAndTryAgainLoadsTheForm() throws Exception {
        // The app settles before the server stops, so the stop fails only the login request.
        Activity front = settled(Host.launch());
        StandInServer.stop();
        LoginActivity login;
        try {
            front.findViewById(R.id.login_button).performClick();
            login = Host.follow(front);
            assertTrue(Host.runUntil(() -> login.findViewById(R.id.button_try_again) != null, 10000));
            assertEquals("No connection", text(login, R.id.connection_failure_header));
        } finally {
            // Restarts the server even when an assertion fails, so the retry below can load the
            // form.
            Host.startServer();
        }
        login.findViewById(R.id.button_try_again).performClick();
        assertTrue(Host.runUntil(() -> page(login) != null, 10000));
        // After a successful retry, the failure view with its button is gone.
        assertNull(login.findViewById(R.id.button_try_again));
    }

    @Test
    public void registeringLogsTheNewMemberIn() throws Exception {
        // Starts a fresh server on the same port before registering.
        StandInServer.restart(Host.port());
        RegisterActivity register = openRegister();
        follow(register, submit(page(register), "name=Dana+Lund&password=fig4&store=3"));
        assertTrue(Host.runUntil(register::isFinishing, 10000));
        Activity front = Host.follow(register);
        assertEquals("Member no. 1000004", text(front, R.id.text_view_members_number));
        assertNull(front.findViewById(R.id.login_button));
    }

    /** The register page hands over tokens that the back-end has forgotten (it restarted): 401. */
    @Test
    public void tokensTheBackEndDoesNotKnowAreRefusedAndForgotten() throws Exception {
        RegisterActivity register = openRegister();
        // Takes the callback before the restart, so the tokens it carries belong to the old
        // server.
        String callback = submit(page(register), "name=Eva+Dahl&password=kiwi5&store=1");
        StandInServer.restart(Host.port());
        follow(register, callback);
        assertTrue(Host.runUntil(() -> register.findViewById(R.id.connection_failure_header) != null, 10000));
        assertEquals("Not signed in", text(register, R.id.connection_failure_header));
        // The refused tokens are removed and no member is loaded.
        assertNull(stored("oauth_token"));
        assertNull(Host.app().getMemberInfo());
    }

    /** Launches the app for a member whose tokens are stored. */
    public static Activity launchAs(String token, String secret) {
        Host.storeTokens(token, secret);
        // Public so that tests in other packages can start as a logged-in member.
        return settled(Host.launch());
    }

    /** Waits until the launch's own background work (push registration) is done. */
    static Activity settled(Activity front) {
        // Push registration runs at launch; it waits until GCMRegistrar reports it done, then lets
        // the looper settle for 500 ms.
        assertTrue(Host.runUntil(() -> GCMRegistrar.isRegisteredOnServer(Host.app()), 10000));
        Host.settle(500);
        return front;
    }

    private static LoginActivity openLogin() {
        Activity front = settled(Host.launch());
        front.findViewById(R.id.login_button).performClick();
        LoginActivity login = Host.follow(front);
        // The page is non-null once the WebView has loaded a URL.
        assertTrue(Host.runUntil(() -> page(login) != null, 10000));
        return login;
    }

    private static RegisterActivity openRegister() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.register_button).performClick();
        return Host.follow(login);
    }

    private static String page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** Hands a navigation of the page to the web view's client, as the web view would. */
    private static void follow(Activity activity, String url) {
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        // The client must return true, meaning the app took over the navigation instead of the web
        // view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
    }

    /** Plays the browser: posts the page's form with its hidden fields and the given ones; the redirect, or null. */
    static String submit(String page, String fields) throws IOException {
        // Reads the whole page as UTF-8.
        String html = new String(new URL(page).openStream().readAllBytes(), UTF_8);
        // Takes the first form's action, which must be in double quotes and preceded by a space.
        Matcher action = Pattern.compile("<form[^>]* action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        StringBuilder body = new StringBuilder(fields);
        // Hidden inputs must list type, name and value in that order; their values are
        // URL-encoded, but the caller's fields go in unchanged, so they must be encoded already
        // (as in "Dana+Lund").
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(html);
        while (hidden.find()) {
            body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), UTF_8));
        }
        // Resolving the action against the page URL allows both relative and absolute actions.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), action.group(1)).openConnection();
        // Redirects are not followed, so that the 302 and its Location header stay readable.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(body.toString().getBytes(UTF_8));
        // Any status other than 302 counts as a refused submit.
        return post.getResponseCode() == 302 ? post.getHeaderField("Location") : null;
    }

    /** A value as it lies in the preferences file, under SecuredSharedPreferences. */
    public static String stored(String key) {
        // The base context skips the application's own getSharedPreferences, so this returns the
        // value as written in the file.
        return Host.app().getBaseContext().getSharedPreferences("secured_preferences", 0).getString(key, null);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
