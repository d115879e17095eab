/*
 * RecipeImage is one image of a recipe, made of a URL and an ImageSize, read from JSON and stored
 * in RECIPE_IMAGE. It belongs to a Recipe through the RECIPE_ID foreign column, which JSON does
 * not carry, so code sets it with setRecipe. Size and recipe form a unique pair, so the database
 * allows one image of each size per recipe.
 */
package dk.tallazo.coop.generic.data.recipe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.data.ImageSize;
import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.RecipeImageDao;

@DatabaseTable(tableName = RecipeImage.TABLE_NAME, daoClass = RecipeImageDao.class)
public class RecipeImage extends GenericEntity {

    public static final String KEY_URL = "billedURL";
    public static final String KEY_SIZE = "billedStoerrelse";

    public static final String TABLE_NAME = "RECIPE_IMAGE";
    public static final String COLUMN_IMAGE_URL = "IMAGE_URL";
    public static final String COLUMN_IMAGE_SIZE = "IMAGE_SIZE";
    public static final String FK_COLUMN_RECIPE_ID = "RECIPE_ID";

    /**
     * Stored with a declared column width of 255.
     */
    @Expose
    @SerializedName(KEY_URL)
    @DatabaseField(columnName = COLUMN_IMAGE_URL, width = 255)
    private String url;

    @Expose
    @SerializedName(KEY_SIZE)
    @DatabaseField(columnName = COLUMN_IMAGE_SIZE, uniqueCombo = true)
    private ImageSize size;

    /**
     * Part of the unique pair with size, so inserting a second image of the same size for the same
     * recipe fails. foreignAutoRefresh loads the owning recipe's fields when the image is queried.
     */
    @DatabaseField(columnName = FK_COLUMN_RECIPE_ID, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
    private Recipe recipe;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ImageSize getSize() {
        return size;
    }

    public void setSize(ImageSize size) {
        this.size = size;
    }

    /**
     * Converts a size key with ImageSize.toEnum.
     */
    public void setSize(String sizeKey) {
        this.size = ImageSize.toEnum(sizeKey);
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public void setRecipe(Recipe recipe) {
        this.recipe = recipe;
    }
}
