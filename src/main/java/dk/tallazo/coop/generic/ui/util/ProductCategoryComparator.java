package dk.tallazo.coop.generic.ui.util;

import dk.tallazo.coop.generic.data.ProductCategory;

import java.util.Comparator;

public class ProductCategoryComparator implements Comparator<ProductCategory> {

	/**
	 * Internal enum for sorting of product categories
	 * 
	 */
	private enum CategoryPriority {

		/**
		 * Declaration order is the sort order, because the ordinal is used as the priority.
		 * Reordering these constants reorders the categories.
		 */
		VEGETABLES("Frugt & Grønt"),
		MEAT("Kød & Pålæg"),
		WINE("Vin & Spiritus"),
		BREAD_AND_MILK("Brød & Mejeri"),
		LEISURE("Dybfrost & Kolonial"),
		SODA("Øl, sodavand og søde sager"),
		PERSON_CARE("Husholdning & Personlig pleje"),
		GROCERIES("Bolig & Fritid"),
		TEXTILE("Tøj & Tekstil"),
		ELECTRONICS("Underholdning & Elektronik");
		
		private final String mCategoryName;
		
		private CategoryPriority(String categoryName) {
			mCategoryName = categoryName;
		}
		
		/**
		 * Find priority by name
		 * @param categoryName
		 * @return If category not found then will returned Integer.MAX_VALUE
		 */
		static int getPriorityByName(String categoryName) {
			CategoryPriority category = getCategoryByName(categoryName);
			// Unknown names sort after every known category and compare equal to each other.
			return category != null ? category.ordinal() : Integer.MAX_VALUE;
		}
		
		/**
		 * Find category by name. If category not found then will returned null.
		 * @param categoryName
		 * @return Category or null
		 */
		static CategoryPriority getCategoryByName(String categoryName) {
			for (CategoryPriority priority : CategoryPriority.values()) {
				// equalsIgnoreCase returns false for a null argument, so a null name matches
				// nothing and gets the last priority.
				if (priority.mCategoryName.equalsIgnoreCase(categoryName)) {
					return priority;
				}
			}
			return null;
		}
	}

	@Override
	public int compare(ProductCategory lhs, ProductCategory rhs) {
		int leftPriority = CategoryPriority.getPriorityByName(lhs.getName());
		int rightPriority = CategoryPriority.getPriorityByName(rhs.getName());
		// Returns only -1, 0 or 1.
		return leftPriority > rightPriority ? 1 : leftPriority < rightPriority ? -1 : 0;
	}	
}
