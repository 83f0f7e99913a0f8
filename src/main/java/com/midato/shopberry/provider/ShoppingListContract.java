package com.midato.shopberry.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * Column names and URIs for the shopping_list table. Each constant's value must equal the column
 * name created in ShopBerryDatabaseHelper.
 */
public final class ShoppingListContract implements BaseColumns {

	/**
	 * URI to shopping lists.
	 */
	public static final Uri CONTENT_URI = Uri.withAppendedPath(
			ShopBerryProvider.CONTENT_URI, "shopping_lists");

	/**
	 * Uri to recalculate total price in shopping list 
	 */
	public static final Uri RECALCULATE_TOTAL_PRICE_URI = Uri.withAppendedPath(
			CONTENT_URI, "recalculate_total_price");
	
	/**
	 * Uri to recalculate total items in shopping list 
	 */
	public static final Uri RECALCULATE_TOTAL_ITEMS_URI = Uri.withAppendedPath(
			CONTENT_URI, "recalculate_total_items");
	
	/**
	 * Uri to recalculate checked items in shopping list 
	 */
	public static final Uri RECALCULATE_CHECKED_ITEMS_URI = Uri.withAppendedPath(
			CONTENT_URI, "recalculate_checked_items");
	
	/**
	 * Uri to recalculate total price for all shopping lists 
	 */
	public static final Uri RECALCULATE_TOTAL_PRICE_ALL_URI = Uri.withAppendedPath(
			CONTENT_URI, "recalculate_total_price_all");
	
	/**
	 * Uri to recalculate total items for all shopping lists 
	 */
	public static final Uri RECALCULATE_TOTAL_ITEMS_ALL_URI = Uri.withAppendedPath(
			CONTENT_URI, "recalculate_total_items_all");
	
	/**
	 * Uri to remove duplicated items inside shopping list specified by id 
	 */
	public static final Uri REMOVE_DUPLICATES_URI = Uri.withAppendedPath(
			CONTENT_URI, "remove_duplicates");
	
	
	/**
	 * Title
	 */
	public static final String TITLE = "title";

	/**
	 * Expired time
	 */
	public static final String EXPIRED_TIME = "expired_time";

	/**
	 * Price
	 */
	public static final String TOTAL_PRICE = "total_price";
	
	/**
	 * Total items
	 */
	public static final String TOTAL_ITEMS = "total_items";
	
	/**
	 * Checked items
	 */
	public static final String CHECKED_ITEMS = "checked_items";
	
	/**
	 * Notes
	 */
	public static final String NOTES = "notes";
	
	/**
	 * Alarm Time
	 */
	public static final String ALARM_TIME = "alarm_time";
	
	/**
	 * Dashboard
	 */
	public static final String DASHBOARD = "dashboard";

	/**
	 * A projection containing all fields
	 */
	public static final String[] PROJECTION_ALL = new String[] { _ID, TITLE, CHECKED_ITEMS,
			TOTAL_ITEMS, TOTAL_PRICE, EXPIRED_TIME, NOTES, DASHBOARD };

	/**
	 * A projection
	 */
	public static final String[] PROJECTION_SHORT = new String[] { _ID, TITLE, CHECKED_ITEMS,
		TOTAL_ITEMS, EXPIRED_TIME };
	
	/**
	 * A projection map used to select columns via query builder
	 */
	public static final HashMap PROJECTION_MAP;
	
	/**
	 * A projection with a single id column
	 */
	public static final String[] SINGLE_ID_PROJECTION = new String[] { _ID };
	
	/**
	 * Projection used to fetch information for alarms
	 */
	public static final String[] ALARM_PROJECTION = new String[] { _ID, TITLE, EXPIRED_TIME, NOTES, ALARM_TIME };
	
	/**
	 * Projection used to fetch title
	 */
	public static final String[] TITLE_PROJECTION = new String[] { _ID, TITLE };
	
	/**
	 * Projection used to fetch title and expired time
	 */
	public static final String[] EXPIRED_PROJECTION = new String[] { _ID, TITLE, EXPIRED_TIME };

	static {
		// Every key is qualified with the shopping_list table name so that joined queries do not
		// hit ambiguous column names such as _id and title.
		PROJECTION_MAP = new HashMap();
		PROJECTION_MAP.put(_ID, "shopping_list."+_ID);
		PROJECTION_MAP.put(TITLE, "shopping_list."+TITLE);
		PROJECTION_MAP.put(EXPIRED_TIME, "shopping_list."+EXPIRED_TIME);
		PROJECTION_MAP.put(TOTAL_ITEMS, "shopping_list."+TOTAL_ITEMS);
		PROJECTION_MAP.put(CHECKED_ITEMS, "shopping_list."+CHECKED_ITEMS);
		PROJECTION_MAP.put(TOTAL_PRICE, "shopping_list."+TOTAL_PRICE);
		PROJECTION_MAP.put(NOTES, "shopping_list."+NOTES);
		PROJECTION_MAP.put(ALARM_TIME, "shopping_list."+ALARM_TIME);
		PROJECTION_MAP.put(DASHBOARD, "shopping_list."+DASHBOARD);
	}
	
}
