/*
 * Recipe is both a Gson-readable JSON object and an ORMLite table row. Fields marked @Expose take
 * their JSON names from the KEY_ constants, and @DatabaseField entries are stored in the COLUMN_
 * columns. The sub-recipe, image and sub-category-mapping collections are loaded eagerly. The
 * energy distribution is a foreign row that is refreshed along with the recipe. The categories
 * collection is never stored: it comes either from JSON or, on first call to getCategories, from
 * the stored sub-category mapping. deepRefresh re-reads a recipe through the application's
 * DatabaseHelper.
 */
package dk.tallazo.coop.generic.data.recipe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.core.CoopApplication;
import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.db.DatabaseHelper;
import dk.tallazo.coop.generic.db.ExternalIdentifiable;
import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.RecipeDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = Recipe.TABLE_NAME, daoClass = RecipeDao.class)
public class Recipe extends GenericEntity implements ExternalIdentifiable {

    static final String LOG_TAG = Recipe.class.getSimpleName();

    public static final String KEY_EXTERNAL_ID = "Id";
    public static final String KEY_NAME = "Navn";
    public static final String KEY_SUB_HEADER = "UnderTitle";
    public static final String KEY_OWN_TEMPERATURE = "OvnTemperatur";
    public static final String KEY_SHORT_DESCRIPTION = "KortBeskrivelse";
    public static final String KEY_NUMBER_OF_PERSONS = "PersonAntal";
    public static final String KEY_PREPARATION_TIME = "ForberedningsTid";
    public static final String KEY_COOKING_TIME = "TilberedningsTid";
    public static final String KEY_CHEF_NAME = "KokkensNavn";
    public static final String KEY_CHEF_ADVICE = "KokkensRaad";
    public static final String KEY_FULL_DESCRIPTION = "Tekst";
    public static final String KEY_MD5 = "MD5";
    public static final String KEY_SUB_RECIPE = "DelOpskrifter";
    public static final String KEY_RECIPE_IMAGES = "Billeder";
    public static final String KEY_ENERGY_DISTRIBUTION = "EnergiFordeling";
    public static final String KEY_RECIPE_CATEGORIES = "Kategorier";

    /**
     * COLUMN_ and FK_COLUMN_ constants name the database columns ORMLite creates and maps.
     * Renaming one changes the schema ORMLite expects, so already-stored tables would no longer
     * match.
     */
    public static final String TABLE_NAME = "RECIPE";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_SUB_HEADER = "SUB_HEADER";
    public static final String COLUMN_OWN_TEMPERATURE = "OWN_TEMPERATURE";
    public static final String COLUMN_SHORT_DESCRIPTION = "SHORT_DESCRIPTION";
    public static final String COLUMN_NUMBER_OF_PERSONS = "NUMBER_OF_PERSONS";
    public static final String COLUMN_PREPARATION_TIME = "PREPARATION_TIME";
    public static final String COLUMN_COOKING_TIME = "COOKING_TIME";
    public static final String COLUMN_CHEF_NAME = "CHEF_NAME";
    public static final String COLUMN_CHEF_ADVICE = "CHEF_ADVICE";
    public static final String COLUMN_FULL_DESCRIPTION = "FULL_DESCRIPTION";
    public static final String COLUMN_IS_FAVORITE = "IS_FAVORITE";
    public static final String COLUMN_MD5 = "MD5";
    public static final String FK_COLUMN_SUB_CATEGORY = "SUB_CATEGORY_ID";
    public static final String FK_COLUMN_SUB_RECIPE_ID = "SUB_RECIPE_ID";
    public static final String FK_COLUMN_RECIPE_IMAGE_ID = "RECIPE_IMAGE_ID";
    public static final String FK_COLUMN_ENERGY_DISTRIBUTION_ID = "ENERGY_DISTRIBUTION_ID";

    // Local fields
    @Expose
    @SerializedName(KEY_EXTERNAL_ID)
    @DatabaseField(columnName = "EXTERNAL_ID", uniqueIndex = true)
    private long externalId;

    @Expose
    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @Expose
    @SerializedName(KEY_SUB_HEADER)
    @DatabaseField(columnName = COLUMN_SUB_HEADER)
    private String subHeader;

    @Expose
    @SerializedName(KEY_OWN_TEMPERATURE)
    @DatabaseField(columnName = COLUMN_OWN_TEMPERATURE)
    private String ownTemperature;

