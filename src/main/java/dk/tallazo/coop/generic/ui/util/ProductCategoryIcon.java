/*
 * Maps each category display name to a drawable resource id; findIconByName resolves a name to its
 * constant by a case-insensitive match and returns null when nothing matches.
 */
package dk.tallazo.coop.generic.ui.util;

import dk.tallazo.coop.generic.R;

/**
 * Define the list of product categories
 * 
 */
public enum ProductCategoryIcon {

	BREAD_AND_MILK("Brød & Mejeri", R.drawable.ic_category_breadmilk),
	ELECTRONICS("Underholdning & Elektronik", R.drawable.ic_category_electronic),
	GROCERIES("Bolig & Fritid", R.drawable.ic_category_groceries),
	LEISURE("Dybfrost & Kolonial", R.drawable.ic_category_leisure),
	MEAT("Kød & Pålæg", R.drawable.ic_category_meat),
	PERSON_CARE("Husholdning & Personlig pleje", R.drawable.ic_category_personcare),
	SODA("Øl, sodavand og søde sager", R.drawable.ic_category_soda),
	TEXTILE("Tøj & Tekstil", R.drawable.ic_category_textile),
	VEGETABLES("Frugt & Grønt", R.drawable.ic_category_veg),
	WINE("Vin & Spiritus", R.drawable.ic_category_wine);
	
	private final String mCategoryName;
	private final int mIconId;
	
	private ProductCategoryIcon(String name, int resId) {
		this.mCategoryName = name;
		this.mIconId = resId;
	}
	
	public String getCategoryName() {
		return mCategoryName;
	}
	
	public int getIconId() {
		return mIconId;
	}
	
	/**
	 * A linear scan over values(); equalsIgnoreCase is false for a null argument, so a null or
	 * unknown name yields null, and callers must check for null before calling getIconId.
	 */
	public static ProductCategoryIcon findIconByName(String name) {
		for (ProductCategoryIcon category : ProductCategoryIcon.values()) {
			if (category.mCategoryName.equalsIgnoreCase(name)) {
				return category;
			}
		}
		return null;
	}
}
