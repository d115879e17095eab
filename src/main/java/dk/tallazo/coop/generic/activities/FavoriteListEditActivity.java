/*
 * Shows the favourite-list editing layout, records the screen for analytics, and turns on the
 * action bar's up navigation.
 */
package dk.tallazo.coop.generic.activities;

import android.os.Bundle;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

public class FavoriteListEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_list_edit);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
