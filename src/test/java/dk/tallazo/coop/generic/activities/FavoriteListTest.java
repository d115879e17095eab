/*
 * Walks the shopping list through its search, edit and favourites screens with the
 * ShoppingListHost helpers, which render each list row as its bracketed texts, one line per row,
 * and compare that with the expected string. openFavourites builds the shared start: three items
 * that are both on the list and favourites. It leaves the list and favourites controllers in mList
 * and mFavourites for the tests' back navigation. The tests then toggle, open, delete and recycle
 * favourite rows, and check what comes back to the shopping list.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.ShoppingListHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.Start;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.db.ShoppingListChild.ItemType;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;

/** The favourites, from the shopping list's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FavoriteListTest {

    /**
     * Offer rows as the search and favourites screens render them. The shopping list adds the
     * quantity before the price, so its checks turn TOMATOES into "[Tomatoes on the vine][2
     * for][500 g][1 pcs][25,00]\n" with replace.
     */
    private static final String APPLES = "[Apples][1 kg][12,00]\n";
    private static final String TOMATOES = "[Tomatoes on the vine][2 for][500 g][25,00]\n";

    private ActivityController<Activity> mList;
    private ActivityController<Activity> mFavourites;

    /** Puts two offers and an ingredient on the list, makes them favourites and opens the favourites. */
    private ListView openFavourites() throws Exception {
        Activity front = launch();
        addItem(ItemType.INGREDIENT, "Flour", null);
        mList = openShoppingList(front);
        choose(mList.get(), R.id.menu_search_item);
        ActivityController<Activity> search = open(mList);
        EditText filter = search.get().findViewById(R.id.edit_text_search_filter);
        filter.setText("Apples");
        // The search shows two rows, and tapping index 1, the offer row, puts that offer on the
        // list.
        tap(list(search.get(), "[Apples]\n" + APPLES), 1);
        filter.setText("Tomatoes");
        tap(list(search.get(), "[Tomatoes]\n" + TOMATOES), 1);
        back(search, mList);
        choose(mList.get(), R.id.menu_edit_item);
        ActivityController<Activity> edit = open(mList);
        list(edit.get(), "[Offers][ ][Apples][1 kg][-][1 pcs][+]\n[ ][Tomatoes on the vine][2 for][500 g][-][1 pcs][+]\n"
                + "[Ingredients][ ][Flour][-][1 pcs][+]\n");
        // Selecting all three rows before the menu action makes every item a favourite in one
        // step.
        edit.get().findViewById(R.id.select_all).performClick();
        choose(edit.get(), R.id.menu_add_to_favorites);
        back(edit, mList);
        choose(mList.get(), R.id.menu_favorites_item);
        mFavourites = open(mList);
        // Each favourite starts with [x]; clearing it for Apples later leaves Apples off the
        // shopping list, so the box follows list membership.
        return list(mFavourites.get(), "[Offers][x]" + APPLES + "[x]" + TOMATOES + "[Ingredients][x][Flour]\n");
    }

    @Test
    public void favouritesGoOnAndOffTheListAndOpenTheirOffers() throws Exception {
        ListView favourites = openFavourites();
        favourites.getChildAt(0).findViewById(R.id.add_to_shopping_list).performClick();
        // Child 0 is the Apples row; its box clears, and Apples is missing from the shopping list
        // at the end of this test.
        await(() -> rows(favourites), "[Offers][ ]" + APPLES + "[x]" + TOMATOES + "[Ingredients][x][Flour]\n");
        Start.screenshot(mFavourites.get(), "favourites");

        tap(favourites, 1);
        // peekNextStartedActivity leaves the intent queued, so open can still start the details
        // screen from it.
        Intent intent = shadowOf(mFavourites.get()).peekNextStartedActivity();
        assertEquals("Tomatoes on the vine", detailsTitle(intent));
        ActivityController<Activity> details = open(mFavourites);
        ViewPager pager = details.get().findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // Waits up to ten seconds for the favourite button to show; clicking it then removes
        // Tomatoes from the favourites.
        Host.runUntil(() -> page.getView().findViewById(R.id.add_to_favorites).isShown(), 10000);
        page.getView().findViewById(R.id.add_to_favorites).performClick();
        Host.settle(500); // the details screen stores the change on its worker thread
        back(details, mFavourites);
        list(mFavourites.get(), "[Offers][ ]" + APPLES + "[Ingredients][x][Flour]\n");

        back(mFavourites, mList);
        list(mList.get(), "[Offers]" + TOMATOES.replace("[25", "[1 pcs][25") + "[Ingredients][Flour][1 pcs]\n");
    }

    @Test
    public void deletedFavouritesAreGoneWhenTheListComesBack() throws Exception {
        ListView favourites = openFavourites();
        // Tapping Flour, an ingredient, starts no activity, unlike the offer rows.
        tap(favourites, 2);
        assertNull(shadowOf(mFavourites.get()).getNextStartedActivity());

        choose(mFavourites.get(), R.id.menu_edit_item);
        ActivityController<Activity> edit = open(mFavourites);
        ListView list = list(edit.get(), "[Offers][Apples][1 kg]\n[Tomatoes on the vine][2 for][500 g]\n[Ingredients][Flour]\n");
        tap(list, 0);
        tap(list, 2);
        // The edit screen shows no boxes; a tapped row gets a leading *, here Apples and Flour.
        await(() -> rows(list), "*[Offers][Apples][1 kg]\n[Tomatoes on the vine][2 for][500 g]\n*[Ingredients][Flour]\n");
        choose(edit.get(), R.id.menu_delete_item);
        await(() -> rows(list), "[Offers][Tomatoes on the vine][2 for][500 g]\n");
        back(edit, mFavourites);
        list(mFavourites.get(), "[Offers][x]" + TOMATOES);

        back(mFavourites, mList);
        // Deleting favourites leaves the shopping list as it was: Apples is still there with its
        // quantity and price.
        list(mList.get(), "[Offers][Apples][1 kg][1 pcs][12,00]\n" + TOMATOES.replace("[25", "[1 pcs][25")
                + "[Ingredients][Flour][1 pcs]\n");
    }

    @Test
    public void aRowThatShowedAnOfferNotOnSaleShowsTheNextItemsPrice() throws Exception {
        Host.startServer();
        Host.storeTokens("anna-token", "anna-secret");
        Activity front = OfferScreens.launch(true);
        addItem(ItemType.INGREDIENT, "Flour", "8,50");
        ProductDao products = Host.app().getDatabaseHelper().getDao(Product.class);
        // Favourites are set straight through the DAOs, taking the first row whose TITLE matches.
        products.addToFavorites(products.queryForEq("TITLE", "Bananas").get(0));
        ShoppingListItemDao items = Host.app().getDatabaseHelper().getDao(ShoppingListItem.class);
        items.addToFavorites(items.queryForEq("TITLE", "Flour").get(0));
        // Logging out and settling before the list opens is what leaves the Bananas offer without
        // a shown price on the favourites screen.
        ProfileTest.openProfile(front).findViewById(R.id.logout_button).performClick();
        Host.settle(500);
        mList = openShoppingList(front);
        choose(mList.get(), R.id.menu_favorites_item);
        mFavourites = open(mList);
        // After logging out, the members' offer shows no price.
        ListView favourites = list(mFavourites.get(), "[Offers][ ][Bananas]\n[Ingredients][x][Flour][8,50]\n");

        // The list hands the offer's row back to the adapter for the ingredient, as when scrolling.
        View row = favourites.getAdapter().getView(1, favourites.getAdapter().getView(0, null, favourites), favourites);
        // The offer row had its price view hidden; passing that row back as convertView checks
        // that the adapter shows the price again for the ingredient.
        assertEquals(View.VISIBLE, row.findViewById(R.id.price).getVisibility());
    }
}
