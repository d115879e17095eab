/*
 * Shows a connection failure panel with a title and description taken from the arguments that
 * newInstance sets. They are applied with the main font once the view exists.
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
 * Failure panel with a title, a description and a try-again button. The button reaches the host
 * activity's onClick through android:onClick in the layout.
 */
public class ConnectionFailureFragment extends Fragment {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_DESCRIPTION = "description";

    /**
     * Both strings go into the arguments bundle, so the system can restore them when it recreates
     * the fragment. A fragment created another way has null arguments, and onActivityCreated then
     * fails.
     */
    public static ConnectionFailureFragment newInstance(String title, String description) {
        ConnectionFailureFragment fragment = new ConnectionFailureFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coop_connection_failure, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        Bundle args = getArguments();
        TextView header = (TextView) view.findViewById(R.id.connection_failure_header);
        TextView desc = (TextView) view.findViewById(R.id.connection_failure_desc);
        header.setTypeface(FontManager.MAIN.getTypeface());
        desc.setTypeface(FontManager.MAIN.getTypeface());
        // A null title or description from the bundle leaves its text view empty rather than
        // failing.
        header.setText(args.getString(EXTRA_TITLE));
        desc.setText(args.getString(EXTRA_DESCRIPTION));
    }
}
