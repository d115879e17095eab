package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.ui.fragment.ShoppingListFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Shows the shopping list, with up navigation enabled in the action bar.
 */
public class ShoppingListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fragment restored under its tag is reused, so recreation does not add a second copy.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(ShoppingListFragment.FRAGMENT_TAG) == null) {
            Util.replaceContainerWithFragment(fm, new ShoppingListFragment(), android.R.id.content,
                    ShoppingListFragment.FRAGMENT_TAG);
        }
    }
}
