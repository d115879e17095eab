/*
 * Holds one ingredient line of a sub recipe, filled by Gson from JSON (only the @Expose fields,
 * named by the KEY_ constants) and stored by ORMLite in RECIPE_INGREDIENT. The subRecipe link is
 * not exposed, so code must set it after parsing; together with externalId it forms a unique
 * combination. The same external id may therefore repeat across sub recipes but only once within
 * one. toString goes through toHumanReadableString, so any place that shows the object as text
 * gets "quantity unit name".
 */
package dk.tallazo.coop.generic.data.recipe;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.ExternalIdentifiable;
import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.RecipeIngredientDao;

import java.text.NumberFormat;

@DatabaseTable(tableName = RecipeIngredient.TABLE_NAME, daoClass = RecipeIngredientDao.class)
public class RecipeIngredient extends GenericEntity implements ExternalIdentifiable {

	public static final String TABLE_NAME = "RECIPE_INGREDIENT";

	/**
	 * KEY_ constants are JSON member names and COLUMN_ constants are table columns, so renaming
	 * either changes the parsed format or the schema.
	 */
	public static final String KEY_EXTERNAL_ID = "Id";
	public static final String KEY_NAME = "Navn";
	public static final String KEY_UNIT = "Enhed";
	public static final String KEY_PREPARATION = "Forberedelse";
	public static final String KEY_START_QUANTITY = "MaengdeFra";
	public static final String KEY_END_QUANTITY = "MaengdeTil";

	public static final String COLUMN_NAME = "NAME";
	public static final String COLUMN_UNIT = "UNIT";
	public static final String COLUMN_PREPARATION = "PREPARATION";
	public static final String COLUMN_START_QUANTITY = "START_QUANTITY";
	public static final String COLUMN_END_QUANTITY = "END_QUANTITY";
	public static final String FK_COLUMN_SUB_RECIPE = "SUB_RECIPE_ID";

	/*
	 * Variables
	 */

	@Expose
	@SerializedName(KEY_EXTERNAL_ID)
	@DatabaseField(columnName = "EXTERNAL_ID", uniqueCombo = true)
	private long externalId;

	@Expose
	@SerializedName(KEY_NAME)
	@DatabaseField(columnName = COLUMN_NAME)
	private String name;

	@Expose
	@SerializedName(KEY_UNIT)
	@DatabaseField(columnName = COLUMN_UNIT)
	private String unit;

	@Expose
	@SerializedName(KEY_PREPARATION)
	@DatabaseField(columnName = COLUMN_PREPARATION)
	private String preparation;

	/**
	 * Start and end are primitive doubles, so a missing JSON value stays 0, and
	 * toHumanReadableString treats 0 as "no quantity".
	 */
	@Expose
	@SerializedName(KEY_START_QUANTITY)
	@DatabaseField(columnName = COLUMN_START_QUANTITY)
	private double startQuantity;

	@Expose
	@SerializedName(KEY_END_QUANTITY)
	@DatabaseField(columnName = COLUMN_END_QUANTITY)
	private double endQuantity;

	/**
	 * ORMLite stores only the sub recipe's id in SUB_RECIPE_ID, and foreignAutoRefresh loads the
	 * whole SubRecipe when this row is queried.
	 */
	@DatabaseField(columnName = FK_COLUMN_SUB_RECIPE, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	private SubRecipe subRecipe;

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

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getPreparation() {
		return preparation;
	}

	public void setPreparation(String preparation) {
		this.preparation = preparation;
	}

	public double getStartQuantity() {
		return startQuantity;
	}

	public void setStartQuantity(double startQuantity) {
		this.startQuantity = startQuantity;
	}

	public double getEndQuantity() {
		return endQuantity;
	}

	public void setEndQuantity(double endQuantity) {
		this.endQuantity = endQuantity;
	}

	public SubRecipe getSubRecipe() {
		return subRecipe;
	}

	public void setSubRecipe(SubRecipe subRecipe) {
		this.subRecipe = subRecipe;
	}

	@Override
	public String toString() {
		return toHumanReadableString().toString();
	}

	/**
	 * Returns the builder itself as the CharSequence. A range is written only when both quantities
	 * are above 0, e.g. 1 and 2 with unit "dl" and name "milk" give "1-2 dl milk". Start 0.5 with
	 * end 0 gives "0.5 dl milk". If start is 0 or less, or end is negative, no quantity appears.
	 */
	public CharSequence toHumanReadableString() {
		StringBuilder builder = new StringBuilder();
		// The default-locale instance sets the decimal and grouping separators by device locale
		// and keeps at most three fraction digits, so 0.3333 prints as 0.333.
		NumberFormat nf = NumberFormat.getInstance();
		if (startQuantity > 0 && endQuantity > 0) {
			builder.append(nf.format(startQuantity)).append('-').append(nf.format(endQuantity)).append(' ');
		} else if (endQuantity == 0 && startQuantity > 0) {
			builder.append(nf.format(startQuantity)).append(' ');
		}
		// TextUtils.isEmpty treats null and "" alike, so a missing unit or name adds nothing. A
		// trailing space stays when only the name is missing.
		if (!TextUtils.isEmpty(unit)) {
			builder.append(unit).append(' ');
		}
		if (!TextUtils.isEmpty(name)) {
			builder.append(name);
		}
		return builder;
	}
}
