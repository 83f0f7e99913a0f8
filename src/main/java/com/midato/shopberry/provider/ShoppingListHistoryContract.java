package com.midato.shopberry.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Column names for shopping_list_history. These rows are snapshots, and CHECKED_OUT_TIME is NOT
 * NULL in the schema.
 */
public final class ShoppingListHistoryContract implements BaseColumns {

	/**
	 * URI to shopping lists history.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(
			ShopBerryProvider.CONTENT_URI, "shopping_lists_history");

	/**
	 * Title
	 */
	public static final String TITLE = "title";

	/**
	 * Checked out time
	 */
	public static final String CHECKED_OUT_TIME = "checked_out_time";

	/**
	 * Price
	 */
	public static final String TOTAL_PRICE = "total_price";
	
	/**
	 * Total items
	 */
	public static final String TOTAL_ITEMS = "total_items";

	/**
	 * A projection containing all fields
	 */
	public static final String[] PROJECTION_ALL = new String[] { _ID, TITLE,
			TOTAL_PRICE, TOTAL_ITEMS, CHECKED_OUT_TIME };

	/**
	 * A projection map used to select columns via query builder
	 */
	public static final HashMap PROJECTION_MAP;

	static {
		// Qualifies each column with shopping_list_history so the names stay unambiguous when the
		// table is joined.
		PROJECTION_MAP = new HashMap();
		PROJECTION_MAP.put(_ID, "shopping_list_history."+_ID);
		PROJECTION_MAP.put(TITLE, "shopping_list_history."+TITLE);
		PROJECTION_MAP.put(TOTAL_PRICE, "shopping_list_history."+TOTAL_PRICE);
		PROJECTION_MAP.put(TOTAL_ITEMS, "shopping_list_history."+TOTAL_ITEMS);
		PROJECTION_MAP.put(CHECKED_OUT_TIME, "shopping_list_history."+CHECKED_OUT_TIME);
	}
}
