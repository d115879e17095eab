/*
 * Lists stores in two action bar tabs, all stores and open stores, which TabsAdapter pages through
 * a ViewPager. A search fragment declared in the layout adds a map menu item and reports query
 * events back here. Submitting a non-empty query opens StoreSearchResultActivity with the query
 * and the selected tab's tag as the loader id.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.actionbarsherlock.app.ActionBar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.adapters.TabsAdapter;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.ui.fragment.BaseOpenStoresFragment;
import dk.tallazo.coop.generic.ui.fragment.BaseStoresFragment;
import dk.tallazo.coop.generic.ui.fragment.SearchFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

public class StoresActivity extends BaseActivity implements SearchFragment.OnTextChangeListener {
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findViewById and the fragment lookup in initSearchItem, since both read
        // from this layout.
        setContentView(R.layout.activity_stores);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setCustomView(R.layout.view_logo);
        mActionBar.setDisplayShowCustomEnabled(true);
        // Tab navigation mode is needed for the tabs added below to be shown.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final TabsAdapter tabsAdapter = new TabsAdapter(mActionBar, viewPager, this);

        // Tab tags double as the store loader id passed to the search result screen
        tabsAdapter.addTab(getString(R.string.tab_all_shops), BaseStoresFragment.class)
                .setTag(10);
        tabsAdapter.addTab(getString(R.string.tab_opened_shops), BaseOpenStoresFragment.class)
                .setTag(20);

        initSearchItem();
    }

    private void initSearchItem() {
        // The search fragment comes from the layout, so it is looked up by id instead of being
        // added here.
        SearchFragment mSearchFragment = (SearchFragment) getSupportFragmentManager()
                .findFragmentById(R.id.search_fragment);
        mSearchFragment.setOnTextChangeListener(this);

        SearchFragment.MenuItemInfo menuItem = new SearchFragment.MenuItemInfo(R.id.menu_store_map_item,
                getString(R.string.menu_store_map), R.drawable.ic_actionbar_map, 2, 0);

        mSearchFragment.addMenuItem(menuItem);
        // Lets the fragment contribute its menu items, including the map item added just above.
        mSearchFragment.setHasOptionsMenu(true);
    }

    @Override
    public boolean onTextChanged(String newText) {
        // Typing does nothing here; only a submitted query starts a search.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A null or empty query starts nothing.
        if (!TextUtils.isEmpty(query)) {
            Intent i = new Intent(this, StoreSearchResultActivity.class);
            // The tag set in onCreate is an Integer. It is turned into a string and parsed back,
            // giving 10 on the all-stores tab and 20 on the open-stores tab.
            i.putExtra(StoreSearchResultActivity.EXTRA_FIND_STORE_LOADER_ID, Integer.valueOf(mActionBar
                    .getSelectedTab().getTag().toString()));
            i.putExtra(StoreSearchResultActivity.EXTRA_STORE_SEARCH_STRING, query);

            startActivity(i);
        }

        // Returns true even when the query was empty and no screen was started.
        return true;
    }
}
