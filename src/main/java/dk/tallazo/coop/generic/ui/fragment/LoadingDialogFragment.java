package dk.tallazo.coop.generic.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;

/**
 * Overlay Loading dialog
 * shows progress dialog with an optional message
 * If the message argument is null or empty, no text is set.
 *
 * @see LoadingDialogFragment#newInstance()
 * @see LoadingDialogFragment#newInstance(String)
 */
public class LoadingDialogFragment extends BaseDialogFragment {

    public static final String EXTRA_LOADING_TEXT = "loading_text";

    public static LoadingDialogFragment newInstance() {
        // A null text means no message is set, and the layout's own message text stays.
        return newInstance(null);
    }

    /**
     * Constructs a new instance of this dialog
     *
     * @param loading_text optional text to show below the progress bar
     * @return newly constructed instance of this dialog
     */
    public static LoadingDialogFragment newInstance(final String loading_text) {
        final LoadingDialogFragment overlay = new LoadingDialogFragment();
        final Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so the text survives when the framework
        // recreates the fragment.
        args.putString(EXTRA_LOADING_TEXT, loading_text);
        overlay.setArguments(args);
        return overlay;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the same instance and its arguments outlive
        // the activity.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, R.style.Theme_Coop_Overlay);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String loading_text = null;

        final Bundle args = getArguments();
        if (args != null) {
            loading_text = args.getString(EXTRA_LOADING_TEXT);
        }

        // Null and empty text both leave the message view as the layout defines it.
        if (!TextUtils.isEmpty(loading_text)) {
            final TextView message_text = (TextView) getView().findViewById(R.id.message);
            message_text.setText(loading_text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
