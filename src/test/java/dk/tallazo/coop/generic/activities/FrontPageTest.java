/*
 * Checks the front page's start-up sync: the first launch fills the offer and recipe tables and
 * shows the menu, and a second launch soon after syncs nothing. The second test shows this by
 * stopping the server, so any sync attempt would fail visibly. It also compares the stored offers
 * sync time and the product count before and after. count reads a table's row count for both
 * tests.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.recipe.Recipe;
import dk.tallazo.coop.generic.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FrontPageTest {

    @Before
    public void setUp() {
        Host.startServer();
    }

    @Test
    public void theFirstStartSyncsOffersAndRecipesAndShowsTheMenu() throws Exception {
        Activity front = Host.launch();
        assertEquals(FrontPageActivity.class, front.getClass());
        assertTrue(Host.runUntil(() -> count(Product.class) > 0 && count(Recipe.class) > 0, 20000));
        assertEquals("Offers", ((TextView) front.findViewById(R.id.btn_offers)).getText().toString());
        assertEquals("Contact", ((TextView) front.findViewById(R.id.btn_contact)).getText().toString());
    }

    @Test
    public void aSecondStartWithinTheOffersLifetimeSyncsNothing() throws Exception {
        Host.launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // Waits for both syncs to finish, so the stored time and the product count taken next are
        // a settled baseline.
        assertTrue(Host.runUntil(() -> prefs.getLong("last_recipe_sync_date", 0) > 0
                && !Host.app().areOffersSynchronizing(), 20000));
        long offersSynced = prefs.getLong("last_user_offers_sync_date", 0);
        long products = count(Product.class);
        // A sync now would fail and say so: the back-end is down.
        StandInServer.stop();
        try {
            Activity front = Host.launch();
            Host.settle(1500);
            TextView status = front.findViewById(R.id.process);
            // The status must show some text, but not the update-failed message that a sync
            // attempt would now produce.
            assertTrue(status.getText().length() > 0);
            assertTrue(!status.getText().toString().equals(front.getString(R.string.special_offer_update_failed)));
            assertEquals(offersSynced, prefs.getLong("last_user_offers_sync_date", 0));
            assertEquals(products, count(Product.class));
        } finally {
            Host.startServer();
        }
    }

    static long count(Class<?> type) {
        try {
            // DAO exceptions become AssertionError, so the helper can be called from the lambdas
            // passed to runUntil without handling checked exceptions.
            return Host.app().getDatabaseHelper().getDao(type).countOf();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
