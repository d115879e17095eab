/*
 * RecipeCategory is a recipe category read from JSON by Gson and stored by ORMLite. It has a
 * unique external id, a name and its sub-categories. The sub-categories are loaded eagerly and,
 * when read from the database, are ordered by name ascending. Recipe.getCategories reaches these
 * objects through each sub-category's parent.
 */
package dk.tallazo.coop.generic.data.recipe;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.ExternalIdentifiable;
import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.RecipeCategoryDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = RecipeCategory.TABLE_NAME, daoClass = RecipeCategoryDao.class)
public class RecipeCategory extends GenericEntity implements ExternalIdentifiable {

    public static final String KEY_SUB_CATEGORIES = "UnderKategorier";
    public static final String KEY_EXTERNAL_ID = "Id";
    public static final String KEY_NAME = "Navn";

    public static final String TABLE_NAME = "RECIPE_CATEGORY";
    public static final String COLUMN_NAME = "NAME";
    public static final String FK_COLUMN_SUB_CATEGORY = "SUB_CATEGORY_ID";

    @Expose
    @SerializedName(KEY_EXTERNAL_ID)
    @DatabaseField(columnName = "EXTERNAL_ID", uniqueIndex = true)
    private long externalId;

    @Expose
    @SerializedName(KEY_NAME)
    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    /**
     * The NAME ordering applies only to loading from the database; when Gson fills this from JSON,
     * the order is the one in the JSON array.
     */
    @ForeignCollectionField(columnName = FK_COLUMN_SUB_CATEGORY, orderColumnName = "NAME", orderAscending = true, eager = true)
    @Expose
    @SerializedName(KEY_SUB_CATEGORIES)
    private Collection<RecipeSubCategory> subCategories;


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

    public Collection<RecipeSubCategory> getSubCategories() {
        return subCategories;
    }

    public void setSubCategories(Collection<RecipeSubCategory> subCategories) {
        this.subCategories = subCategories;
    }

    /**
     * Returns a new ArrayList copy, so changing the list does not change the entity. If
     * subCategories is null, the ArrayList constructor throws NullPointerException.
     */
    public List<RecipeSubCategory> getSubCategoriesAsList() {
        return new ArrayList<RecipeSubCategory>(this.subCategories);
    }
}
