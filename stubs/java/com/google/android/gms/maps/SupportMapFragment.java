/* Stand-in for the maps library (com.google.android.gms.maps), a host service: keeps what is set, draws nothing. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment whose view is an empty area standing for the map.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(getActivity());
        mMap = new GoogleMap(view);
        return view;
    }

    /** The map, once the view has been made; null before. */
    public GoogleMap getMap() {
        return mMap;
    }
}
