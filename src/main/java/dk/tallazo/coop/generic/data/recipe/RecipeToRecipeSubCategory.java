/*
 * Join row that links one Recipe to one RecipeSubCategory in RECIPE_TO_RECIPE_SUB_CATEGORY, giving
 * a many-to-many relation. It has no Gson mapping, so rows are built in code. The two foreign
 * columns form a unique combination, so a given recipe and sub category pair can be stored only
 * once.
 */
package dk.tallazo.coop.generic.data.recipe;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.RecipeToRecipeSubCategoryDao;

@DatabaseTable(tableName = RecipeToRecipeSubCategory.TABLE_NAME, daoClass = RecipeToRecipeSubCategoryDao.class)
public class RecipeToRecipeSubCategory extends GenericEntity {

	/*
	 * Constants
	 */
	public static final String TABLE_NAME = "RECIPE_TO_RECIPE_SUB_CATEGORY";

	public static final String FK_COLUMN_RECIPE_ID = "RECIPE_ID";
	public static final String FK_COLUMN_SUB_CATEGORY_ID = "SUB_CATEGORY_ID";

	/*
	 * Variables
	 */
	@DatabaseField(columnName = FK_COLUMN_RECIPE_ID, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	private Recipe recipe;

	/**
	 * With foreignAutoRefresh on both fields, reading a row also queries its recipe and sub
	 * category, and the sub category in turn loads its category.
	 */
	@DatabaseField(columnName = FK_COLUMN_SUB_CATEGORY_ID, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	private RecipeSubCategory subCategory;

	/*
	 * Constructors - Initialization
	 */
	public RecipeToRecipeSubCategory() {
		// Constructor needed
	}

	/**
	 * Lets code create a link in one step, while ORMLite builds rows from the no-argument
	 * constructor.
	 */
	public RecipeToRecipeSubCategory(Recipe recipe, RecipeSubCategory recipeSubCategory) {
		super();
		this.recipe = recipe;
		this.subCategory = recipeSubCategory;
	}

	/*
	 * Getters and setters
	 */
	public Recipe getRecipe() {
		return recipe;
	}

	public void setRecipe(Recipe recipe) {
		this.recipe = recipe;
	}

	public RecipeSubCategory getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(RecipeSubCategory recipeSubCategory) {
		this.subCategory = recipeSubCategory;
	}
}
