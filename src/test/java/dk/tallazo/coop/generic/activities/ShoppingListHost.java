package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.function.Supplier;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.Product;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.db.ShoppingListChild.ItemType;
import dk.tallazo.coop.generic.db.dao.ProductDao;
import dk.tallazo.coop.generic.db.dao.ShoppingListItemDao;

/**
 * The host's part for the shopping list and favourites tests: screens opened, covered and brought
 * back as Android does, menus and rows used as a user does, and rows read as the user sees them.
 */
final class ShoppingListHost {

    private ShoppingListHost() {
    }

    /** Launches the app and waits until the start has synced the offers. */
    static Activity launch() {
        Host.startServer();
        Activity front = Host.launch();
        Host.runUntil(() -> {
            try {
                return Host.app().getDatabaseHelper().getDao(Product.class).countOf() > 0
                        && !Host.app().areOffersSynchronizing();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20000);
        return front;
    }

    /** Taps the front page's shopping list button. */
    static ActivityController<Activity> openShoppingList(Activity front) throws Exception {
        front.findViewById(R.id.btn_shopping_list).performClick();
        return start(shadowOf(front).getNextStartedActivity());
    }

    /** Starts the activity that the shown one asked for; the shown one is paused, then stopped. */
    static ActivityController<Activity> open(ActivityController<?> shown) throws Exception {
        Intent next = shadowOf(shown.get()).getNextStartedActivity();
        shown.pause();
        ActivityController<Activity> opened = start(next);
        shown.stop();
        return opened;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> start(Intent intent) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Host.settle(100);
        return controller;
    }

    /** Presses back on the shown activity, which finishes, and brings back the one under it. */
    static void back(ActivityController<?> shown, ActivityController<?> under) {
        shown.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shown.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shown.pause();
        under.restart().resume();
        shown.stop().destroy();
        Host.settle(100);
    }

    /** The options or action mode menu of the activity that holds the item. */
    static android.view.Menu menu(Activity activity, int itemId) {
        return menu(activity.getWindow().getDecorView(), itemId);
    }

    private static android.view.Menu menu(View view, int itemId) {
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(itemId) != null) {
            return ((ActionMenuView) view).getMenu();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.view.Menu menu = menu(((ViewGroup) view).getChildAt(i), itemId);
            if (menu != null) {
                return menu;
            }
        }
        return null;
    }

    /** Whether the menu item can be chosen. */
    static boolean enabled(Activity activity, int itemId) {
        return menu(activity, itemId).findItem(itemId).isEnabled();
    }

    /** Chooses a menu item as a user does (nothing happens when it is disabled). */
    static void choose(Activity activity, int itemId) {
        menu(activity, itemId).performIdentifierAction(itemId, 0);
        Host.settle(100);
    }

    /** Taps a list row as a user does (a disabled row takes no tap). */
    static void tap(ListView list, int position) {
        if (list.getAdapter().isEnabled(position)) {
            list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                    list.getItemIdAtPosition(position));
        }
        Host.settle(200);
    }

    /** The list of an activity, once it shows rows that read as expected (see {@link #rows}). */
    static ListView list(Activity activity, String expected) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        await(() -> rows(list), expected);
        return list;
    }

    /**
     * Each row of the list as the user sees it when scrolled to: its texts in brackets, a check box
     * as [x] or [ ], and * for a row the list shows as selected; "(hidden)" while neither the list nor its empty view is shown.
     */
    static String rows(ListView list) {
        if (!list.isShown()) {
            return list.getEmptyView() != null && list.getEmptyView().isShown() ? "" : "(hidden)";
        }
        StringBuilder rows = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.append(list.isItemChecked(i) ? "*" : "").append(texts(row, new StringBuilder())).append('\n');
        }
        return rows.toString();
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof CheckBox) {
            out.append(((CheckBox) view).isChecked() ? "[x]" : "[ ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append(']');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /** Runs until the value reads as expected; fails with what it read last. */
    static void await(Supplier<String> actual, String expected) {
        Host.runUntil(() -> expected.equals(actual.get()), 10000);
        assertEquals(expected, actual.get());
    }

    /** Puts an item on the list as the app's recipe screen (ingredients) or catalogue does. */
    static void addItem(ItemType type, String title, String price) throws Exception {
        ShoppingListItemDao dao = Host.app().getDatabaseHelper().getDao(ShoppingListItem.class);
        ShoppingListItem item = new ShoppingListItem();
        item.setItemType(type);
        item.setTitle(title);
        item.setPrice(price);
        item.setNeedToBuy(1);
        if (type == ItemType.INGREDIENT) {
            dao.addToShoppingList(Collections.singletonList(item));
        } else {
            dao.addToShoppingList(item);
        }
    }

    /** The title of the offer that a details screen opened with these extras shows first. */
    static String detailsTitle(Intent details) throws Exception {
        long[] ids = details.getLongArrayExtra("product_ids");
        ProductDao products = Host.app().getDatabaseHelper().getDao(Product.class);
        return products.queryForId(ids[details.getIntExtra("current_product_position", -1)]).getTitle();
    }
}
