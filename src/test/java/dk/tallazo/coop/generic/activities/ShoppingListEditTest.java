/*
 * Exercises the shopping list's edit mode through the ShoppingListHost helpers. Items are put on
 * the list directly in the database and through the search screen. Rows are then checked,
 * quantities stepped, favourites toggled and checked rows deleted, and each result is compared
 * with the rows' text: "*" marks a checked row, "[x]" or "[ ]" the favourite box, and "[-]" or
 * "[+]" the quantity buttons. The second test covers select-all followed by delete, and the list's
 * menu once nothing is left.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.ShoppingListHost.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.Start;
import dk.tallazo.coop.generic.db.ShoppingListChild.ItemType;

/** Editing the shopping list, from the list's menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShoppingListEditTest {

    @Test
    public void quantitiesFavouritesAndDeletingSeveral() throws Exception {
        Activity front = launch();
        addItem(ItemType.INGREDIENT, "Flour", null);
        addItem(ItemType.CATALOG_OFFER, "Coffee", "45,00");
        ActivityController<Activity> shown = openShoppingList(front);
        choose(shown.get(), R.id.menu_search_item);
        // open pauses and stops the list, so the later back() restarts it and it shows the offer
        // picked in search.
        ActivityController<Activity> search = open(shown);
        ((EditText) search.get().findViewById(R.id.edit_text_search_filter)).setText("Apples");
        // Position 0 is the typed text echoed as a row of its own, so the Apples offer sits at
        // position 1.
        tap(list(search.get(), "[Apples]\n[Apples][1 kg][12,00]\n"), 1);
        Start.screenshot(search.get(), "shopping-list-search");
        back(search, shown);
        // Sections come back as Offers, Ingredients, Catalogue, whatever order the items were
        // added in.
        list(shown.get(), "[Offers][Apples][1 kg][1 pcs][12,00]\n[Ingredients][Flour][1 pcs]\n[Catalogue][Coffee][1 pcs][45,00]\n");
        choose(shown.get(), R.id.menu_edit_item);
        ActivityController<Activity> edit = open(shown);
        // %d is Flour's quantity. In rows, the two %s are the favourite boxes of Apples and
        // Coffee, so one template describes every state below.
        String flour = "[Ingredients][ ][Flour][-][%d pcs][+]\n";
        String rows = "[Offers]%s[Apples][1 kg][-][1 pcs][+]\n" + flour + "[Catalogue]%s[Coffee][-][1 pcs][+]\n";
        ListView list = list(edit.get(), String.format(rows, "[ ]", 1, "[ ]"));
        // Child 0 is the header view, then Apples, Flour and Coffee, so child 2 is Flour. With
        // nothing scrolled, child index equals adapter position.
        View minus = list.getChildAt(2).findViewById(R.id.decrement);
        // At a quantity of 1 the minus button is off, so the count cannot drop below one.
        assertFalse(minus.isEnabled());
        list.getChildAt(2).findViewById(R.id.increment).performClick();
        list.getChildAt(2).findViewById(R.id.increment).performClick();
        // 1 + 1 + 1 − 1 leaves Flour at 2, the number every later expected string uses, and
        // re-enables minus.
        minus.performClick();
        assertTrue(minus.isEnabled());

        // Positions 1 and 3 are Apples and Coffee. The leading "*" and the "\n*[C" replacement
        // mark exactly those two rows as checked, and their boxes turn to [x] once favourited.
        tap(list, 1);
        tap(list, 3);
        choose(edit.get(), R.id.menu_add_to_favorites);
        await(() -> rows(list), String.format("*" + rows.replace("\n[C", "\n*[C"), "[x]", 2, "[x]"));
        Start.screenshot(edit.get(), "shopping-list-edit");
        choose(edit.get(), R.id.menu_remove_from_favorites);
        await(() -> rows(list), String.format("*" + rows.replace("\n[C", "\n*[C"), "[ ]", 2, "[ ]"));
        choose(edit.get(), R.id.menu_add_to_favorites);
        // Favourites are added again before the delete, which is why the list's favourites menu is
        // enabled at the end.
        choose(edit.get(), R.id.menu_delete_item);
        // Only the checked rows go; Flour stays, with the quantity of 2 set above.
        await(() -> rows(list), String.format(flour, 2));
        back(edit, shown);
        list(shown.get(), "[Ingredients][Flour][2 pcs]\n");
        assertTrue(enabled(shown.get(), R.id.menu_favorites_item));
    }

    @Test
    public void selectAllAndDeleteEmptiesTheList() throws Exception {
        Activity front = launch();
        addItem(ItemType.INGREDIENT, "Flour", null);
        addItem(ItemType.CATALOG_OFFER, "Coffee", "45,00");
        ActivityController<Activity> shown = openShoppingList(front);
        choose(shown.get(), R.id.menu_edit_item);
        ActivityController<Activity> edit = open(shown);
        ListView list = list(edit.get(), "[Ingredients][ ][Flour][-][1 pcs][+]\n[Catalogue][ ][Coffee][-][1 pcs][+]\n");
        edit.get().findViewById(R.id.select_all).performClick();
        // select_all checks every row, shown as a "*" in front of both.
        await(() -> rows(list), "*[Ingredients][ ][Flour][-][1 pcs][+]\n*[Catalogue][ ][Coffee][-][1 pcs][+]\n");
        choose(edit.get(), R.id.menu_delete_item);
        // "" is what rows returns when the list's empty view is shown instead of the list.
        await(() -> rows(list), "");
        back(edit, shown);
        list(shown.get(), "");
        // With no items left, sharing is turned off.
        assertFalse(enabled(shown.get(), R.id.menu_share_item));
    }
}
