/*
 * Hosts a RecipeSearchFragment in the tab_content container and offers a filter-by-category action
 * bar item. The inner fragment is created once under a fixed tag and reattached on later activity
 * creations. It is also registered for text changes, and it is detached again when this fragment
 * detaches while it is resumed.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import dk.tallazo.coop.generic.R;

/**
 * Fragment that contains the {@link RecipeSearchFragment}.
 */
public class BaseRecipeSearchFragment extends SearchFragment {

    private static final String FRAGMENT_TAG = RecipeSearchFragment.class.getName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The filter item goes to addMenuItem with SHOW_AS_ACTION_ALWAYS each time the activity is
        // created, before the inner fragment is set up.
        addMenuItem(new MenuItemInfo(R.id.menu_filter_item,
                getString(R.string.menu_filter_by_category), R.drawable.ic_actionbar_filter,
                MenuItem.SHOW_AS_ACTION_ALWAYS, 0));

        RecipeSearchFragment fragment =
                (RecipeSearchFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // A fragment already held under the tag is reused and only reattached, so recreation does
        // not add a second copy to the container.
        if (fragment == null) {
            fragment = (RecipeSearchFragment)
                    Fragment.instantiate(getActivity(), FRAGMENT_TAG, null);

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.tab_content, fragment, FRAGMENT_TAG)
                    .commit();
        } else {
            getFragmentManager()
                    .beginTransaction()
                    .attach(fragment)
                    .commit();
        }
        setOnTextChangeListener(fragment);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_recipe_search, container, false);
    }

    @Override
    public void onDetach() {
        final RecipeSearchFragment fragment =
                (RecipeSearchFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Only a resumed child is detached. The detach is committed as its own transaction, like
        // the add and attach above.
        if (fragment != null && fragment.isResumed()) {
            getFragmentManager()
                    .beginTransaction()
                    .detach(fragment)
                    .commit();
        }
        super.onDetach();
    }
}
