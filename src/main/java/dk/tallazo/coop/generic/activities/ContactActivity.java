package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.view.View;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Contact screen. Its e-mail button opens a mail app addressed to the service address.
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Wired with android:onClick in the layout.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_send_email) {
            Util.sendEmailViaChooser(this);
        }
    }
}
