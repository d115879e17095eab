package dk.tallazo.coop.generic.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.ui.fragment.FavoriteListFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Shows the favorite list, with up navigation enabled in the action bar.
 */
public class FavoriteListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A fragment restored under its tag is reused, so recreation does not add a second copy.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(FavoriteListFragment.FRAGMENT_TAG) == null) {
            Util.replaceContainerWithFragment(fm, new FavoriteListFragment(), android.R.id.content,
                    FavoriteListFragment.FRAGMENT_TAG);
        }
    }
}
