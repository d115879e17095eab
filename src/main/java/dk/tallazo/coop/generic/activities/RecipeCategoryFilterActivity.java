/*
 * Hosts RecipeCategoryFilterFragment full screen in android.R.id.content. The fragment is built
 * from the intent's category-id bundle and recipe-name filter extras. When the activity is
 * recreated, the fragment already restored under the tag is found and no new one is added.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;

import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.ui.fragment.RecipeCategoryFilterFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Shows a list of recipe categories in full screen to let the user select recipe filter by category.
 */
public class RecipeCategoryFilterActivity extends BaseActivity {

    private static final String RECIPE_CATEGORY_FILTER_FRAGMENT_TAG = "recipe_category_filter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Intent intent = getIntent();

        RecipeCategoryFilterFragment f =
                (RecipeCategoryFilterFragment) getSupportFragmentManager().findFragmentByTag(
                        RECIPE_CATEGORY_FILTER_FRAGMENT_TAG);

        // The fragment is only built when none exists under the tag, so recreation does not stack
        // a second copy over the restored one.
        if (f == null) {
            f = RecipeCategoryFilterFragment.newInstance(
                    intent.getBundleExtra("category_ids_filter"),
                    intent.getStringExtra("recipe_name_filter"));

            Util.replaceContainerWithFragment(getSupportFragmentManager(), f, android.R.id.content,
                    RECIPE_CATEGORY_FILTER_FRAGMENT_TAG);
        }
    }
}
