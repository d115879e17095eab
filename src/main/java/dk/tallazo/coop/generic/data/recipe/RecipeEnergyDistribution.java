/*
 * RecipeEnergyDistribution holds a recipe's nutrient breakdown as eleven int values: five
 * percentage and weight pairs plus one energy figure. Each value is exposed to JSON under a KEY_
 * name and stored under a COLUMN_ name. A Recipe points to one of these rows through its
 * ENERGY_DISTRIBUTION_ID foreign key and loads it automatically. The class only carries values:
 * nothing computes, checks or relates them to each other.
 */
package dk.tallazo.coop.generic.data.recipe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.RecipeEnergyDistributionDao;

@DatabaseTable(tableName = RecipeEnergyDistribution.TABLE_NAME, daoClass = RecipeEnergyDistributionDao.class)
public class RecipeEnergyDistribution extends GenericEntity {

    /**
     * JSON names read by Gson. A key missing from the JSON leaves its int field at 0. A value that
     * is not a whole number fitting an int makes Gson's parse fail, because every target field is
     * an int.
     */
    public static final String KEY_ALCOHOL_PERCENTAGE = "AlkoholProcent";
    public static final String KEY_ALCOHOL_WEIGHT = "AlkoholGram";
    public static final String KEY_PROTEIN_PERCENTAGE = "ProteinProcent";
    public static final String KEY_PROTEIN_WEIGHT = "ProteinGram";
    public static final String KEY_CARBOHYDRATE_PERCENTAGE = "KulhydratProcent";
    public static final String KEY_CARBOHYDRATE_WEIGHT = "KulhydratGram";
    public static final String KEY_FAT_PERCENTAGE = "FedtProcent";
    public static final String KEY_FAT_WEIGHT = "FedtGram";
    public static final String KEY_FIBER_PERCENTAGE = "FiberProcent";
    public static final String KEY_FIBER_WEIGHT = "FiberGram";
    public static final String KEY_ENERGY = "EnergiKJ";

    /**
     * Table and column names ORMLite maps the eleven fields to. The columns set no default or
     * non-null constraint here.
     */
    public static final String TABLE_NAME = "RECIPE_ENERGY_DISTRIBUTION";
    public static final String COLUMN_ALCOHOL_PERCENTAGE = "ALCOHOL_PERCENTAGE";
    public static final String COLUMN_ALCOHOL_WEIGHT = "ALCOHOL_WEIGHT";
    public static final String COLUMN_PROTEIN_PERCENTAGE = "PROTEIN_PERCENTAGE";
    public static final String COLUMN_PROTEIN_WEIGHT = "PROTEIN_WEIGHT";
    public static final String COLUMN_CARBOHYDRATE_PERCENTAGE = "CARBOHYDRATE_PERCENTAGE";
    public static final String COLUMN_CARBOHYDRATE_WEIGHT = "CARBOHYDRATE_WEIGHT";
    public static final String COLUMN_FAT_PERCENTAGE = "FAT_PERCENTAGE";
    public static final String COLUMN_FAT_WEIGHT = "FAT_WEIGHT";
    public static final String COLUMN_FIBER_PERCENTAGE = "FIBER_PERCENTAGE";
    public static final String COLUMN_FIBER_WEIGHT = "FIBER_WEIGHT";
    public static final String COLUMN_ENERGY = "ENERGY";

    /**
     * Percentage and weight for each nutrient are separate fields: nothing checks that the
     * percentages add up to any total or that a percentage agrees with its weight.
     */
    @Expose
    @SerializedName(KEY_ALCOHOL_PERCENTAGE)
    @DatabaseField(columnName = COLUMN_ALCOHOL_PERCENTAGE)
    private int alcoholPercentage;

    @Expose
    @SerializedName(KEY_ALCOHOL_WEIGHT)
    @DatabaseField(columnName = COLUMN_ALCOHOL_WEIGHT)
    private int alcoholWeight;

