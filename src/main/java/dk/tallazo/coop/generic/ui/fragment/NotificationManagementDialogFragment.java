/*
 * Lets the user turn general push notifications on or off with a switch whose state is written
 * only when the OK button is pressed. onActivityCreated loads the stored setting into the switch.
 * When the device lacks GCM support, it disables the switch and its label. onClick sends OK
 * through applyChanges before dismissing, while the negative button and the back key close the
 * dialog without writing anything.
 */
package dk.tallazo.coop.generic.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.gcm.NotificationUtil;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Gives user control over push notification subscription
 * For general purpose push notification of the application
 */
public class NotificationManagementDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Application context taken in onActivityCreated, so keeping it in a retained fragment does
     * not keep the activity.
     */
    private Context mContext;
    /**
     * Cleared in onDestroyView; applyChanges reads it, so it may run only from a button click
     * while the view exists.
     */
    private Switch mGeneralNotifSwitch;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside does not close the dialog; the key listener below still closes it on
        // Back by calling cancel directly.
        setCancelable(false);
        // The retained instance survives configuration changes, and onActivityCreated reassigns
        // the view fields against each new view.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Coop_AlertDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_management_dialog, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View fragmentView = getView();
        mContext = fragmentView.getContext().getApplicationContext();

        final TextView title = (TextView) fragmentView.findViewById(R.id.title);
        mGeneralNotifSwitch = (Switch) fragmentView.findViewById(R.id.general_offers_switch);
        final TextView generalSwitchLabel = (TextView) fragmentView.findViewById(R.id.general_switch_label);
        final Button btnOk = (Button) fragmentView.findViewById(R.id.button_positive);
        final Button btnCancel = (Button) fragmentView.findViewById(R.id.button_negative);

        mGeneralNotifSwitch.setChecked(NotificationUtil.isEnabledForGeneral(mContext));

        // When GCM is unsupported, the switch still shows the stored value but cannot be changed,
        // so OK writes that same value back.
        final boolean isGcmSupported = NotificationUtil.isGCMSupported(mContext);
        mGeneralNotifSwitch.setEnabled(isGcmSupported);
        generalSwitchLabel.setEnabled(isGcmSupported);

        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        title.setTypeface(FontManager.MAIN_BOLD.getTypeface());
        generalSwitchLabel.setTypeface(FontManager.MAIN.getTypeface());
        btnOk.setTypeface(FontManager.MAIN.getTypeface());
        btnCancel.setTypeface(FontManager.MAIN.getTypeface());
    }

    @Override
    public void onDestroyView() {
        mGeneralNotifSwitch = null;
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Back cancels without calling applyChanges, just like the negative
                        // button.
                        dialog.cancel();
                        return true;
                    case KeyEvent.KEYCODE_SEARCH:
                        return true; // swallow the search key
                }
                return false; // pass on to be processed as normal
            }
        });
        return dialog;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.button_positive) {
            applyChanges();
            dismiss();
        } else if (viewId == R.id.button_negative) {
            dismiss();
        }
    }

    private void applyChanges() {
        // Writes the switch state as it stands when OK is pressed, whether or not it differs from
        // the stored value.
        if (mGeneralNotifSwitch.isChecked()) {
            NotificationUtil.enableGeneralNotifications(mContext);
        } else {
            NotificationUtil.disableGeneralNotifications(mContext);
        }
    }
}
