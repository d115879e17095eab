package dk.tallazo.coop.generic.ui.fragment;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs. A cancel listener set here hears the dialog's cancel.
 */
public class BaseDialogFragment extends DialogFragment {

    private DialogInterface.OnCancelListener mOnCancelListener;

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }
}
