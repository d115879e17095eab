/*
 * Hosts OpenStoreFragment in this screen's open-stores container. After inflating its layout, it
 * looks up an OpenStoreFragment in its fragment manager, using the class name as the tag. If none
 * is found it creates a new one, then calls Util.replaceContainerWithFragment with the same tag so
 * a later lookup can find it.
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

public class BaseOpenStoresFragment extends SherlockFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The class name serves both as the tag for the lookup and as the name passed to
        // Fragment.instantiate.
        String fragmentClassName = OpenStoreFragment.class.getName();

        OpenStoreFragment fragment = (OpenStoreFragment) getFragmentManager().findFragmentByTag(
                fragmentClassName);

        if (fragment == null) {
            fragment = (OpenStoreFragment) Fragment.instantiate(getActivity(),
                    fragmentClassName, null);
        }

        // Runs in onActivityCreated, after onCreateView has created the tab content container.
        Util.replaceContainerWithFragment(getFragmentManager(), fragment,
                R.id.tab_content_open_stores, fragmentClassName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_open_stores, container,
                false);
    }

}
