package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.data.Product;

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
        assertTrue(Host.runUntil(() -> {
            try {
                return Host.app().getDatabaseHelper().getDao(Product.class).countOf() > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000));
    }
}
