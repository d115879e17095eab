/*
 * Robolectric tests of the recipes section. Each begins with a fresh launch whose recipe sync
 * fills the app's database, and the test waits for the RECIPE row count to match. waitForRecipes
 * keeps that launch's front page in mFront, so later steps can press its recipes and shopping-list
 * buttons. Results are checked through the visible texts collected by texts and through SQL counts
 * on the app's database. Some tests change the server's recipes with setRecipes or stop the
 * server; tearDown calls StandInServer.restart on Host.port() after every test. Main-looper time
 * is moved on with idle, and views are driven by tab, tap, pick and pickSubCategory.
 */
package dk.tallazo.coop.generic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.tallazo.coop.generic.Host;
import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.data.recipe.RecipeSubCategory;
import dk.tallazo.coop.generic.server.StandInServer;
import dk.tallazo.coop.generic.ui.view.pageindicator.CirclePageIndicator;

/** Recipes from the front page's recipes button, on the recipes that the start synced. */
@RunWith(RobolectricTestRunner.class)
public class RecipesTest {

    /**
     * Front page of the latest launch. Only waitForRecipes sets it, so a test must call that
     * method or openRecipes before pressing its buttons.
     */
    private Activity mFront;

    @Before
    public void setUp() {
        Host.startServer();
    }

    @After
    public void tearDown() {
        StandInServer.restart(Host.port());
    }

