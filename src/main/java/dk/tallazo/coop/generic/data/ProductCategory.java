package dk.tallazo.coop.generic.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.ProductCategoryDao;

import java.util.Collection;

/**
 * Offer category, stored once per NAME. Its products are the rows of PRODUCT whose CATEGORY_ID
 * points at it.
 */
@DatabaseTable(daoClass = ProductCategoryDao.class, tableName = ProductCategory.TABLE_NAME)
public class ProductCategory extends GenericEntity {

    public static final String TABLE_NAME = "PRODUCT_CATEGORY";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_SORTING = "SORTING";

    @DatabaseField(columnName = COLUMN_NAME)
    private String name;

    @DatabaseField(columnName = COLUMN_SORTING)
    private int sorting;

    /**
     * Lazy, so loading a product's category does not load every product of it.
     */
    @ForeignCollectionField(eager = false)
    private Collection<Product> products;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    public Collection<Product> getProducts() {
        return products;
    }
}
