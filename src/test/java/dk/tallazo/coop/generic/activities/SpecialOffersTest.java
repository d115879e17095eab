/*
 * Checks members' special offers against a running server. With login tokens stored, the banner
 * carousel carries an "All member offers" entry that opens a list of member-only offers. That
 * list's details pager can be swiped, and its shopping-list and favourites buttons make the offer
 * appear on the shopping list and favourites screens. The two other tests open the special-offer
 * list straight from an intent and expect "No offers found": once as a guest, and once after
 * leaving the screen offline and coming back. OfferScreens supplies the launch and view-text
 * helpers.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.OfferType;

/** The members' special offers and the product details pager. */
@RunWith(RobolectricTestRunner.class)
public class SpecialOffersTest {

    @Before
    public void setUp() {
        Host.startServer();
    }

    @Test
    public void aMemberSwipesThroughTheSpecialOffersAndKeepsOne() {
        // Tokens are stored before the launch, so the app starts with them in place.
        Host.storeTokens("anna-token", "anna-secret");
        Activity front = OfferScreens.launch(true);
        // The member's offers stand among the campaigns in the banner carousel: swipe to them.
        Host.settle(1000);
        TextView allOffers;
        // Moves the carousel one page at a time until some view in it shows the text, stopping
        // after at most 10 swipes.
        for (int swipes = 0; (allOffers = OfferScreens.withText(front.findViewById(R.id.pager), "All member offers")) == null && swipes < 10; swipes++) {
            ViewPager banners = front.findViewById(R.id.pager);
            // Passing false skips the scroll animation, so the next page is in place after a short
            // settle.
            banners.setCurrentItem(banners.getCurrentItem() + 1, false);
            Host.settle(200);
        }
        allOffers.performClick();
        Activity list = Host.follow(front);
        ListView rows = list.findViewById(android.R.id.list);
        List<String> shown = Arrays.asList("Bananas", "MEMBER PRICE", "10,00", "Chicken breast", "39,00");
        assertTrue(Host.runUntil(() -> OfferScreens.texts(rows).containsAll(shown), 10000));
        // Apples is an ordinary offer and must not be among the member offers.
        assertFalse(OfferScreens.texts(rows).contains("Apples"));
        OfferScreens.tapRow(rows, "Bananas");

        Activity details = Host.follow(list);
        ViewPager pager = details.findViewById(R.id.pager);
        assertTrue(Host.runUntil(() -> OfferScreens.texts(OfferScreens.page(pager)).contains("Bananas"), 10000));
        // A fake drag of −200 pixels acts as a leftward swipe, turning to the next page, the
        // Chicken breast offer after Bananas.
        pager.beginFakeDrag();
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        // 16,00 is the normal 55,00 minus the member price of 39,00.
        List<String> chicken = Arrays.asList("Chicken breast", "MEMBER PRICE", "39,00", "NORMAL PRICE", "55,00", "16,00");
        assertTrue(Host.runUntil(() -> OfferScreens.texts(OfferScreens.page(pager)).containsAll(chicken), 10000));
        View page = OfferScreens.page(pager);
        page.findViewById(R.id.add_to_shopping_list).performClick();
        page.findViewById(R.id.add_to_favorites).performClick();
        // Both labels switch as soon as the buttons are clicked, before anything is read back.
        assertTrue(OfferScreens.texts(page).containsAll(Arrays.asList("Remove from shopping list", "Remove from favourites")));
        // The settle gives the additions time to be stored before the shopping list is opened.
        Host.settle(500);

        front.findViewById(R.id.btn_shopping_list).performClick();
        Activity shoppingList = Host.follow(front);
        assertTrue(Host.runUntil(() -> OfferScreens.texts(shoppingList.findViewById(android.R.id.content)).containsAll(Arrays.asList("Chicken breast", "39,00")), 10000));
        OfferScreens.menu(shoppingList, R.menu.shopping_list, R.id.menu_favorites_item);
        Activity favourites = Host.follow(shoppingList);
        assertTrue(Host.runUntil(() -> OfferScreens.texts(favourites.findViewById(android.R.id.content)).contains("Chicken breast"), 10000));
    }

    @Test
    public void aGuestFindsNoSpecialOffers() {
        OfferScreens.launch(false);
        // A special-offer alert opens this list for anyone.
        Intent intent = new Intent(Host.app(), ProductListActivity.class).putExtra("offer_type", (Parcelable) OfferType.SPECIAL_OFFER);
        Activity list = Host.start(intent);
        assertTrue(Host.runUntil(() -> OfferScreens.texts(list.findViewById(android.R.id.content)).contains("No offers found"), 10000));
    }

    @Test
    public void offlineTheListCanBeLeftBeforeItShows() {
        OfferScreens.launch(false);
        // A null active network makes ConnectivityManager report no connection, so setup shows the
        // no-connection view.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(Host.app(), ProductListActivity.class).putExtra("offer_type", (Parcelable) OfferType.SPECIAL_OFFER);
        ActivityController<ProductListActivity> list = Robolectric.buildActivity(ProductListActivity.class, intent).setup();
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.no_connection).getVisibility());
        // The user leaves within the five seconds the no-connection notice stays, then comes back.
        list.pause().stop().saveInstanceState(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Coming back must still load the list and reach the empty result.
        list.restart().resume();
        assertTrue(Host.runUntil(() -> OfferScreens.texts(list.get().findViewById(android.R.id.content)).contains("No offers found"), 10000));
    }
}
