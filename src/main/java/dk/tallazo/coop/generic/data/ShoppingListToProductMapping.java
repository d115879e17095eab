/*
 * A join row that links one ShoppingList to one Product in SHOPPING_LIST_TO_PRODUCT, stored
 * through ORMLite. The two foreign-key columns form a unique combination. equals compares the pair
 * by the ids of both sides, so two instances with the same list and product ids are equal even if
 * they are different Java objects.
 */
package dk.tallazo.coop.generic.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import dk.tallazo.coop.generic.db.GenericEntity;
import dk.tallazo.coop.generic.db.dao.ShoppingListToProductMappingDao;

@DatabaseTable(tableName = ShoppingListToProductMapping.TABLE_NAME, daoClass=ShoppingListToProductMappingDao.class)
public class ShoppingListToProductMapping extends GenericEntity {

	public static final String TABLE_NAME = "SHOPPING_LIST_TO_PRODUCT";

	public static final String FK_SHOPPING_LIST_ID = "SHOPPING_LIST_ID";
	public static final String FK_PRODUCT_ID = "PRODUCT_ID";

	/**
	 * uniqueCombo on both columns lets the database hold at most one row per list and product
	 * pair.
	 */
	@DatabaseField(columnName = FK_SHOPPING_LIST_ID, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	private ShoppingList shoppingList;

	@DatabaseField(columnName = FK_PRODUCT_ID, foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
	private Product product;
	
	/**
	 * ORMLite builds rows through this no-argument constructor.
	 */
	public ShoppingListToProductMapping() {
	}
	
	public ShoppingListToProductMapping(final ShoppingList shoppingList, final Product product) {
		this.shoppingList = shoppingList;
		this.product = product;
	}
	
	public ShoppingList getShoppingList() {
		return shoppingList;
	}

	public void setShoppingList(ShoppingList shoppingList) {
		this.shoppingList = shoppingList;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

    @Override
    public int hashCode() {
        // Both references must be non-null, or this throws NullPointerException. Worked example:
        // with product id 5 and a list hashCode of 2, 31*1+5 = 36, then 36*31+2 = 1118.
        final int prime = 31;
        int result = 1;
        result = prime * result + (Long.valueOf(product.getId()).hashCode());
        result = prime * result + (Long.valueOf(shoppingList.hashCode()).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof ShoppingListToProductMapping))
            return false;
        ShoppingListToProductMapping other = (ShoppingListToProductMapping) obj;
        if (product.getId() != other.getProduct().getId())
            return false;
        if (shoppingList.getId() != other.getShoppingList().getId())
            return false;
        return true;
    }
}
