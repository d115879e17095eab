/*
 * Recipe list for a chosen category whose header formats the recipe count into the sub-category
 * header string.
 */
package dk.tallazo.coop.generic.ui.fragment;

import dk.tallazo.coop.generic.R;

/**
 * Displays list of recipes for chosen category.
 *
 */
public class RecipeListFragment extends BaseRecipeListFragment {

    @Override
    protected String getHeaderText(long[] recipes) {
        return String.format(getResources().getString(R.string.recipe_sub_category_list_header), recipes.length);
    }
}
