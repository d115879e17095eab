/*
 * Covers the search screen opened from the shopping list's menu. The typed text always shows as
 * the first row, and tapping it adds a free-text item. Matching offers and earlier items follow
 * it, and a leading "*" marks those already on the list. Going back to the list then shows which
 * items it holds.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.ShoppingListHost.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.db.ShoppingListChild.ItemType;

/** Search and add, from the shopping list's search button. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListSearchTest {

    /**
     * The controllers are kept in fields because openSearch returns only the filter box, while
     * list() and back() need both controllers.
     */
    private ActivityController<Activity> mList;
    private ActivityController<Activity> mSearch;

    /** Opens the search from the list, with an ingredient and a catalogue item put on it first. */
    private EditText openSearch(boolean withItems) throws Exception {
        Activity front = launch();
        if (withItems) {
            addItem(ItemType.INGREDIENT, "Flour", null);
            addItem(ItemType.CATALOG_OFFER, "Coffee", null);
        }
        mList = openShoppingList(front);
        choose(mList.get(), R.id.menu_search_item);
        mSearch = open(mList);
        return mSearch.get().findViewById(R.id.edit_text_search_filter);
    }

    @Test
    public void typingFindsOffersAndEarlierItemsAndChoosingAddsThem() throws Exception {
        EditText filter = openSearch(false);
        filter.setText("tom");
        // Position 1 is the offer; position 0 is the typed-text row.
        tap(list(mSearch.get(), "[tom]\n[Tomatoes on the vine][2 for][500 g][25,00]\n"), 1);
        filter.setText("Paper towels");
        ListView results = list(mSearch.get(), "[Paper towels]\n");
        // Tapping row 0 adds the typed text itself, which the list later shows under "My items".
        tap(results, 0);
        filter.setText("tom");
        // Searching again shows both picks marked "*". The lower-case "paper towels" below still
        // matches the stored item.
        list(mSearch.get(), "[tom]\n*[Tomatoes on the vine][2 for][500 g][25,00]\n");
        filter.setText("paper towels");
        list(mSearch.get(), "*[Paper towels]\n");
        back(mSearch, mList);
        list(mList.get(), "[My items][Paper towels][1 pcs]\n[Offers][Tomatoes on the vine][2 for][500 g][1 pcs][25,00]\n");
    }

    @Test
    public void ingredientAndCatalogueItemsAreFoundAndCanBeTakenOff() throws Exception {
        EditText filter = openSearch(true);
        filter.setText("coffee");
        list(mSearch.get(), "[coffee]\n*[Coffee]\n");
        filter.setText("flour");
        // Tapping a marked row takes the item off the list, so the next read shows Flour without
        // its "*".
        tap(list(mSearch.get(), "[flour]\n*[Flour]\n"), 1);
        list(mSearch.get(), "[flour]\n[Flour]\n");
        back(mSearch, mList);
        // Only Coffee is left, since Flour was taken off in the search.
        list(mList.get(), "[Catalogue][Coffee][1 pcs]\n");
    }

    @Test
    public void anEmptySearchShowsAndAddsNothing() throws Exception {
        EditText filter = openSearch(false);
        filter.setText("x");
        list(mSearch.get(), "[x]\n");
        // Clearing the filter removes even the typed-text row, and rows reads "" because the empty
        // view is shown.
        filter.setText("");
        list(mSearch.get(), "");
    }
}
