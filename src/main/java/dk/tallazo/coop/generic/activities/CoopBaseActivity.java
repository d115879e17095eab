package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.FontManager;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * This base activity always show up button.
 * 
 */
public abstract class CoopBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Show the Up button in the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setCustomView(R.layout.view_coop_logo);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Initialise views that are common for most layouts.
     */
    protected void initCommonViews() {
        TextView text = (TextView) findViewById(R.id.text_view_title);
        if (text != null) {
            text.setTypeface(FontManager.COOP.getTypeface());
        }
        text = (TextView) findViewById(R.id.text_view);
        if (text != null) {
            text.setTypeface(FontManager.COOP.getTypeface());
        }

    }
}
