/*
 * Runs SyncDataService directly with sync command 20 against StandInServer and then checks the
 * database through its DAOs. awaitSync polls a timestamp in the default shared preferences that
 * becomes nonzero once the sync is done; count builds a query counting products of one offer type
 * whose audience column is nonzero. A guest sync gives regular offers only, while a member sync
 * with stored tokens also gets the special offers.
 */
package dk.tallazo.coop.generic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.data.OfferType;
import dk.tallazo.coop.generic.data.Price;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ProductCategory;
import dk.tallazo.coop.generic.data.ProductImage;
import dk.tallazo.coop.generic.db.dao.PriceDao;
import dk.tallazo.coop.generic.db.dao.ProductCategoryDao;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.ProductImageDao;

/** The offer sync against the stand-in back-end. */
@RunWith(RobolectricTestRunner.class)
public class OfferSyncTest {

    @Before
    public void setUp() {
        // Every test syncs against the server, so it starts before each one.
        Host.startServer();
    }

    @Test
    public void aGuestSyncStoresTheOffersWithPricesCategoryAndImagesButNoSpecialOffers() throws Exception {
        // As a pull on the offers hub starts it.
        SyncDataService.runIntentInService(new Intent().putExtra("sync_command", 20), Host.app());
        // The guest sync records its time under this key.
        awaitSync("last_user_offers_sync_date");
        assertEquals(0, count(OfferType.SPECIAL_OFFER, Product.COLUMN_IS_USER));
        assertEquals(8, count(OfferType.REGULAR_OFFER, Product.COLUMN_IS_USER));

        ProductDao products = Host.app().getDatabaseHelper().getDao(Product.class);
        // 102 is the server's external id; the local row id from getId is used below for the
        // images.
        Product tomatoes = products.queryByExternalId(102L);
        assertEquals("Tomatoes on the vine", tomatoes.getTitle());
        assertEquals(OfferType.REGULAR_OFFER, tomatoes.getOfferType());
        PriceDao prices = Host.app().getDatabaseHelper().getDao(Price.class);
        // Each price is read again by its id to get its stored amount and name.
        assertEquals("25.00", prices.queryForId(tomatoes.getSpecialPrice().getId()).getAmount());
        assertEquals("34.00", prices.queryForId(tomatoes.getRegularPrice().getId()).getAmount());
        assertEquals("Save", prices.queryForId(tomatoes.getSavePrice().getId()).getName());

        ProductCategoryDao categories = Host.app().getDatabaseHelper().getDao(ProductCategory.class);
        // The category is found by name, and the test checks that its products include the
        // tomatoes.
        assertTrue(categories.queryForProducts(categories.queryForIdByName("Frugt & Grønt")).stream()
                .anyMatch(product -> product.getExternalId() == 102L));

        ProductImageDao images = Host.app().getDatabaseHelper().getDao(ProductImage.class);
        // An image is looked up by the pair of product id and size, and only the URL's ending is
        // checked.
        assertTrue(images.queryForId(images.queryForIdByUniqueCombo(tomatoes.getId(), ImageSize.SMALL)).getUrl().endsWith("/img/offer-102-Lille.png"));
        assertTrue(images.queryForId(images.queryForIdByUniqueCombo(tomatoes.getId(), ImageSize.BIG)).getUrl().endsWith("/img/offer-102-Stor.png"));
    }

    @Test
    public void aMemberSyncGetsTheSpecialOffersToo() throws Exception {
        // Stored tokens make the sync run for a member instead of a guest.
        Host.storeTokens("bo-token", "bo-secret");
        // As a special-offer alert starts it: the service loads the member first.
        SystemNotification alert = new SystemNotification();
        // The alert carries an empty Notification, enough for the service to treat the start as
        // coming from an alert.
        alert.setNotification(new Notification());
        SyncDataService.runIntentInService(new Intent().putExtra("sync_command", 20).putExtra("notification", alert), Host.app());
        awaitSync("last_member_offers_sync_date");
        assertEquals(4, count(OfferType.SPECIAL_OFFER, Product.COLUMN_IS_MEMBER));
        assertEquals(8, count(OfferType.REGULAR_OFFER, Product.COLUMN_IS_MEMBER));
    }

    private static void awaitSync(String key) {
        // A value of 0, the default, means no sync has finished; it waits up to 20000 ms.
        assertTrue(Host.runUntil(() -> PreferenceManager.getDefaultSharedPreferences(Host.app()).getLong(key, 0) > 0, 20000));
    }

    private static long count(OfferType type, String audience) throws Exception {
        ProductDao products = Host.app().getDatabaseHelper().getDao(Product.class);
        // ne(audience, 0) counts the rows flagged for that audience, whichever the column.
        return products.queryBuilder().where().eq(Product.COLUMN_OFFER_TYPE, type).and().ne(audience, 0).countOf();
    }
}
