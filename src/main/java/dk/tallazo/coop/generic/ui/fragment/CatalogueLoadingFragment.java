/*
 * Shows a loading layout with a title passed in through newInstance. The title is kept in the
 * arguments bundle, so it is still there if the system recreates the fragment.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FontManager;

/**
 * Spinner with a title, shown over the catalogue while it loads. Uses the loading dialog's layout.
 */
public class CatalogueLoadingFragment extends Fragment {

    private static final String EXTRA_TITLE = "title";

    /**
     * Create the fragment through this factory. onActivityCreated reads the title from the
     * arguments, and a fragment built without them fails there on the null bundle.
     */
    public static CatalogueLoadingFragment newInstance(String title) {
        CatalogueLoadingFragment fragment = new CatalogueLoadingFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView title = (TextView) getView().findViewById(R.id.message);
        title.setTypeface(FontManager.MAIN.getTypeface());
        // A null title from the bundle just leaves the text view empty.
        title.setText(getArguments().getString(EXTRA_TITLE));
    }
}