    @Test
    public void inspirationOpensARecipeToShareFavourAndPutOnTheShoppingList() throws Exception {
        // The default recipe data syncs four recipes. Tab 0 holds the inspiration gallery of three
        // pages.
        RecipesActivity recipes = openRecipes(4);
        tab(recipes, 0);
        ViewPager gallery = (ViewPager) recipes.findViewById(R.id.recipes_gallery);
        assertEquals(3, gallery.getAdapter().getCount());
        assertTrue(((CirclePageIndicator) recipes.findViewById(R.id.indicator)).isViewPagerAttached());
        assertTrue(texts(gallery).contains("Apple cake"));
        tap(gallery);
        RecipeDetailsActivity details = Host.follow(recipes);
        assertEquals("1 of 3", ((TextView) details.findViewById(R.id.page_indicator)).getText().toString());
        details.findViewById(R.id.switch_right_button).performClick();
        // The page change has to run on the main looper before the indicator reads "2 of 3".
        idle(1000);
        assertEquals("2 of 3", ((TextView) details.findViewById(R.id.page_indicator)).getText().toString());
        ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
        // FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for
        // position 1, so this is the view on screen, not a new one.
        View page = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, 1)).getView();
        assertTrue(texts(page).containsAll(Arrays.asList("Baked salmon with lemon", "300 g Salmon fillet", "Protein: 40 g (44%)")));

        View icon = page.findViewById(R.id.recipe_icon);
        // The icon is clicked only once it has turned enabled; it then opens the image screen.
        assertTrue(Host.runUntil(icon::isEnabled, 10000));
        icon.performClick();
        Activity image = Host.follow(details);
        assertTrue(Host.runUntil(() -> image.findViewById(R.id.image).getVisibility() == View.VISIBLE, 10000));

        // Action bar items sit outside the activity's content view, so the share item is looked up
        // from the decor view.
        details.getWindow().getDecorView().findViewById(R.id.menu_share).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        // Robolectric records the chooser instead of showing it; the send intent is wrapped inside
        // it as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Baked salmon with lemon", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared link is fetched over a real URL connection, and the page must carry the
        // recipe's name as its heading.
        assertTrue(new String(new URL(link).openStream().readAllBytes(), StandardCharsets.UTF_8)
                .contains("<h1>Baked salmon with lemon</h1>"));

        // The chooser's first extra intent is the screen that puts ingredients on the shopping
        // list. It is started by hand because Robolectric only records started intents.
        Activity toList = Host.start((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        assertTrue(Host.runUntil(() -> ((ListView) toList.findViewById(R.id.list)).getCount() == 3, 5000));
        View addSelected = toList.findViewById(R.id.button_add_selected);
        // "Add selected" stays disabled until a row is picked. Picking rows 0 and 2 of the three
        // leads to the "2 ingredients added" toast.
        assertFalse(addSelected.isEnabled());
        pick(toList, 0);
        pick(toList, 2);
        addSelected.performClick();
        assertTrue(toList.isFinishing());
        assertTrue(Host.runUntil(() -> "2 ingredients added".equals(ShadowToast.getTextOfLatestToast()), 5000));
        mFront.findViewById(R.id.btn_shopping_list).performClick();
        Activity shoppingList = Host.follow(mFront);
        // The test waits for "1 bunch Dill" to show that the list has loaded. Then the other
        // picked row must be there and the unpicked lemon row must not.
        assertTrue(Host.runUntil(() -> texts(shoppingList.findViewById(android.R.id.content)).contains("1 bunch Dill"), 5000));
        List<String> shown = texts(shoppingList.findViewById(android.R.id.content));
        assertTrue(shown.containsAll(Arrays.asList("Ingredients", "300 g Salmon fillet")) && !shown.contains("1 pcs Lemon"));

        ((TextView) page.findViewById(R.id.add_to_favorites)).performClick();
        assertEquals("Remove from favourites", ((TextView) page.findViewById(R.id.add_to_favorites)).getText().toString());
        // Favouring must show in the button's text at once and in the database within five
        // seconds; tab 3 then lists the favourite.
        assertTrue(Host.runUntil(() -> count("select count(*) from RECIPE where IS_FAVORITE = 1") == 1, 5000));
        tab(recipes, 3);
        assertTrue(Host.runUntil(() -> texts(recipes.findViewById(R.id.tab_content_favourite))
                .containsAll(Arrays.asList("1 favourite recipe", "Baked salmon with lemon")), 5000));
    }

    @Test
    public void searchFindsByNameOrIngredientAndTheFilterLimitsToSubCategories() throws Exception {
        RecipesActivity recipes = openRecipes(4);
        View list = recipes.findViewById(R.id.tab_content);
        // Search matches by ingredient ("cumin" finds only Lentil soup) and by name regardless of
        // case ("CAKE" finds Apple cake). A query with no match leaves only the count line.
        assertTrue(texts(list).contains("4 recipes found"));
        View bar = recipes.getWindow().getDecorView();
        // The search field lives in the action bar, so it too is found through the decor view.
        bar.findViewById(R.id.menu_search_item).performClick();
        EditText search = bar.findViewById(R.id.edit_text_search_filter);
        search.setText("cumin");
        assertTrue(Host.runUntil(() -> texts(list).equals(Arrays.asList("1 recipes found", "Lentil soup")), 5000));
        search.setText("CAKE");
        assertTrue(Host.runUntil(() -> texts(list).equals(Arrays.asList("1 recipes found", "Apple cake")), 5000));
        search.setText("xyz");
        assertTrue(Host.runUntil(() -> texts(list).equals(Arrays.asList("0 recipes found")), 5000));
        bar.findViewById(R.id.button_clear).performClick();
        assertTrue(Host.runUntil(() -> texts(list).contains("4 recipes found"), 5000));
        bar.findViewById(R.id.button_clear).performClick();

        bar.findViewById(R.id.menu_filter_item).performClick();
        // The filter is started for a result. The test starts that intent itself and later passes
        // the filter's result back with receiveResult.
        Intent asked = shadowOf(recipes).getNextStartedActivityForResult().intent;
        Activity filter = Host.start(asked);
        ListView rows = filter.findViewById(android.R.id.list);
        TextView found = filter.findViewById(R.id.text_view_number_of_recipes);
        // Seven rows of categories and sub-categories, with all four recipes counted before any
        // pick.
        assertTrue(Host.runUntil(() -> rows.getCount() == 7 && found.getText().toString().equals("4"), 5000));
        assertTrue(texts(rows).containsAll(Arrays.asList("Dessert", "Cakes", "Main course", "Chicken", "Fish")));
        pickSubCategory(rows, "Fish");
        assertTrue(Host.runUntil(() -> found.getText().toString().equals("1"), 5000));
        filter.getWindow().getDecorView().findViewById(R.id.reset_filter).performClick();
        assertTrue(Host.runUntil(() -> found.getText().toString().equals("4"), 5000));
        // Reset must clear every checked row, not just the count.
        assertEquals(0, rows.getCheckedItemCount());
        // Sub-categories of one category add up; another category narrows the result.
        pickSubCategory(rows, "Fish");
        pickSubCategory(rows, "Chicken");
        // Fish or Chicken gives 2 recipes; Weekday, from another category, narrows that to 1.
        assertTrue(Host.runUntil(() -> found.getText().toString().equals("2"), 5000));
        pickSubCategory(rows, "Weekday");
        assertTrue(Host.runUntil(() -> found.getText().toString().equals("1"), 5000));
        filter.findViewById(R.id.update_search).performClick();
        assertTrue(filter.isFinishing());
        shadowOf(recipes).receiveResult(asked, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        assertTrue(Host.runUntil(() -> texts(list).equals(Arrays.asList("1 recipes found", "Baked salmon with lemon")), 5000));
    }

    @Test
    public void categoriesOpenASubCategoryListThatLoadsMoreAtItsEnd() throws Exception {
        JsonArray data = recipesData();
        // Sixteen copies of recipe 1, each with its own Id, Navn and first DelOpskrifter Id so
        // they stay distinct. Together with the four recipes in the file they make the 20 that
        // openRecipes(20) waits for.
        for (int i = 0; i < 16; i++) {
            JsonObject fish = data.get(1).getAsJsonObject().deepCopy();
            fish.addProperty("Id", 100 + i);
            fish.addProperty("Navn", "Fish dish " + i);
            fish.getAsJsonArray("DelOpskrifter").get(0).getAsJsonObject().addProperty("Id", 1000 + i);
            data.add(fish);
        }
        StandInServer.setRecipes(data.toString());
        RecipesActivity recipes = openRecipes(20);
        tab(recipes, 2);
        ListView categories = (ListView) recipes.findViewById(R.id.list_container).findViewById(android.R.id.list);
        // The categories tab lists seven rows, as the filter did.
        assertTrue(Host.runUntil(() -> categories.getCount() == 7, 5000));
        assertTrue(texts(categories).containsAll(Arrays.asList("Dessert", "Cakes", "Fruit", "Main course", "Chicken", "Fish")));
        pickSubCategory(categories, "Fish");
        Activity fish = Host.follow(recipes);
        ListView list = fish.findViewById(android.R.id.list);
        // Fish holds the 16 copies plus the original salmon recipe, 17 in all. Only 15 are shown
        // at first, between one leading and one trailing row, newest copy first, so text 1 is
        // "Fish dish 15".
        assertTrue(Host.runUntil(() -> texts(list).contains("17 recipes") && list.getCount() == 1 + 15 + 1, 5000));
        assertEquals("Fish dish 15", texts(list).get(1));
        // Scrolling to the row before the last asks for more. The first time brings in the other
        // two recipes; the second leaves 1 + 17 rows, with no trailing row and the salmon recipe
        // listed.
        list.setSelection(list.getCount() - 2);
        idle(100);
        assertTrue(Host.runUntil(() -> list.getCount() == 1 + 17 + 1, 5000));
        list.setSelection(list.getCount() - 2);
        idle(100);
        assertTrue(Host.runUntil(() -> list.getCount() == 1 + 17 && texts(list).contains("Baked salmon with lemon"), 5000));
    }

    @Test
    public void allIngredientsGoOnTheShoppingListOnlyOnceConfirmed() throws Exception {
        RecipesActivity recipes = openRecipes(4);
        ListView list = recipes.findViewById(R.id.tab_content).findViewById(android.R.id.list);
        // Row 1 of the list; its recipe has the five ingredients checked below.
        list.performItemClick(list.getChildAt(1), 1, 1);
        RecipeDetailsActivity details = Host.follow(recipes);
        Host.settle(500);
        details.getWindow().getDecorView().findViewById(R.id.menu_share).performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        Activity toList = Host.start((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]);
        ListView rows = toList.findViewById(R.id.list);
        assertTrue(Host.runUntil(() -> rows.getCount() == 5, 5000));
        assertEquals("3-4 pcs Apples", texts(rows).get(4));
        // "Add all" checks all five rows and asks for confirmation in a dialog. The negative
        // button undoes the checks and disables "add selected". A second "add all" followed by the
        // positive button finishes the screen and stores five INGREDIENT items.
        toList.findViewById(R.id.button_add_all).performClick();
        idle(100);
        assertEquals(5, rows.getCheckedItemCount());
        button(toList, R.id.button_negative).performClick();
        assertEquals(0, rows.getCheckedItemCount());
        assertFalse(toList.findViewById(R.id.button_add_selected).isEnabled());
        toList.findViewById(R.id.button_add_all).performClick();
        idle(100);
        button(toList, R.id.button_positive).performClick();
        assertTrue(toList.isFinishing());
        assertTrue(Host.runUntil(() -> count("select count(*) from SHOPPING_LIST_ITEM where TYPE = 'INGREDIENT'") == 5, 5000));
    }

    @Test
    public void inspirationWithTheBackEndDownOffersToTryAgain() throws Exception {
        // waitForRecipes is used here instead of openRecipes, so the server can be stopped after
        // the sync and before the recipes screen loads its gallery.
        waitForRecipes(Host.launch(), 4);
        StandInServer.stop();
        mFront.findViewById(R.id.btn_recipes).performClick();
        RecipesActivity recipes = Host.follow(mFront);
        tab(recipes, 0);
        View failure = recipes.findViewById(R.id.inspiration_failure_container);
        assertTrue(Host.runUntil(() -> failure.getVisibility() == View.VISIBLE, 10000));
        tap(recipes.findViewById(R.id.recipes_gallery));
        // While the failure view shows, a tap on the gallery must start nothing.
        assertNull(shadowOf(recipes).getNextStartedActivity());
        StandInServer.start(Host.port());
        recipes.findViewById(R.id.button_try_again).performClick();
        ViewPager gallery = (ViewPager) recipes.findViewById(R.id.recipes_gallery);
        // The adapter can still be null until the retried load ends, hence the null check.
        assertTrue(Host.runUntil(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 3, 10000));
        assertEquals(View.GONE, failure.getVisibility());
    }

    @Test
    public void theNextSyncFetchesAChangedRecipeAndDeletesAGoneOneWithItsParts() throws Exception {
        waitForRecipes(Host.launch(), 4);
        JsonArray data = recipesData();
        // Recipe 1 is renamed and recipe 2 removed, so the server now lists three recipes.
        data.get(1).getAsJsonObject().addProperty("Navn", "Baked salmon with dill");
        data.remove(2);
        StandInServer.setRecipes(data.toString());
        // A day later the app starts again.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putLong("last_recipe_sync_date", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        waitForRecipes(Host.launch(), 3);
        // Each count sums the rows of the three remaining recipes: ingredients 4 + 3 + 5, three
        // images each, and sub-category links 2 + 2 + 3. Rows left over from the removed recipe
        // would raise these counts.
        assertEquals(1, count("select count(*) from RECIPE where NAME = 'Baked salmon with dill'"));
        assertEquals(4 + 3 + 5, count("select count(*) from RECIPE_INGREDIENT"));
        assertEquals(5, count("select count(*) from SUB_RECIPE"));
        assertEquals(3 * 3, count("select count(*) from RECIPE_IMAGE"));
        assertEquals(3, count("select count(*) from RECIPE_ENERGY_DISTRIBUTION"));
        assertEquals(2 + 2 + 3, count("select count(*) from RECIPE_TO_RECIPE_SUB_CATEGORY"));
        mFront.findViewById(R.id.btn_recipes).performClick();
        RecipesActivity recipes = Host.follow(mFront);
        assertTrue(Host.runUntil(() -> texts(recipes.findViewById(R.id.tab_content)).equals(Arrays.asList(
                "3 recipes found", "Apple cake", "Baked salmon with dill", "Roast chicken with root vegetables")), 5000));
    }

    /** Launches the app, waits for the start's recipe sync and taps the front page's recipes button. */
    private RecipesActivity openRecipes(int synced) {
        // After the click, the main looper and Host.settle get time to run before the test reads
        // the new screen's views.
        waitForRecipes(Host.launch(), synced);
        mFront.findViewById(R.id.btn_recipes).performClick();
        RecipesActivity recipes = Host.follow(mFront);
        idle(1000);
        Host.settle(500);
        return recipes;
    }

    private void waitForRecipes(Activity front, int synced) {
        mFront = front;
        // Both the RECIPE count and the app's own syncing flag must agree, because the count can
        // already match while the sync is still running.
        assertTrue(Host.runUntil(() -> count("select count(*) from RECIPE") == synced
                && !Host.app().areRecipesSynchronizing(), 20000));
    }

    private JsonArray recipesData() {
        // The file is parsed anew on each call, so tests can change the array freely before
        // sending it with setRecipes.
        return JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/standin/recipes.json"),
                StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private static void tab(RecipesActivity recipes, int index) {
        ActionBar bar = recipes.getSupportActionBar();
        bar.selectTab(bar.getTabAt(index));
        idle(1000);
        Host.settle(500);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock on by the given time and runs the tasks that fall
        // due in it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger's tap: down, up, and the wait that tells it from a double tap. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The finger lifts 50 ms after touching down at (50, 50). The 500 ms idle that follows
        // outlasts the double-tap wait, so the tap counts as a single one.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        idle(500);
    }

    private static void pick(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        // The position is used as the child index and as the id, so the rows must start at the top
        // of the list with none scrolled off.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static void pickSubCategory(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // Every row, category or sub-category, holds a RecipeSubCategory. The row is scrolled
            // into view first, and its child index is its position minus the first visible
            // position. If no row has the name, an AssertionError is thrown.
            if (((RecipeSubCategory) list.getItemAtPosition(i)).getName().equals(name)) {
                list.setSelection(i);
                idle(100);
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                Host.settle(200);
                return;
            }
        }
        throw new AssertionError("No row " + name);
    }

    private static View button(Activity activity, int id) {
        // The confirmation dialog is found by its fragment tag, and its buttons are looked up in
        // the fragment's view.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("confirmation_dialog")
                .getView().findViewById(id);
    }

    private static int count(String sql) {
        // Reads the first column of the first row, so the query must return at least one row. The
        // cursor closes when the try ends.
        try (Cursor c = Host.app().getDatabaseHelper().getReadableDatabase().rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The texts that the visible text views under the view show, in layout order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            // Empty texts are left out, and parents come before their children, so the lists that
            // tests compare whole with equals keep a fixed order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
