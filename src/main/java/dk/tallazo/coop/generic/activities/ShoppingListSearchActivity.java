/*
 * Hosts the shopping-list search layout with up navigation and closes the activity directly on the
 * back key.
 */
package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

public class ShoppingListSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopping_list_search);

        // Tracking
        AnalyticLogUtils.getInstance().trackScreen(this.getClass().getSimpleName());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Catches every event with the back key code, both down and up, before views or default
        // handling see it, and finishes the activity.
        if(KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            finish();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

}
