/*
 * Covers the main shopping list screen. Items from the database (an ingredient and a catalogue
 * item) and from search (two offers and a free-text item) appear under their section headers.
 * Tapping an offer row marks it bought, which moves it to the end of its section with a Remove
 * button, and tapping it again restores it. The share menu builds a text with each section and its
 * quantities. Once the last item is removed, share and edit turn off, and choosing them starts
 * nothing.
 */
package dk.tallazo.coop.generic.activities;

import static dk.tallazo.coop.generic.activities.ShoppingListHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/** The shopping list, from the front page's button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShoppingListTest {

    @Test
    public void itemsShowInSectionsAndAreTickedUntickedDeletedAndShared() throws Exception {
        Activity front = launch();
        addItem(ItemType.INGREDIENT, "Flour", null);
        addItem(ItemType.CATALOG_OFFER, "Coffee", "45,00");
        ActivityController<Activity> shown = openShoppingList(front);
        choose(shown.get(), R.id.menu_search_item);
        ActivityController<Activity> search = open(shown);
        EditText filter = search.get().findViewById(R.id.edit_text_search_filter);
        filter.setText("Apples");
        // Each search shows the typed text at position 0, so the offer is tapped at 1; for Paper
        // towels the typed row itself is tapped.
        tap(list(search.get(), "[Apples]\n[Apples][1 kg][12,00]\n"), 1);
        filter.setText("Tomatoes");
        tap(list(search.get(), "[Tomatoes]\n[Tomatoes on the vine][2 for][500 g][25,00]\n"), 1);
        filter.setText("Paper towels");
        tap(list(search.get(), "[Paper towels]\n"), 0);
        back(search, shown);
        Activity sl = shown.get();
        String others = "[Tomatoes on the vine][2 for][500 g][1 pcs][25,00]\n";
        String rest = "[Ingredients][Flour][1 pcs]\n[Catalogue][Coffee][1 pcs][45,00]\n";
        String apples = "[Apples][1 kg][1 pcs][12,00]\n";
        // Sections come out as My items, Offers, Ingredients, Catalogue. Each section's title
        // reads as part of its first row.
        ListView list = list(sl, "[My items][Paper towels][1 pcs]\n[Offers]" + apples + others + rest);

        // Position 1 is Apples. Once bought, it drops below Tomatoes within Offers and gains a
        // [Remove] button.
        tap(list, 1);
        String bought = "[My items][Paper towels][1 pcs]\n[Offers]" + others + "[Apples][1 kg][1 pcs][12,00][Remove]\n" + rest;
        await(() -> rows(list), bought);
        Start.screenshot(sl, "shopping-list-bought");
        // After that move, child 1 is the Tomatoes row. Its arrow starts the details screen, and
        // detailsTitle maps the intent's product id array and position to a title.
        list.getChildAt(1).findViewById(R.id.arrow_right).performClick();
        assertEquals("Tomatoes on the vine", detailsTitle(shadowOf(sl).getNextStartedActivity()));
        // Bought Apples now sits at position 2. Tapping it unmarks it, and it returns above
        // Tomatoes.
        tap(list, 2);
        await(() -> rows(list), "[My items][Paper towels][1 pcs]\n[Offers]" + apples + others + rest);
        tap(list, 1);
        await(() -> rows(list), bought);
        // Child 2 is the bought Apples row; Remove takes it off the list and leaves the other rows
        // as they were.
        list.getChildAt(2).findViewById(R.id.button_remove).performClick();
        await(() -> rows(list), "[My items][Paper towels][1 pcs]\n[Offers]" + others + rest);

        choose(sl, R.id.menu_share_item);
        // The started intent is a chooser whose EXTRA_INTENT holds the real share intent. Its text
        // lists items with quantities in brackets and drops prices.
        Intent share = shadowOf(sl).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My shopping list:\n\nMy items\n- Paper towels (1)\n\nOffers\n- Tomatoes on the vine (1)\n\n"
                + "Ingredients\n- Flour (1)\n\nCatalogue\n- Coffee (1)\n", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void removingTheLastItemTurnsShareAndEditOff() throws Exception {
        Activity front = launch();
        addItem(ItemType.CATALOG_OFFER, "Coffee", "45,00");
        ActivityController<Activity> shown = openShoppingList(front);
        Activity sl = shown.get();
        ListView list = list(sl, "[Catalogue][Coffee][1 pcs][45,00]\n");
        assertTrue(enabled(sl, R.id.menu_share_item));
        assertTrue(enabled(sl, R.id.menu_edit_item));
        // Favourites starts disabled because nothing has been favourited yet.
        assertFalse(enabled(sl, R.id.menu_favorites_item));

        // The single row is at position 0. Tapping it marks it bought, which brings out its Remove
        // button.
        tap(list, 0);
        await(() -> rows(list), "[Catalogue][Coffee][1 pcs][45,00][Remove]\n");
        list.getChildAt(0).findViewById(R.id.button_remove).performClick();
        await(() -> rows(list), "");
        assertFalse(enabled(sl, R.id.menu_share_item));
        assertFalse(enabled(sl, R.id.menu_edit_item));
        // choose does nothing on a disabled item, so neither call starts an activity, as the null
        // next intent shows.
        choose(sl, R.id.menu_share_item);
        choose(sl, R.id.menu_edit_item);
        assertNull(shadowOf(sl).getNextStartedActivity());
    }
}
