/*
 * Tests the web catalogue by playing the browser's part. browse fetches over HTTP the URL the web
 * view was last asked to load. It then tells the web view's client either that the page finished
 * or that the connection failed. script calls the page's JavaScript bridge with JSON settings on
 * its own thread, then lets the main looper run what the bridge posted. Results are read from the
 * confirmation dialog fragment, the shopping list rows in the app's database, and the texts of the
 * loading and failure panels.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.server.StandInServer;

/** The web catalogue. The test plays the browser: it loads the page and runs its script's calls. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Before
    public void setUp() {
        Host.startServer();
    }

    @Test
    public void aCatalogueLineGoesOnTheShoppingListWithItsPrice() throws Exception {
        CatalogueActivity catalogue = openCatalogue();
        String page = browse(catalogue);
        // After onPageFinished the loading panel must no longer show its loading text.
        assertFalse(OfferScreens.texts(catalogue.findViewById(R.id.catalogue_loading)).contains(catalogue.getString(R.string.catalogue_loading_text)));
        // The app hooks the page's ajax calls to its bridge.
        assertTrue(shadowOf((WebView) catalogue.findViewById(R.id.catalogue_webview)).getLastLoadedUrl().contains("NinjaInjector.proxy"));

        // The page's last "Add the whole page" button: its products, then their lines.
        Matcher button = Pattern.compile("addPage\\('([0-9,]+)'\\)").matcher(page);
        String ids = null;
        // The loop keeps the last match, so ids ends as the last "Add the whole page" button's
        // comma-separated product ids, here the single product 9006.
        while (button.find()) {
            ids = button.group(1);
        }
        assertEquals("9006", ids);
        // The products are fetched before the line is added. The other test shows that a line sent
        // before any products were fetched is ignored.
        script(catalogue, "/catalog/getproducts", "ids=" + ids);
        script(catalogue, "/catalog/addupdateline", "items[0][count]=1");
        // The dialog appears only after background work hands back to the main looper, so the test
        // polls for up to five seconds.
        assertTrue(Host.runUntil(() -> confirmation(catalogue) != null, 5000));
        View dialog = confirmation(catalogue).getView();
        assertTrue(OfferScreens.texts(dialog).contains("Dish soap 500 ml, 14 kr."));
        dialog.findViewById(R.id.button_positive).performClick();
        // Gives the confirmed add 300 ms to finish before the list is opened.
        Host.settle(300);

        Matcher link = Pattern.compile("href=\"([^\"]*shoppinglist/show)\"").matcher(page);
        assertTrue(link.find());
        WebView web = (WebView) catalogue.findViewById(R.id.catalogue_webview);
        String base = catalogue.getIntent().getStringExtra("catalogue_url");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, URI.create(base).resolve(link.group(1)).toString());
        ShoppingListActivity list = Host.follow(catalogue);
        // The list shows the price with a decimal comma, "14,00", and the count as "1 pcs".
        assertTrue(Host.runUntil(() -> OfferScreens.texts(list.findViewById(android.R.id.content))
                .containsAll(Arrays.asList("Dish soap 500 ml", "14,00", "1 pcs")), 10000));
    }

    @Test
    public void thePagesItemButtonsAddAndRemoveAtOnce() throws Exception {
        CatalogueActivity catalogue = openCatalogue();
        browse(catalogue);
        // A line before its products were fetched is ignored.
        script(catalogue, "/catalog/addupdateline", "items[0][count]=1");
        Host.settle(300);
        assertNull(confirmation(catalogue));

        // The data is form-encoded. A modifier of 1 adds one item and -1 removes one, and the
        // stored price reads "45,00" for 45.00.
        script(catalogue, "/shoppinglist/add", "id=9001&name=Coffee%20beans%20500%20g&price=45.00&modifier=1");
        assertTrue(Host.runUntil(() -> items().size() == 1, 5000));
        assertEquals("Coffee beans 500 g", items().get(0).getTitle());
        assertEquals("45,00", items().get(0).getPrice());
        script(catalogue, "/shoppinglist/add", "id=9001&name=Coffee%20beans%20500%20g&price=45.00&modifier=-1");
        assertTrue(Host.runUntil(() -> items().isEmpty(), 5000));
        // An encoded ampersand in a name stays part of the name.
        script(catalogue, "/shoppinglist/add", "id=9002&name=Salt%20%26%20pepper&price=9.00&modifier=1");
        assertTrue(Host.runUntil(() -> items().size() == 1, 5000));
        // %26 must decode to an ampersand inside the name, not split the data into another field.
        assertEquals("Salt & pepper", items().get(0).getTitle());
    }

    @Test
    public void withoutAConnectionTheFailurePanelShowsAndTryAgainReloads() throws Exception {
        CatalogueActivity catalogue = openCatalogue();
        // With the server stopped, the fetch throws and browse reports ERROR_CONNECT and returns
        // null. The finally block restarts the server even if the assert fails.
        StandInServer.stop();
        try {
            assertNull(browse(catalogue));
        } finally {
            Host.startServer();
        }
        View failure = catalogue.findViewById(R.id.connection_failure);
        assertTrue(OfferScreens.texts(failure).containsAll(Arrays.asList("No connection", "Try again")));

        failure.findViewById(R.id.button_try_again).performClick();
        // Try again empties the failure panel, clears the web view and loads the page again, which
        // browse then fetches with the server back.
        Host.settle(100);
        assertTrue(OfferScreens.texts(failure).isEmpty());
        assertTrue(shadowOf((WebView) catalogue.findViewById(R.id.catalogue_webview)).wasClearViewCalled());
        assertTrue(browse(catalogue).contains("addPage("));
        assertFalse(OfferScreens.texts(catalogue.findViewById(R.id.catalogue_loading)).contains(catalogue.getString(R.string.catalogue_loading_text)));
    }

    /** From the start to the offers hub, and its this-week tile. */
    private static CatalogueActivity openCatalogue() {
        OfferFrontKvicklyActivity hub = OfferScreens.openHub(OfferScreens.launch(false));
        // The catalogue tile stays disabled until the hub has what it needs, so the test waits up
        // to ten seconds before clicking.
        assertTrue(Host.runUntil(() -> hub.findViewById(R.id.pdf_catalogue).isEnabled(), 10000));
        hub.findViewById(R.id.pdf_catalogue).performClick();
        return Host.follow(hub);
    }

    /** Loads the page the web view was asked for and tells its client how that went; the page or null. */
    private static String browse(CatalogueActivity catalogue) {
        WebView web = (WebView) catalogue.findViewById(R.id.catalogue_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        try (java.io.InputStream in = new URL(url).openStream()) {
            // The page is decoded as UTF-8, and the regular expressions in the tests run over that
            // text.
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            client.onPageFinished(web, url);
            // Lets the main-looper work started by onPageFinished or onReceivedError run before
            // the caller checks the screen.
            Host.settle(100);
            return page;
        } catch (IOException e) {
            client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), url);
            Host.settle(100);
            return null;
        }
    }

    /** Runs an ajax call of the page's script: the app's hook hands its settings to the bridge. */
    private static void script(CatalogueActivity catalogue, String url, String data) throws InterruptedException {
        Object bridge = shadowOf((WebView) catalogue.findViewById(R.id.catalogue_webview)).getJavascriptInterface("NinjaInjector");
        Thread thread = new Thread(() -> ((CatalogueActivity.NinjaInjector) bridge)
                .proxy("{\"url\":\"" + url + "\",\"data\":\"" + data + "\"}"));
        // The bridge is called off the main thread, as a web view calls its JavaScript interfaces.
        // join waits for proxy to return, and settle then runs what it posted to the main looper.
        thread.start();
        thread.join();
        Host.settle(200);
    }

    private static List<ShoppingListItem> items() {
        try {
            return Host.app().getDatabaseHelper().getDao(ShoppingListItem.class).queryForAll();
        } catch (java.sql.SQLException e) {
            // The checked SQLException is rethrown unchecked, so items() can be called inside the
            // lambdas passed to runUntil.
            throw new AssertionError(e);
        }
    }

    private static DialogFragment confirmation(CatalogueActivity catalogue) {
        // Null while no dialog with that tag is added, which is how the tests check that no
        // confirmation appeared.
        return (DialogFragment) catalogue.getSupportFragmentManager().findFragmentByTag("confirmation_dialog");
    }
}
