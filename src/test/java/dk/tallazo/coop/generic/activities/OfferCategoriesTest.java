/*
 * Covers offers by category. A guest goes from the hub to the category list, into one category's
 * offers and on to an offer's details. The category comparator is also checked on its own. The
 * browsing test waits on each screen's list before reading its texts through the OfferScreens
 * helpers.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.ProductCategory;
import dk.tallazo.coop.generic.ui.util.ProductCategoryComparator;

/** Offers by category. */
@RunWith(RobolectricTestRunner.class)
public class OfferCategoriesTest {

    @Before
    public void setUp() {
        Host.startServer();
    }

    @Test
    public void aGuestBrowsesACategorysOffersAndTheirDetails() {
        OfferFrontKvicklyActivity hub = OfferScreens.openHub(OfferScreens.launch(false));
        hub.findViewById(R.id.category_list).performClick();
        Activity categories = Host.follow(hub);
        ListView rows = categories.findViewById(android.R.id.list);
        // Waits until the list has more than one row, then settles briefly before its texts are
        // read.
        assertTrue(Host.runUntil(() -> rows.getCount() > 1, 10000));
        Host.settle(200);
        // A guest gets no members' offers, so no category of members' offers only.
        List<String> names = OfferScreens.texts(rows).subList(1, 6);
        assertEquals(Arrays.asList("Frugt & Grønt", "Kød & Pålæg", "Brød & Mejeri", "Øl, sodavand og søde sager",
                "Husholdning & Personlig pleje"), names);

        OfferScreens.tapRow(rows, "Kød & Pålæg");
        Activity offers = Host.follow(categories);
        ListView offerRows = offers.findViewById(android.R.id.list);
        List<String> shown = Arrays.asList("Minced beef 8-12%", "29,95", "Save 12,05", "Sliced ham", "40,00", "3 for");
        assertTrue(Host.runUntil(() -> OfferScreens.texts(offerRows).containsAll(shown), 10000));
        // A Chicken breast offer must not be listed for the guest in this category.
        assertFalse(OfferScreens.texts(offerRows).contains("Chicken breast"));

        OfferScreens.tapRow(offerRows, "Sliced ham");
        ViewPager pager = Host.follow(offers).findViewById(R.id.pager);
        // The details page shows the title and unit text in capitals, along with the price,
        // saving, choice note and weight.
        assertTrue(Host.runUntil(() -> OfferScreens.texts(OfferScreens.page(pager))
                .containsAll(Arrays.asList("SLICED HAM", "3 FOR", "40,00", "Save 17,00", "Choose freely", "150 g")), 10000));
    }

    @Test
    public void theKnownCategoriesComeFirstInTheirOrder() {
        List<ProductCategory> categories = new ArrayList<>();
        // The input mixes an unknown name, a known name in lower case and two known names out of
        // order.
        for (String name : new String[] {"Garden", "husholdning & personlig pleje", "Vin & Spiritus", "Frugt & Grønt"}) {
            ProductCategory category = new ProductCategory();
            category.setName(name);
            categories.add(category);
        }
        categories.sort(new ProductCategoryComparator());
        List<String> names = new ArrayList<>();
        categories.forEach(category -> names.add(category.getName()));
        // Known names sort by their fixed order whatever their case, so lower-case husholdning
        // comes after Vin & Spiritus. The unknown Garden goes last, even though it would sort
        // before husholdning alphabetically.
        assertEquals(Arrays.asList("Frugt & Grønt", "Vin & Spiritus", "husholdning & personlig pleje", "Garden"), names);
    }
}
