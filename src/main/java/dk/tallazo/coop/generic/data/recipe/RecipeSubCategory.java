/*
 * A sub category under a RecipeCategory. Gson fills only externalId and name from JSON, and
 * ORMLite stores it in RECIPE_SUB_CATEGORY. Because category is not exposed, code must set it
 * after parsing. Recipes reach sub categories through the RecipeToRecipeSubCategory join rows.
 */
package dk.tallazo.coop.generic.data.recipe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.ExternalIdentifiable;
import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.RecipeSubCategoryDao;

@DatabaseTable(tableName = RecipeSubCategory.TABLE_NAME, daoClass = RecipeSubCategoryDao.class)
public class RecipeSubCategory extends GenericEntity implements ExternalIdentifiable {

	/*
	 * Constants
	 */
	public static final String TABLE_NAME = "RECIPE_SUB_CATEGORY";

	/**
	 * externalId has a unique index, so each external id can occur only once in this table, unlike
	 * the per-sub-recipe combination used for ingredients.
	 */
	public static final String KEY_EXTERNAL_ID = "Id";
	public static final String KEY_NAME = "Navn";

	public static final String COLUMN_NAME = "NAME";
	public static final String FK_COLUMN_CATEGORY = "CATEGORY_ID";

	/*
	 * Variables
	 */

	@Expose
	@SerializedName(KEY_EXTERNAL_ID)
	@DatabaseField(columnName = "EXTERNAL_ID", uniqueIndex = true)
	private long externalId;

	@Expose
	@SerializedName(KEY_NAME)
	@DatabaseField(columnName = COLUMN_NAME)
	private String name;

	/**
	 * Stored as the category id in CATEGORY_ID. foreignAutoRefresh loads the full RecipeCategory
	 * whenever a sub category is queried.
	 */
	@DatabaseField(columnName = FK_COLUMN_CATEGORY, foreign = true, foreignAutoRefresh = true)
	private RecipeCategory category;

	/*
	 * Getters and setters
	 */
	@Override
	public long getExternalId() {
		return externalId;
	}

	@Override
	public void setExternalId(long externalId) {
		this.externalId = externalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RecipeCategory getCategory() {
		return category;
	}

	public void setCategory(RecipeCategory category) {
		this.category = category;
	}
}
