/*
 * Hosts a RecipeFavoritesFragment in the tab_content_favourite container. It creates that fragment
 * once under a fixed tag and reattaches it whenever this fragment's activity is created again. The
 * same fragment is registered for text changes, and it is detached again when this fragment
 * detaches while it is resumed.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.tallazo.coop.generic.R;

/**
 * Fragment that contains the {@link RecipeFavoritesFragment}.
 */
public class BaseRecipeFavouriteFragment extends SearchFragment {

    /**
     * The class name serves both as the tag and as the class name passed to Fragment.instantiate,
     * so lookup and creation always refer to the same fragment.
     */
    private static final String FRAGMENT_TAG = RecipeFavoritesFragment.class.getName();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecipeFavoritesFragment fragment =
                (RecipeFavoritesFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // A fragment already held under the tag is reused and only reattached, so recreation does
        // not stack a second copy into the container.
        if (fragment == null) {
            fragment = (RecipeFavoritesFragment)
                    Fragment.instantiate(getActivity(), FRAGMENT_TAG, null);

            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.tab_content_favourite, fragment, FRAGMENT_TAG)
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
        return inflater.inflate(R.layout.fragment_base_recipe_favourite, container, false);
    }

    @Override
    public void onDetach() {
        final RecipeFavoritesFragment fragment =
                (RecipeFavoritesFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null && fragment.isResumed()) {
            getFragmentManager()
                    .beginTransaction()
                    .detach(fragment)
                    .commit();
        }
        super.onDetach();
    }
}
