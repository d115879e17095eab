package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.core.AnalyticLogUtils;
import dk.tallazo.coop.generic.core.Util;
import dk.tallazo.coop.generic.ui.fragment.RecipeListFragment;
import dk.tallazo.coop.generic.ui.generic.BaseActivity;

/**
 * Displays a list of recipes which belong to the sub-category passed to this activity.
 * <p>
 * <b>Mandatory extra</b> for this activity is the id of selected sub-category passed to this activity order to
 * show related recipes.
 */
public class RecipeListActivity extends BaseActivity {

    /**
     * Used when the intent has no "sub_category_id" extra.
     */
    private static final int DEFAULT_SUB_CATEGORY_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_list);
        AnalyticLogUtils.getInstance().trackScreen(getClass().getSimpleName());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A new fragment is built on every onCreate, including after recreation, with no tag
        // lookup first.
        RecipeListFragment f = new RecipeListFragment();
        Intent i = getIntent();
        f.setCategoryId(i.getLongExtra("sub_category_id",
                DEFAULT_SUB_CATEGORY_ID));
        Util.replaceContainerWithFragment(getSupportFragmentManager(), f, R.id.content, null);
    }
}
