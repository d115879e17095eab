package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dk.tallazo.coop.generic.data.ProductCategory;
import dk.tallazo.coop.generic.ui.util.ProductCategoryComparator;

import java.util.Collections;
import java.util.List;

/**
 * Load all product categories from database
 */
public class ProductCategoriesLoader extends AllEntitiesDbLoader<ProductCategory> {
    /**
     * Instantiates a new ProductCategories loader.
     *
     * @param context
     *     the context instance
     */
    public ProductCategoriesLoader(Context context) {
        super(ProductCategory.class, context);
    }

    @Override
    protected List<ProductCategory> loadInBackground(final OrmLiteSqliteOpenHelper dbHelper) {
        List<ProductCategory> productCategories = super.loadInBackground(dbHelper);

        // A null result from the base loader skips sorting and is returned as is.
        if (productCategories != null) {
            // Categories must be ordered by ProductCategoryComparator
            Collections.sort(productCategories, new ProductCategoryComparator());
        }

        return productCategories;
    }
}
