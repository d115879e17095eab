package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.ui.fragment.ShoppingListEditFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Screen for editing the shopping list, with up navigation enabled in the action bar.
 */
public class ShoppingListEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fragment restored under its tag is reused, so recreation does not add a second copy.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(ShoppingListEditFragment.FRAGMENT_TAG) == null) {
            Util.replaceContainerWithFragment(fm, new ShoppingListEditFragment(), android.R.id.content,
                    ShoppingListEditFragment.FRAGMENT_TAG);
        }
    }
}