    @Expose
    @SerializedName(KEY_PROTEIN_PERCENTAGE)
    @DatabaseField(columnName = COLUMN_PROTEIN_PERCENTAGE)
    private int proteinPercentage;

    @Expose
    @SerializedName(KEY_PROTEIN_WEIGHT)
    @DatabaseField(columnName = COLUMN_PROTEIN_WEIGHT)
    private int proteinWeight;

    @Expose
    @SerializedName(KEY_CARBOHYDRATE_PERCENTAGE)
    @DatabaseField(columnName = COLUMN_CARBOHYDRATE_PERCENTAGE)
    private int carbohydratePercentage;

    @Expose
    @SerializedName(KEY_CARBOHYDRATE_WEIGHT)
    @DatabaseField(columnName = COLUMN_CARBOHYDRATE_WEIGHT)
    private int carbohydrateWeight;

    @Expose
    @SerializedName(KEY_FAT_PERCENTAGE)
    @DatabaseField(columnName = COLUMN_FAT_PERCENTAGE)
    private int fatPercentage;

    @Expose
    @SerializedName(KEY_FAT_WEIGHT)
    @DatabaseField(columnName = COLUMN_FAT_WEIGHT)
    private int fatWeight;

    @Expose
    @SerializedName(KEY_FIBER_PERCENTAGE)
    @DatabaseField(columnName = COLUMN_FIBER_PERCENTAGE)
    private int fiberPercentage;

    @Expose
    @SerializedName(KEY_FIBER_WEIGHT)
    @DatabaseField(columnName = COLUMN_FIBER_WEIGHT)
    private int fiberWeight;

    /**
     * Single energy value, stored and exposed like the others, with no link in code to the pairs
     * above.
     */
    @Expose
    @SerializedName(KEY_ENERGY)
    @DatabaseField(columnName = COLUMN_ENERGY)
    private int energy;

    /**
     * All getters and setters copy the int through unchanged, with no range check, so negative or
     * out-of-range values are accepted and stored.
     */
    public int getAlcoholPercentage() {
        return alcoholPercentage;
    }

    public void setAlcoholPercentage(int alcoholPercentage) {
        this.alcoholPercentage = alcoholPercentage;
    }

    public int getAlcoholWeight() {
        return alcoholWeight;
    }

    public void setAlcoholWeight(int alcoholWeight) {
        this.alcoholWeight = alcoholWeight;
    }

    public int getProteinPercentage() {
        return proteinPercentage;
    }

    public void setProteinPercentage(int proteinPercentage) {
        this.proteinPercentage = proteinPercentage;
    }

    public int getProteinWeight() {
        return proteinWeight;
    }

    public void setProteinWeight(int proteinWeight) {
        this.proteinWeight = proteinWeight;
    }

    public int getCarbohydratePercentage() {
        return carbohydratePercentage;
    }

    public void setCarbohydratePercentage(int carbohydratePercentage) {
        this.carbohydratePercentage = carbohydratePercentage;
    }

    public int getCarbohydrateWeight() {
        return carbohydrateWeight;
    }

    public void setCarbohydrateWeight(int carbohydrateWeight) {
        this.carbohydrateWeight = carbohydrateWeight;
    }

    public int getFatPercentage() {
        return fatPercentage;
    }

    public void setFatPercentage(int fatPercentage) {
        this.fatPercentage = fatPercentage;
    }

    public int getFatWeight() {
        return fatWeight;
    }

    public void setFatWeight(int fatWeight) {
        this.fatWeight = fatWeight;
    }

    public int getFiberPercentage() {
        return fiberPercentage;
    }

    public void setFiberPercentage(int fiberPercentage) {
        this.fiberPercentage = fiberPercentage;
    }

    public int getFiberWeight() {
        return fiberWeight;
    }

    public void setFiberWeight(int fiberWeight) {
        this.fiberWeight = fiberWeight;
    }

    public int getEnergy() {
        return energy;
    }

    /**
     * The last setter, like the others, only assigns. Persisting a change needs a separate DAO
     * update.
     */
    public void setEnergy(int energy) {
        this.energy = energy;
    }
}
