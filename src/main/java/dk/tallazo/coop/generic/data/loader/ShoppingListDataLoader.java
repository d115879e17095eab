/*
 * Reads the default shopping list from the local database and groups its entries by
 * ShoppingListChild.ItemType. Products linked through ShoppingListToProductMapping go under OFFER,
 * sorted so that unbought ones come first. The list's own items are then appended to the list for
 * their type, which is created on first use. A SQLException is logged and kept in mLoadException,
 * and whatever was grouped before the failure is returned.
 */
package dk.tallazo.coop.generic.data.loader;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dk.tallazo.coop.generic.core.LogWrapper;
import dk.tallazo.coop.generic.data.ShoppingList;
import dk.tallazo.coop.generic.data.ShoppingListItem;
import dk.tallazo.coop.generic.data.ShoppingListToProductMapping;
import dk.tallazo.coop.generic.db.ShoppingListChild;
import dk.tallazo.coop.generic.db.dao.ShoppingListDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShoppingListDataLoader
		extends
		BaseDbLoader<Map<ShoppingListChild.ItemType, List<ShoppingListChild>>> {

	static final String LOG_TAG = ShoppingListDataLoader.class.getSimpleName();

	// Sorts children that are not bought before bought ones
	private static class ShoppingListChildrenComparator implements Comparator<ShoppingListChild> {
		/**
		 * Returns 1 when only the left child is bought and -1 when only the right one is, so
		 * unbought entries sort first. Equal states give 0, and because Collections.sort is
		 * stable, those entries keep their mapping order.
		 */
		public int compare(ShoppingListChild l, ShoppingListChild r) {
			boolean lChecked = l.isBought();
			boolean rChecked = r.isBought();
			if (lChecked && !rChecked)
				return 1;
			if (!lChecked && rChecked)
				return -1;
			return 0;
		}
	}
	
	public ShoppingListDataLoader(Context context) {
		super(context);
	}

	@Override
	protected Map<ShoppingListChild.ItemType, List<ShoppingListChild>> loadInBackground(
			OrmLiteSqliteOpenHelper dbHelper) {
		Map<ShoppingListChild.ItemType, List<ShoppingListChild>> shoppingListItems = new HashMap<ShoppingListChild.ItemType, List<ShoppingListChild>>();
		try {
			ShoppingListDao shoppingListDao = (ShoppingListDao) dbHelper
					.getDao(ShoppingList.class);
			ShoppingList shoppingList = shoppingListDao.queryForDefault();
			Collection<ShoppingListToProductMapping> productMapping = shoppingList
					.getShoppingListToProductMapping();
			List<ShoppingListChild> offers = new ArrayList<ShoppingListChild>();
			for (ShoppingListToProductMapping mapping : productMapping) {
				offers.add(mapping.getProduct());
			}
			Collections.sort(offers, new ShoppingListChildrenComparator());
			// The OFFER key is set before items are grouped, so it is present even with no linked
			// products. Any item whose own type is OFFER is appended after the sorted products and
			// is not re-sorted.
			shoppingListItems.put(ShoppingListChild.ItemType.OFFER, offers);

			Collection<ShoppingListItem> items = shoppingList
					.getShoppingListItems();
			// Item lists stay in collection order and are not sorted by bought state. A type with
			// no items gets no key at all, so callers must handle a missing entry.
			for (ShoppingListItem item : items) {
				ShoppingListChild.ItemType itemType = item.getItemType();
				List<ShoppingListChild> subItemSet = shoppingListItems
						.get(itemType);
				if (subItemSet == null) {
					subItemSet = new ArrayList<ShoppingListChild>();
					shoppingListItems.put(itemType, subItemSet);
				}
				subItemSet.add(item);
			}
		} catch (SQLException e) {
			LogWrapper.e(LOG_TAG,
					"Unable to load shopping list items from local database.",
					e);
			mLoadException = e;
		}
		return shoppingListItems;
	}

}
