package com.midato.shopberry.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Column names for shopping_list_item queries. Many columns come from product and
 * product_category, so those queries must join both of those tables.
 */
public final class ShoppingListItemContract implements BaseColumns {
	/**
	 * URI to shopping lists items.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(ShopBerryProvider.CONTENT_URI, "shopping_list_items");
	
	/**
	 * Unit price
	 */
	public static final String UNIT_PRICE = "unit_price";
	
	/**
	 * Measure
	 */
	public static final String MEASURE = "measure";
	
	/**
	 * Quantity
	 */
	public static final String QUANTITY = "quantity";
	
	/**
	 * Price
	 */
	public static final String PRICE = "price";
	
	/**
	 * Product photo identifier
	 */
	public static final String PHOTO_ID = "photo_id";
	
	/**
	 * Category code
	 */
	public static final String CATEGORY_CODE = "category_code";
	
	/**
	 * Product code
	 */
	public static final String PRODUCT_CODE = "product_code";
	

	/**
	 * A projection map used to select columns via query builder
	 */
	public static final HashMap PROJECTION_MAP;
	
	/**
	 * A projection containing all stored fields
	 */
	public static final String[] PROJECTION_ALL = new String[] {
		ShoppingListItemContract._ID, PRICE, UNIT_PRICE, MEASURE, "comment", QUANTITY,
		"category_title", "product_name", PHOTO_ID, "photo_name", 
		"system_type", "favorites", "product_id"
	};
	
	/**
	 * A projection with item fields and category and product codes
	 */
	public static final String[] PROJECTION_SUMMARY = new String[] {
		ShoppingListItemContract._ID, PRICE, UNIT_PRICE, MEASURE, "comment", QUANTITY,
		"category_title", CATEGORY_CODE, "product_name",
		PRODUCT_CODE
	};
	
	/**
	 * A projection containing the checked status
	 */
	public static final String[] PROJECTION_CHECKED = new String[] {
		ShoppingListItemContract._ID, MEASURE, QUANTITY,
		"category_title", "product_name", 
		"checked"
	};
	
	/**
	 * Fetches count for shopping list item group by category
	 */
	public static final String[] PROJECTION_COUNT_BY_CATEGORY = new String[] {
		"category_title", "_count"
	};
	
	/**
	 * Fetches count for shopping list item group by category with category code
	 */
	public static final String[] PROJECTION_CATEGORY_CODE_COUNT = new String[] {
		"category_title", CATEGORY_CODE, "_count"
	};
	
	/**
	 * A projection used when just product fields are needed
	 */
	public static final String[] PROJECTION_PRODUCT = new String[] {
		ShoppingListItemContract._ID, PRICE, UNIT_PRICE, MEASURE, "comment", QUANTITY,
		"product_name", PHOTO_ID, "photo_name",
		"product_id"
	};
	
	/**
	 * Projection returns only necessary fields for updating check box status
	 */
	public static final String[] PROJECTION_CHECKED_SHORT = new String[] {
		ShoppingListItemContract._ID, PRICE, MEASURE, QUANTITY, "checked"
	};
	
	/**
	 * A projection with item and list identifiers
	 */
	public static final String[] PROJECTION_LIST_ID = new String[] {
		ShoppingListItemContract._ID, "list_id"
	};
	
	/**
	 * Show only one counting field
	 */
	public static final String[] PROJECTION_COUNT = new String[] {
		"_count"
	};

	static {
		// Item columns resolve to shopping_list_item and product columns resolve to product.
		// measure, price, quantity and unit_price exist in both tables, so the item's own values
		// are the ones chosen.
		PROJECTION_MAP = new HashMap();
		PROJECTION_MAP.put(_ID, "shopping_list_item."+_ID);
		PROJECTION_MAP.put("checked", "shopping_list_item.checked");
		PROJECTION_MAP.put("comment", "shopping_list_item.comment");
		PROJECTION_MAP.put(MEASURE, "shopping_list_item."+MEASURE);
		PROJECTION_MAP.put(PRICE, "shopping_list_item."+PRICE);
		PROJECTION_MAP.put("product_id", "shopping_list_item.product_id");
		PROJECTION_MAP.put(QUANTITY, "shopping_list_item."+QUANTITY);
		PROJECTION_MAP.put("list_id", "shopping_list_item.list_id");
		PROJECTION_MAP.put(UNIT_PRICE, "shopping_list_item."+UNIT_PRICE);
		// products fields
		PROJECTION_MAP.put("product_name", "product.product_name");
		PROJECTION_MAP.put(PRODUCT_CODE, "product."+PRODUCT_CODE);
		PROJECTION_MAP.put("system_type", "product.system_type");
		PROJECTION_MAP.put("favorites", "product.favorites");
		PROJECTION_MAP.put("photo_name", "product.photo_name");
		PROJECTION_MAP.put(PHOTO_ID, "product."+PHOTO_ID);
		// categories fields
		PROJECTION_MAP.put("category_title", "product_category.category_title");
		PROJECTION_MAP.put(CATEGORY_CODE, "product_category."+CATEGORY_CODE);
	}
}