    @Expose
    @SerializedName(KEY_SHORT_DESCRIPTION)
    @DatabaseField(columnName = COLUMN_SHORT_DESCRIPTION)
    private String shortDescription;

    @Expose
    @SerializedName(KEY_NUMBER_OF_PERSONS)
    @DatabaseField(columnName = COLUMN_NUMBER_OF_PERSONS)
    private int numberOfPersons;

    @Expose
    @SerializedName(KEY_PREPARATION_TIME)
    @DatabaseField(columnName = COLUMN_PREPARATION_TIME)
    private String preparationTime;

    @Expose
    @SerializedName(KEY_COOKING_TIME)
    @DatabaseField(columnName = COLUMN_COOKING_TIME)
    private String cookingTime;

    @Expose
    @SerializedName(KEY_CHEF_NAME)
    @DatabaseField(columnName = COLUMN_CHEF_NAME)
    private String chefName;

    @Expose
    @SerializedName(KEY_CHEF_ADVICE)
    @DatabaseField(columnName = COLUMN_CHEF_ADVICE)
    private String chefAdvice;

    /**
     * LONG_STRING makes ORMLite use its long-text column type, so the full text is not held to an
     * ordinary string column width.
     */
    @Expose
    @SerializedName(KEY_FULL_DESCRIPTION)
    @DatabaseField(columnName = COLUMN_FULL_DESCRIPTION, dataType = DataType.LONG_STRING)
    private String fullDescription;

    @Expose
    @SerializedName(KEY_MD5)
    @DatabaseField(columnName = COLUMN_MD5)
    private String md5;

    @DatabaseField(columnName = COLUMN_IS_FAVORITE, defaultValue = "0", canBeNull = false)
    private int isFavorite;

    // Relationship fields
    @ForeignCollectionField(columnName = FK_COLUMN_SUB_RECIPE_ID,
            eager = true)
    @Expose
    @SerializedName(KEY_SUB_RECIPE)
    private Collection<SubRecipe> subRecipes;

    /**
     * Eager, so ORMLite loads the images whenever the recipe is read; Gson also fills it from
     * JSON. getRecipeImage searches this collection.
     */
    @ForeignCollectionField(columnName = FK_COLUMN_RECIPE_IMAGE_ID,
            eager = true)
    @Expose
    @SerializedName(KEY_RECIPE_IMAGES)
    private Collection<RecipeImage> recipeImages;

    /**
     * Stored as the foreign row's id in ENERGY_DISTRIBUTION_ID. foreignAutoRefresh makes ORMLite
     * load that row's values when the recipe is queried, instead of leaving only the id set.
     */
    @DatabaseField(columnName = FK_COLUMN_ENERGY_DISTRIBUTION_ID, foreign = true,
            foreignAutoRefresh = true)
    @Expose
    @SerializedName(KEY_ENERGY_DISTRIBUTION)
    private RecipeEnergyDistribution energyDistribution;

    /**
     * Not exposed to JSON; it is the stored link from this recipe to its sub-categories, loaded
     * eagerly, and the source getCategories builds categories from.
     */
    @ForeignCollectionField(columnName = Recipe.FK_COLUMN_SUB_CATEGORY, eager = true)
    private Collection<RecipeToRecipeSubCategory> recipeToSubCategoryMapping;

    @Expose
    @SerializedName(KEY_RECIPE_CATEGORIES)
    private Collection<RecipeCategory> categories;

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

    public String getSubHeader() {
        return subHeader;
    }

    public void setSubHeader(String subHeader) {
        this.subHeader = subHeader;
    }

    public String getOwnTemperature() {
        return ownTemperature;
    }

