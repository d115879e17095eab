/*
 * Shows the recipe screens as action-bar tabs backed by a ViewPager, with TabsAdapter linking each
 * tab to a fragment class. Four tabs are added in a fixed order, and the second one (search) is
 * selected at start instead of the first.
 */
package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.TabsAdapter;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.ui.fragment.BaseRecipeFavouriteFragment;
import dk.tallazo.coop.generic.ui.fragment.BaseRecipeSearchFragment;
import dk.tallazo.coop.generic.ui.fragment.RecipeCategoriesFragment;
import dk.tallazo.coop.generic.ui.fragment.RecipeInspirationFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

public class RecipesActivity extends BaseActivity {

    private TabsAdapter mTabsAdapter;
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipes);

        // Tracking
        AnalyticLogUtils.getInstance().trackScreen(this.getClass().getSimpleName());

        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setCustomView(R.layout.view_logo);
        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Created after the action bar is switched to tab navigation, because the adapter adds its
        // tabs to that action bar.
        mTabsAdapter = new TabsAdapter(mActionBar, mViewPager, this);
        mTabsAdapter.addTab(getString(R.string.tab_recipes_inspiration), RecipeInspirationFragment.class);
        ActionBar.Tab defaltTab = mTabsAdapter.addTab(getString(R.string.tab_recipes_search), BaseRecipeSearchFragment.class);
        mTabsAdapter.addTab(getString(R.string.tab_recipes_categories), RecipeCategoriesFragment.class);
        mTabsAdapter.addTab(getString(R.string.tab_recipes_favorite), BaseRecipeFavouriteFragment.class);

        // Opens on the search tab rather than the first tab added (inspiration).
        mActionBar.selectTab(defaltTab);
    }
}
