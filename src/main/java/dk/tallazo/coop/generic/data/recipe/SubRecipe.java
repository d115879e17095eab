/*
 * A named section of a Recipe with its own text and ingredient list. Gson fills externalId, name,
 * text and ingredients from JSON, and ORMLite stores the row in SUB_RECIPE. The recipe link is not
 * exposed, so code must set it. Ingredients are found in the database through each
 * RecipeIngredient's subRecipe field, not through this object.
 */
package dk.tallazo.coop.generic.data.recipe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.ExternalIdentifiable;
import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.SubRecipeDao;

import java.util.Collection;

@DatabaseTable(tableName = SubRecipe.TABLE_NAME, daoClass = SubRecipeDao.class)
public class SubRecipe extends GenericEntity implements ExternalIdentifiable {

	/*
	 * Constants
	 */
	public static final String TABLE_NAME = "SUB_RECIPE";

	public static final String KEY_EXTERNAL_ID = "Id";
	public static final String KEY_NAME = "Navn";
	public static final String KEY_TEXT = "Tekst";
	public static final String KEY_INGREDIENTS = "Ingredienser";

	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_TEXT = "TEXT";
	public static final String FK_COLUMN_RECIPE_ID = "RECIPE_ID";
	public static final String FK_COLUMN_INGREDIENT_ID = "INGREDIENT_ID";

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
	 * LONG_STRING gives a large text column instead of the default string width, so long
	 * instruction text is not cut off.
	 */
	@Expose
	@SerializedName(KEY_TEXT)
	@DatabaseField(columnName = COLUMN_TEXT, dataType = DataType.LONG_STRING)
	private String text;

	/**
	 * Eager loading reads every RecipeIngredient whose SUB_RECIPE_ID points at this row each time
	 * a SubRecipe is loaded. An ingredient whose subRecipe was never set is not included.
	 */
	@Expose
	@SerializedName(KEY_INGREDIENTS)
	@ForeignCollectionField(columnName = FK_COLUMN_INGREDIENT_ID, eager = true)
	private Collection<RecipeIngredient> ingredients;

	/**
	 * This field has no foreignAutoRefresh, so after a query the Recipe here carries only its id
	 * until it is refreshed through its DAO.
	 */
	@DatabaseField(columnName = FK_COLUMN_RECIPE_ID, foreign = true)
	private Recipe recipe;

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

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Collection<RecipeIngredient> getIngredients() {
		return ingredients;
	}

	public void setIngredients(Collection<RecipeIngredient> ingredients) {
		this.ingredients = ingredients;
	}

	public Recipe getRecipe() {
		return recipe;
	}

	public void setRecipe(Recipe recipe) {
		this.recipe = recipe;
	}
}
