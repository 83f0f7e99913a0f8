/*
 * Maps the public column names for shopping list history items to table-qualified names.
 */
package com.midato.shopberry.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public final class ShoppingListItemHistoryContract implements BaseColumns {
	/**
	 * URI to shopping lists items in history.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(ShopBerryProvider.CONTENT_URI, "shopping_list_items_history");
	
	/**
	 * category_title and product_category._id resolve to product_category columns, so queries
	 * using them need product_category in the join.
	 */
	public static final HashMap PROJECTION_MAP;
	
	public static final String[] PROJECTION_ALL = new String[] {
		_ID, "measure", "price", "product_name",
		"quantity", "unit_price",
		"product_id"
	};
	
	/**
	 * Same columns as PROJECTION_ALL plus category_title from the category table.
	 */
	public static final String[] PROJECTION_WITH_CATEGORY = new String[] {
		_ID, "measure", "price", "product_name",
		"quantity", "unit_price", "product_id",
		"category_title"
	};
	
	public static final String[] PROJECTION_ID_PRODUCT = new String[] {
		_ID, "product_id"
	};
	
	static {
		PROJECTION_MAP = new HashMap();
		PROJECTION_MAP.put(_ID, "shopping_list_item_history."+_ID);
		PROJECTION_MAP.put("measure", "shopping_list_item_history.measure");
		PROJECTION_MAP.put("price", "shopping_list_item_history.price");
		PROJECTION_MAP.put("product_name", "shopping_list_item_history.product_name");
		PROJECTION_MAP.put("quantity", "shopping_list_item_history.quantity");
		PROJECTION_MAP.put("unit_price", "shopping_list_item_history.unit_price");
		PROJECTION_MAP.put("history_list_id", "shopping_list_item_history.history_list_id");
		PROJECTION_MAP.put("product_id", "shopping_list_item_history.product_id");
		
		PROJECTION_MAP.put("category_title", "product_category.category_title");
		// The already qualified category id maps to itself, so callers can request it under its
		// full name.
		PROJECTION_MAP.put("product_category."+_ID, "product_category."+_ID);
	}
}