    public void setOwnTemperature(String ownTemperature) {
        this.ownTemperature = ownTemperature;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public int getNumberOfPersons() {
        return numberOfPersons;
    }

    public void setNumberOfPersons(int numberOfPersons) {
        this.numberOfPersons = numberOfPersons;
    }

    public String getPreparationTime() {
        return preparationTime;
    }

    public void setPreparationTime(String preparationTime) {
        this.preparationTime = preparationTime;
    }

    public String getCookingTime() {
        return cookingTime;
    }

    public void setCookingTime(String cookingTime) {
        this.cookingTime = cookingTime;
    }

    public String getChefName() {
        return chefName;
    }

    public void setChefName(String chefName) {
        this.chefName = chefName;
    }

    public String getChefAdvice() {
        return chefAdvice;
    }

    public void setChefAdvice(String chefAdvice) {
        this.chefAdvice = chefAdvice;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Returns the raw stored int; any non-zero value counts as favourite in isFavorite.
     */
    public int getFavorite() {
        return isFavorite;
    }

    /**
     * Stores the int unchanged, so values other than 0 and 1 are kept.
     */
    public void setFavorite(int favorite) {
        isFavorite = favorite;
    }

    /**
     * Maps true to 1 and false to 0, matching the column's default of 0.
     */
    public void setFavorite(boolean favorite) {
        isFavorite = favorite ? 1 : 0;
    }

    /**
     * Any non-zero value is true, so 2 or -1 also count as favourite.
     */
    public boolean isFavorite() {
        return isFavorite != 0;
    }

    public Collection<SubRecipe> getSubRecipes() {
        return subRecipes;
    }

    public void setSubRecipes(Collection<SubRecipe> subRecipes) {
        this.subRecipes = subRecipes;
    }

    public Collection<RecipeImage> getRecipeImages() {
        return recipeImages;
    }

    public void setRecipeImages(Collection<RecipeImage> recipeImages) {
        this.recipeImages = recipeImages;
    }

    /**
     * Linear scan that returns the first image whose size is the same enum constant as the
     * argument. It returns null when the collection is null, when no image matches, or when size
     * is null and no image has a null size. For example, with a BIG image in the collection,
     * asking for BIG returns it.
     */
    public RecipeImage getRecipeImage(ImageSize size) {
        if (recipeImages != null) {
            for (RecipeImage i : recipeImages) {
                if (size == i.getSize()) {
                    return i;
                }
            }
        }

        return null;
    }

    /**
     * Static and independent of any Recipe instance. The collection is iterated directly, so it
     * has to be non-null.
     */
    public static String findBilledOfType(Collection<RecipeImage> recipeImages) {
        // Returns the URL of the first big image, or null if there is none
        for (RecipeImage i : recipeImages) {
            if (ImageSize.BIG == i.getSize()) {
                return i.getUrl();
            }
        }
        return null;
    }

    public RecipeEnergyDistribution getEnergyDistribution() {
        return energyDistribution;
    }

    public void setEnergyDistribution(RecipeEnergyDistribution energyDistribution) {
        this.energyDistribution = energyDistribution;
    }

    /**
     * Built only once: if categories is already set (from JSON or an earlier call), the mapping is
     * ignored. If both are null, the method returns null. The built list is cached, so later
     * changes to the mapping are not reflected.
     */
    public Collection<RecipeCategory> getCategories() {
        if (categories == null && recipeToSubCategoryMapping != null) {
            categories = new ArrayList<RecipeCategory>();
            for (RecipeToRecipeSubCategory recipeToRecipeSubCategory : recipeToSubCategoryMapping) {
                // Each mapping entry contributes its sub-category's parent category, in mapping
                // order. Two sub-categories of the same category therefore add that category
                // twice; nothing removes duplicates.
                RecipeCategory recipeCategory = recipeToRecipeSubCategory.getSubCategory().getCategory();
                categories.add(recipeCategory);
            }
        }

        return categories;
    }

    public Collection<RecipeToRecipeSubCategory> getRecipeToSubCategoryMapping() {
        return recipeToSubCategoryMapping;
    }

    public void setRecipeToSubCategoryMapping(Collection<RecipeToRecipeSubCategory> recipeToSubCategoryMapping) {
        this.recipeToSubCategoryMapping = recipeToSubCategoryMapping;
    }

    /**
     * Re-reads the given recipe in place using the DAO from the application-wide DatabaseHelper,
     * and returns the same instance. Database errors surface as SQLException.
     */
    public static Recipe deepRefresh(Recipe recipe) throws SQLException {
        DatabaseHelper databaseHelper = CoopApplication.getInstance().getDatabaseHelper();
        Dao<Recipe, ?> recipeDao = databaseHelper.getDao(Recipe.class);
        // refresh selects the row by the entity's id field and overwrites the stored fields.
        // categories is not a database field, so a list already cached by getCategories stays as
        // it was.
        recipeDao.refresh(recipe);
        return recipe;
    }
}
