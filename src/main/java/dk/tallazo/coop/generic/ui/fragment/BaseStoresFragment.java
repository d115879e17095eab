/*
 * Hosts the stores tab. It inflates a layout that holds a container, and once the activity exists
 * it puts a single StoresFragment into R.id.tab_content_stores, tagged with that class's name.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.Util;

/**
 * Tab host that places one StoresFragment into its container.
 */
public class BaseStoresFragment extends SherlockFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The class name is used both to instantiate the fragment and as its tag, so the lookup
        // below and the replace call must use this same string.
        String fragmentClassName = StoresFragment.class.getName();

        // Reuses an instance already registered under the class-name tag, so recreation does not
        // create a second one.
        StoresFragment fragment = (StoresFragment) getFragmentManager().findFragmentByTag(
                fragmentClassName);

        if (fragment == null) {
            fragment = (StoresFragment) Fragment.instantiate(getActivity(),
                    fragmentClassName, null);
        }

        // This runs on every onActivityCreated, with either the instance found by tag or the new
        // one, under the same tag.
        Util.replaceContainerWithFragment(getFragmentManager(), fragment,
                R.id.tab_content_stores, fragmentClassName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stores, container,
                false);
    }

}
