/*
 * Serves the app's shopping data (products, categories, shopping lists and their items, list
 * history, product photos and alarm notifications) through Android's content-provider interface.
 * Each data call maps the URI to an integer code with the shared static UriMatcher, then a switch
 * on that code chooses the table or join, adds row filters taken from the path, and runs a query,
 * insert, update, delete or raw SQL statement against the database held by dbHelper. Reads go
 * through a SQLiteQueryBuilder that the static apply helpers configure with a table expression and
 * a projection map before it runs. Writes notify the resolver on the request URI, or on the new
 * row's URI for inserts, and query cursors are registered on their URI so observers see those
 * changes. onCreate must set dbHelper before any data call, since every one of them uses it.
 */
package com.midato.shopberry.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.midato.shopberry.R;
import com.midato.shopberry.util.StringNormalizer;

import java.util.Date;
import java.util.HashMap;

public class ShopBerryProvider extends ContentProvider {

	/**
	 * Base URI whose authority matches the one registered with the matcher below; callers append
	 * the path forms listed there, such as products/42.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.midato.shopberryprovider");
	
	// The URI Matcher used by content provider.
	private static final UriMatcher uriMatcher;
	
	/**
	 * Used only by query when the requested projection is exactly the _count column. It then
	 * replaces whatever map the chosen case installed, so the column becomes COUNT(*) over the
	 * same tables and filters.
	 */
	private static final HashMap<String, String> countProjectionMap;
	
	static {
		// In these patterns, # matches one numeric path segment and * matches any one segment.
		// Several patterns share a code (both suggestion paths and both shortcut paths), so the
		// bare form and the term-bearing form reach the same case.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.midato.shopberryprovider", "products", 100);
        // Literal words such as favorites and categories sit beside products/#. Because # matches
        // only digits, these words never reach the single-product case.
        uriMatcher.addURI("com.midato.shopberryprovider", "products/favorites", 107);
        uriMatcher.addURI("com.midato.shopberryprovider", "products/#", 101);
        uriMatcher.addURI("com.midato.shopberryprovider", "products/categories", 105);
        uriMatcher.addURI("com.midato.shopberryprovider", "products/filter/*", 104);
        uriMatcher.addURI("com.midato.shopberryprovider", "products/filter_full_match/*", 106);
        // The bare form reaches the suggestion case with a last segment equal to
        // search_suggest_query itself, which query treats as no search term.
        uriMatcher.addURI("com.midato.shopberryprovider", "products/search_suggest_query", 12022);
		uriMatcher.addURI("com.midato.shopberryprovider", "products/search_suggest_query/*", 12022);
        
        uriMatcher.addURI("com.midato.shopberryprovider", "product_categories", 200);
        uriMatcher.addURI("com.midato.shopberryprovider", "product_categories/#", 201);
        uriMatcher.addURI("com.midato.shopberryprovider", "product_categories/default", 202);
        
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists", 300);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/#", 301);
        // In all shopping_lists/#/... patterns the list id is path segment 1, and query reads it
        // from there.
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/#/checked_items", 302);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/#/unchecked_items", 304);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/#/items", 310);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/#/checked_categories", 305);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/#/unchecked_categories", 306);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/#/categories", 311);
        
        // In these recalculation paths, and in remove_duplicates, the id is path segment 2, after
        // the action word, so update and delete read get(2) rather than get(1).
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/recalculate_total_price/#", 307);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/recalculate_total_items/#", 308);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/recalculate_checked_items/#", 309);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/recalculate_total_price_all", 317);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/recalculate_total_items_all", 318);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists/remove_duplicates/#", 319);
        
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_list_items", 400);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_list_items/#", 401);
        
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists_history", 500);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_lists_history/#", 501);
        
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_list_items_history", 600);
        uriMatcher.addURI("com.midato.shopberryprovider", "shopping_list_items_history/#", 601);
        
        uriMatcher.addURI("com.midato.shopberryprovider", "product_photo", 700);
        uriMatcher.addURI("com.midato.shopberryprovider", "product_photo/#", 701);
        
        uriMatcher.addURI("com.midato.shopberryprovider", "alarm_notifications", 800);
        // Pending and expired carry no stored flag. Query and delete compare notify_time with the
        // current time in milliseconds at the moment of the call.
        uriMatcher.addURI("com.midato.shopberryprovider", "alarm_notifications/pending", 801);
        uriMatcher.addURI("com.midato.shopberryprovider", "alarm_notifications/expired", 802);
        
        uriMatcher.addURI("com.midato.shopberryprovider", "search_suggest_shortcut", 12020);
        uriMatcher.addURI("com.midato.shopberryprovider", "search_suggest_shortcut/*", 12020);
        
        countProjectionMap = new HashMap<String, String>();
        countProjectionMap.put(BaseColumns._COUNT, "COUNT(*)");
	}
	
	
	/**
	 * Set in onCreate. It stays null if helper creation throws, and every data method then fails
	 * when it asks this helper for a database.
	 */
	private ShopBerryDatabaseHelper dbHelper;
	
	/**
	 * Handles "limit" parameter in a query and produce a string to be passed to
	 * SQLiteQueryBuilder.query method.
	 */
	private static String parseLimit(Uri uri) {
	    // Scans the raw encoded query text rather than parsed parameters. The value of the first
	    // occurrence of limit followed by '=' is decoded and kept only if it parses as a
	    // non-negative int. A null result means no LIMIT clause.
	    String limitParam = null;

	    // Trying to extract limit encoded in the URI
	    String encodedQuery = uri.getEncodedQuery();

	    // Without a query string there is nothing to scan, and the result stays null.
	    if (encodedQuery != null) {
	        int queryLength = encodedQuery.length();
	        int paramLength = "limit".length();
	        int offset = 0;

	        while (true) {
	            // Example: for "a=1&limit=20" the name is found at index 4, offset moves to 9, the
	            // next character is '=', so the value starts at 10, and since no '&' follows, the
	            // value is "20".
	            int startIndex = encodedQuery.indexOf("limit", offset);
	            if (startIndex == -1) {
	                break;
	            }

	            // Moving offset past the name makes the next indexOf start after this hit. Because
	            // of this, the continue below makes progress. For "limitless=1&limit=3", the first
	            // hit is rejected because the next character is 'l', and the second hit yields
	            // "3".
	            offset = startIndex + paramLength;
	            // Stop if the query ends right after the parameter name
	            if (queryLength == offset) {
	                break;
	            }

	            if (encodedQuery.charAt(offset) != '=') {
	                // This is possibly not the parameter we are looking for
	                continue;
	            }

	            // Parameter name has been found, trying to extract its value.
	            ++offset;
	            // The value runs up to the next '&', or to the end of the query when it is the
	            // last parameter.
	            int ampIndex = encodedQuery.indexOf('&', offset);

	            if (ampIndex == -1) {
	                // Uri.decode turns percent escapes back into characters before the number is
	                // parsed.
	                limitParam = Uri.decode(encodedQuery.substring(offset));
	            } else {
	                limitParam = Uri.decode(encodedQuery.substring(offset, ampIndex));
	            }
	            break;
	        }
	    }

	    // Sanitizing the value of limit parameter to extract just a non-negative integer.
	    String result = null;

	    if (limitParam != null) {
	        try {
	            // Re-serialising the parsed int normalises the text: "007" becomes "7". A value of
	            // "-5" gives null because of the sign check, and "abc" gives null through the
	            // caught exception.
	            int limit = Integer.parseInt(limitParam);

	            if (limit >= 0) {
	                result = String.valueOf(limit);
	            }
	        } catch (NumberFormatException nfe) {
	            // ignoring exception
	        }
	    }

	    // Passed as the limit argument of SQLiteQueryBuilder.query, where null leaves the result
	    // size unrestricted.
	    return result;

	}
	
	/**
	 * A plain table. The contract's projection map decides which column names callers may request
	 * and what each one maps to.
	 */
	private static void applyShoppingListTable(SQLiteQueryBuilder builder) {

		builder.setTables("shopping_list");
		builder.setProjectionMap(ShoppingListContract.PROJECTION_MAP);
	}
	
	
	/**
	 * Joins only as far as the projection needs. product is joined when product_name is requested.
	 * product_category is joined only when product_name and category_title are both requested,
	 * because its ON clause uses product.product_category_id and so needs product already joined.
	 */
	private static void applyShoppingListItemJoins(SQLiteQueryBuilder builder, String[] projectionIn) {

	    StringBuilder tableNames = new StringBuilder();
	    tableNames.append("shopping_list_item");
	    
	    if( ShopBerryDatabaseHelper.contains(projectionIn, "product_name")) {
	    	
	    	tableNames.append(" JOIN ");
		    tableNames.append("product");
		    tableNames.append(" ON ");
		    tableNames.append("product");
		    tableNames.append(".");
		    tableNames.append("_id");
		    tableNames.append("=");
		    tableNames.append("shopping_list_item");
		    tableNames.append(".");
		    tableNames.append("product_id");
	    	
	    }
	    
	    // Example: the projection {_id, product_name, category_title} yields shopping_list_item
	    // JOIN product ON product._id=shopping_list_item.product_id JOIN product_category ON
	    // product.product_category_id=product_category._id. A projection with category_title alone
	    // adds no join.
	    if( ShopBerryDatabaseHelper.contains(projectionIn, "product_name") && ShopBerryDatabaseHelper.contains(projectionIn, "category_title")) {
	    
		    tableNames.append(" JOIN ");
		    tableNames.append("product_category");
		    tableNames.append(" ON ");
		    tableNames.append("product");
		    tableNames.append(".");
		    tableNames.append("product_category_id");
		    tableNames.append("=");
		    tableNames.append("product_category");
		    tableNames.append(".");
		    tableNames.append("_id");
	    
	    }
	    
	    builder.setTables(tableNames.toString());
	    builder.setProjectionMap(ShoppingListItemContract.PROJECTION_MAP);
	    // The builder already holds the String from toString, so clearing the buffer leaves the
	    // tables unchanged.
	    tableNames.setLength(0);
	}
	
	/**
	 * The GLOB filter is written into the table expression, after a literal WHERE, not added
	 * through appendWhere. The search term must therefore be inlined as an SQL string literal
	 * rather than bound as an argument. The term is normalized the same way insert and update fill
	 * normalized_name, so both sides compare in one form.
	 */
	private static void applyProductSearch(SQLiteQueryBuilder builder, String[] projectionIn, String query, boolean fullMatch) {

		StringBuilder tableNames = new StringBuilder();
	    tableNames.append("product");
	    
	    // The category join is added only when category_title is requested, using the same ON
	    // clause as applyProductTable.
	    if( ShopBerryDatabaseHelper.contains(projectionIn, "category_title")) {
	    	tableNames.append(" JOIN ");
		    tableNames.append("product_category");
		    tableNames.append(" ON ");
		    tableNames.append("(");
		    tableNames.append("product");
		    tableNames.append(".");
		    tableNames.append("product_category_id");
		    tableNames.append("=");
		    tableNames.append("product_category");
		    tableNames.append(".");
		    tableNames.append("_id");
		    tableNames.append(")");
	    }
	    
	    StringBuilder selection = new StringBuilder();
	    selection.append(" WHERE ");
	    selection.append("normalized_name");
	    selection.append(" GLOB '");
	    
	    // A partial match wraps the term in * so GLOB finds it anywhere in the name. For a
	    // normalized term n, partial match gives GLOB '*n*' and full match gives GLOB 'n', so the
	    // whole normalized name must match.
	    if(!fullMatch) {
	    	selection.append("*");
	    }
	    
	    // Quotes are doubled so the value stays inside the SQL string literal
	    selection.append(StringNormalizer.getInstance().normalize(query).replace("'", "''"));
	    
	    if(!fullMatch) {
	    	selection.append("*");
	    }
	    
	    selection.append("'");
	    
	    tableNames.append(selection);
	    
	    builder.setTables(tableNames.toString());
	    builder.setProjectionMap(ProductColumns.projectionMap);
	    tableNames.setLength(0);
	}
	
	/**
	 * Returns a new array of Strings with the given element prepended.
	 */
	private static String[] prependArg(String[] arr, String newElement) {
	    // Used by query so that an id taken from the path binds to the first '?'.
	    // SQLiteQueryBuilder places the appendWhere text before the caller's selection, so the id
	    // must be first in the argument array. Example: {"x"} with "5" becomes {"5","x"}, and null
	    // becomes {"5"}.
	    String [] result;
	    if(arr == null) {
	        result = new String[1];
	        result[0] = newElement;
	    } else {
	        result = new String[arr.length + 1];
	        result[0] = newElement;
	        System.arraycopy(arr, 0, result, 1, arr.length);
	    }
	    
	    return result;
	}
	
	/**
	 * Always joins item to product to category. The map exposes only category_title, category_code
	 * and _count, where _count is COUNT(product._id). Together with query's GROUP BY
	 * category_title, each row is one category and its number of items. Example: two items in
	 * category A and one in B give (A,2) and (B,1). Because these are inner joins, items whose
	 * product or category row is missing are not counted.
	 */
	private static void applyShoppingListCategoryJoins(SQLiteQueryBuilder builder) {

	    StringBuilder tableNames = new StringBuilder();
	    tableNames.append("shopping_list_item");
	    
	    tableNames.append(" JOIN ");
	    tableNames.append("product");
	    tableNames.append(" ON ");
	    tableNames.append("product");
	    tableNames.append(".");
	    tableNames.append("_id");
	    tableNames.append("=");
	    tableNames.append("shopping_list_item");
	    tableNames.append(".");
	    tableNames.append("product_id");
	    
	    tableNames.append(" JOIN ");
	    tableNames.append("product_category");
	    tableNames.append(" ON ");
	    tableNames.append("product");
	    tableNames.append(".");
	    tableNames.append("product_category_id");
	    tableNames.append("=");
	    tableNames.append("product_category");
	    tableNames.append(".");
	    tableNames.append("_id");
	    
	    
	    builder.setTables(tableNames.toString());
	    // A fresh map is built on each call, so any change to this map stays local to one builder.
	    HashMap<String, String> projectionMap = new HashMap<String, String>();
	    projectionMap.put("category_title", "product_category" + "." + "category_title");
	    projectionMap.put("category_code", "product_category" + "." + "category_code");
	    projectionMap.put(BaseColumns._COUNT, "COUNT(" + "product._id" + ") AS " + BaseColumns._COUNT);
	    builder.setProjectionMap(projectionMap);
	    tableNames.setLength(0);
	}
	
	
	/**
	 * The products table on its own, plus the category join when category_title is among the
	 * requested columns. ProductColumns.projectionMap decides which names resolve.
	 */
	private static void applyProductTable(SQLiteQueryBuilder builder, String[] projectionIn) {

	    StringBuilder tableNames = new StringBuilder();
	    tableNames.append("product");
	    
	    if (ShopBerryDatabaseHelper.contains(projectionIn, "category_title")) {

	        tableNames.append(" JOIN ");
	        tableNames.append("product_category");
	        tableNames.append(" ON ");
	        tableNames.append("(");
	        tableNames.append("product");
	        tableNames.append(".");
	        tableNames.append("product_category_id");
	        tableNames.append("=");
	        tableNames.append("product_category");
	        tableNames.append(".");
	        tableNames.append("_id");
	        tableNames.append(")");
	    }

	    builder.setTables(tableNames.toString());
	    builder.setProjectionMap(ProductColumns.projectionMap);
	    tableNames.setLength(0);
	}
	
	/**
	 * Categories need no join. The category map fixes which columns are readable.
	 */
	private static void applyProductCategoryTable(SQLiteQueryBuilder builder) {

		builder.setTables("product_category");
	    builder.setProjectionMap(CategoryColumns.projectionMap);

	}
	
	/**
	 * Uses LEFT JOINs, so history items remain in the result when their product row is gone or has
	 * no category. Their product and category columns then come back as null. As in the other
	 * helpers, the joins are added only when category_title is requested.
	 */
	private static void applyShoppingListItemHistoryJoins(SQLiteQueryBuilder builder, String[] projectionIn) {

		StringBuilder tableNames = new StringBuilder();
	    tableNames.append("shopping_list_item_history");
	    
	    if( ShopBerryDatabaseHelper.contains(projectionIn, "category_title")) {
	    
	    	tableNames.append(" LEFT JOIN ");
		    tableNames.append("product");
		    tableNames.append(" ON ");
		    tableNames.append("(");
		    tableNames.append("shopping_list_item_history");
		    tableNames.append(".");
		    tableNames.append("product_id");
		    tableNames.append("=");
		    tableNames.append("product");
		    tableNames.append(".");
		    tableNames.append("_id");
		    tableNames.append(") ");
		    
		    tableNames.append(" LEFT JOIN ");
		    tableNames.append("product_category");
		    tableNames.append(" ON ");
		    tableNames.append("(");
		    tableNames.append("product");
		    tableNames.append(".");
		    tableNames.append("product_category_id");
		    tableNames.append("=");
		    tableNames.append("product_category");
		    tableNames.append(".");
		    tableNames.append("_id");
		    tableNames.append(")");
	    
	    }
	    
	    builder.setTables(tableNames.toString());
	    builder.setProjectionMap(ShoppingListItemHistoryContract.PROJECTION_MAP);
	}
	
	/**
	 * Plain history-list table with its contract's projection map.
	 */
	private static void applyShoppingListHistoryTable(SQLiteQueryBuilder builder) {

		builder.setTables("shopping_list_history");
		builder.setProjectionMap(ShoppingListHistoryContract.PROJECTION_MAP);
	}
	
	/**
	 * Plain photo table; PhotoColumns decides which columns may be read.
	 */
	private static void applyProductPhotoTable(SQLiteQueryBuilder builder) {
	    builder.setTables("product_photo");
	    builder.setProjectionMap(PhotoColumns.projectionMap);
	}
	
	/**
	 * Plain alarm table. The pending and expired filters are added by query, not here.
	 */
	private static void applyAlarmNotificationTable(SQLiteQueryBuilder builder) {
	    builder.setTables("alarm_notification");
	    builder.setProjectionMap(AlarmNotificationColumns.projectionMap);
	}

	
	
	
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {

		// These three stay null. They exist only to fill the argument list of the cursor query in
		// the shopping_lists case.
		String sortOrder, groupBy, having;
		sortOrder = groupBy = having = null;
        
        int rowsDeleted = 0;
		
		int match = uriMatcher.match(uri);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		switch (match) {
		
			case 101: { // products/#
				
				// Segment 1 is digits only, because # matched it. Example: products/42 with where
				// "favorites=1" gives "_id=42  AND favorites=1", and the caller's whereArgs bind
				// to any '?' in the caller's part.
				String productId = uri.getPathSegments().get(1);
				
				String whereClause = "_id" + "=" +  productId + " " +
						(where == null ? "" : " AND " + where);
				
				rowsDeleted = db.delete("product", whereClause, whereArgs);
				
				break;
			}
			
			case 802: { // alarm_notifications/expired
				
				// Rows whose notify_time is earlier than the current time in milliseconds are
				// deleted. A row exactly at the current millisecond is kept.
				String whereClause = "notify_time" + "<" +  System.currentTimeMillis() + " " +
						(where == null ? "" : " AND " + where);
				
				rowsDeleted = db.delete("alarm_notification", whereClause, whereArgs);
				
				break;
			}
			
			case 800: { // alarm_notifications
				
				rowsDeleted = db.delete("alarm_notification", where, whereArgs);
				
				break;
			}
			
			case 100: { // products
				
				// A null where is passed as an empty string. Any other where is passed through
				// unchanged, so the caller's clause alone decides which products go.
				rowsDeleted = db.delete("product", where==null? "" : where, whereArgs);
				
				break;
			}
			
			case 201: { // product_categories/#
				
				// Example: product_categories/3 gives "system_type!=1 AND _id=3 ", so a system
				// category makes this delete return 0.
				String categoryId = uri.getPathSegments().get(1);
				
				// System categories are never deleted
				String whereClause = "system_type" + "!=1 AND _id=" + categoryId + " " +
									 (where == null ? "" : " AND " + where);
				
				rowsDeleted = db.delete("product_category", whereClause, whereArgs);
				
				break;
			}
			
			
			case 200: { // product_categories
				
				// The system_type guard also applies to bulk deletes, so no caller-supplied where
				// can remove a system category through this path.
				String whereClause = "system_type" + "!=1 " + 
						(where == null ? "" : " AND " + where);
				
				rowsDeleted = db.delete("product_category", whereClause, whereArgs);
				
				break;
			}
			
			case 300: { // shopping_lists
				
				Cursor c;
				
				// First collects the ids of the lists the where selects, then removes each list's
				// items one list at a time. Only column 0 is read. This must happen before the
				// lists are deleted, because afterwards the same where would no longer find them.
				c = db.query("shopping_list", new String[] {"_id", "_id"}, where, whereArgs, groupBy, having, sortOrder); 
				try {
					while(c.moveToNext()) {
						db.delete("shopping_list_item", "list_id" + "=?", new String[] {c.getString(0)});
					}
				} finally {
					c.close();
				}
				
				// The count returned covers only list rows. Item rows removed above are not
				// included.
				rowsDeleted = db.delete("shopping_list", where, whereArgs);
				break;
			}
			
			case 301: { // shopping_lists/#
				
				// Removes only the list row. This branch deletes no items itself, unlike the bulk
				// shopping_lists case.
				String listId = uri.getPathSegments().get(1);
				String newWhere = "_id" + "=" + listId + " " + (where == null ? "" : " AND " + where);
				
				rowsDeleted = db.delete("shopping_list", newWhere, whereArgs);
				break;
			}
			
			case 400: { // shopping_list_items
				
				rowsDeleted = db.delete("shopping_list_item", where, whereArgs);
				break;
			}
			
			case 401: { // shopping_list_items/#
				
				String itemId = uri.getPathSegments().get(1);
				String whereClause = "_id" + "=" + itemId + " " + (where == null ? "" : " AND " + where);
				
				rowsDeleted = db.delete("shopping_list_item", whereClause, whereArgs);
				break;
			}
			
			case 319: { // shopping_lists/remove_duplicates/#
				
				// Segment 2 holds the list id, after the remove_duplicates word.
				String shoppingListId = uri.getPathSegments().get(2);
				
				// Keeps a single item per product in the list
				db.execSQL("DELETE FROM shopping_list_item" + 
						" WHERE _id NOT IN" +
						" (SELECT _id" +
					" FROM shopping_list_item" + 
					" WHERE list_id=" + shoppingListId + 
					" GROUP BY product_id)" +
					" AND list_id=" + shoppingListId);
				
				break;
				}
			
			case 500: { // shopping_lists_history
				
				rowsDeleted = db.delete("shopping_list_history", where, whereArgs);
				break;
			}
			
			case 600: { // shopping_list_items_history
				
				rowsDeleted = db.delete("shopping_list_item_history", where, whereArgs);
				break;
			}
			
			case 701: { // product_photo/#
				
				String photoId = uri.getPathSegments().get(1);
				String whereClause = "_id" + "=" + photoId + " " + (where == null ? "" : " AND " + where);
				
				rowsDeleted = db.delete("product_photo", whereClause, whereArgs);
				break;
			}

		
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		
		}
		
		// Observers of the request URI are notified even when no row was deleted, and after the
		// raw-SQL case.
		getContext().getContentResolver().notifyChange(uri,  null);
		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {

		String mimeType = null;
		
		switch (uriMatcher.match(uri)) {
			
			case 101:
			case 106:{
				mimeType = "vnd.android.cursor.item/vnd.shopberry.product";
				break;
			}
			
			case 100: 
			case 107:
			case 104: {
				mimeType = "vnd.android.cursor.dir/vnd.shopberry.product";
				break;
			}
			
			case 200: {
				mimeType = "vnd.android.cursor.dir/vnd.shopberry.product_category";
				break;
			}
			
			case 201:
			case 202:{
				mimeType = "vnd.android.cursor.item/vnd.shopberry.product_category";
				break;
			}
			
			case 310:
			case 302:
			case 304:
			case 400:{
				mimeType = "vnd.android.cursor.dir/vnd.shopberry.shopping_list_item";
				break;
			}
			
			case 300: {
				mimeType = "vnd.android.cursor.dir/vnd.shopberry.shopping_list";
				break;
			}
			
			case 301: {
				mimeType = "vnd.android.cursor.item/vnd.shopberry.shopping_list";
				break;
			}
			
			case 401: {
				mimeType = "vnd.android.cursor.item/vnd.shopberry.shopping_list_item";
				break;
			}
			
			case 500: {
				mimeType = "vnd.android.cursor.dir/vnd.shopberry.shopping_lists_history";
				break;
			}
			
			case 501: {
				mimeType = "vnd.android.cursor.item/vnd.shopberry.shopping_lists_history";
				break;
			}
			
			case 600: {
				mimeType = "vnd.android.cursor.dir/vnd.shopberry.shopping_list_items_history";
				break;
			}
			
			case 601: {
				mimeType = "vnd.android.cursor.item/vnd.shopberry.shopping_list_items_history";
				break;
			}
			
			case 700: {
				mimeType = "vnd.android.cursor.dir/vnd.shopberry.product_photo";
				break;
			}
			
			case 701: {
				mimeType = "vnd.android.cursor.item/vnd.shopberry.product_photo";
				break;
			}
			
			case 800:
			case 802:
			case 801: {
				mimeType = "vnd.android.cursor.dir/vnd.midato.alarm_notification";
				break;
			}
			
			// The suggestion types use the search framework's suggest subtype rather than a
			// shopberry type.
			case 12020: {
				mimeType = "vnd.android.cursor.item/vnd.android.search.suggest";
				break;
			}
			
			case 12022: {
				mimeType = "vnd.android.cursor.dir/vnd.android.search.suggest";
				break;
			}
			
		}
		
		return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

	     long newRowId = 0;

	     String nullColumnHack = null;
	     Uri rowUri = null;
	     
	     SQLiteDatabase db = dbHelper.getWritableDatabase();
	     
	     switch(uriMatcher.match(uri)) {
	     
	     	case 100: { // products
	     		
	     		// Skipping here does not return quietly. newRowId stays 0, and the method ends in
	     		// the "Failed to insert row" exception.
	     		if(values==null || values.size()==0) {
	     			break;
	     		}
	     		
	     		if(!values.containsKey("product_name")) {
	     			throw new SQLException("Failed to insert product: name is empty. Uri " + uri);
	     		}
	     		
	     		// Defaults written into the caller's values: measure "pcs" and system_type 0.
	     		// system_type 0 keeps the category delete guard and similar checks from treating
	     		// the product as a system entry.
	     		if(!values.containsKey("measure")) { 
	     			values.put("measure", "pcs");
	     		}
	     		
	     		if(!values.containsKey("system_type")) {
	     			values.put("system_type", 0);
	     		}
	     		
	     		if(!values.containsKey("normalized_name")) {
	     			// normalized_name is derived from product_name so that the filter and
	     			// suggestion GLOB searches, which normalize their term the same way, can find
	     			// the product. A caller-supplied normalized_name is kept as given. The cast
	     			// expects product_name to be a String.
	     			values.put("normalized_name", StringNormalizer.getInstance().normalize((String)values.get("product_name")));
	     		}
	     		
	     		nullColumnHack = "photo_name";
	     		
	     		newRowId = db.insert("product", nullColumnHack, values);
	     		
	     		break;
	     	}
	     	
	     	case 200: { // product_categories
	     		
	     		if(values==null || values.size()==0) {
	     			break;
	     		}
	     		
	     		if(!values.containsKey("category_title")) {
	     			throw new SQLException("Failed to insert product category: title is empty. Uri " + uri);
	     		}
	     		
	     		// New categories default to system_type 0, so the delete paths may remove them
	     		// later.
	     		if(!values.containsKey("system_type")) {
	     			values.put("system_type", 0);
	     		}
	     		
	     		nullColumnHack = "category_title";
	     		
	     		newRowId = db.insert("product_category", nullColumnHack, values);
	     		
	     		break;
	     	}
	     	
	     	case 300: { // shopping_lists
	     		
	     		if(values==null || values.size()==0) {
	     			break;
	     		}
	     		
	     		if(!values.containsKey("title")) {
	     			throw new SQLException("Failed to insert shopping list: title is empty. Uri " + uri);
	     		}
	     		
	     		nullColumnHack = "title";
	     		
	     		newRowId = db.insert("shopping_list", nullColumnHack, values);
	     		
	     		break;
	     	}
	     	
	     	case 400: { // shopping_list_items
	     		
	     		if(values==null || values.size()==0) {
	     			break;
	     		}
	     		
	     		// Both the product and the owning list must be named. Nothing here checks that
	     		// those rows exist.
	     		if(!values.containsKey("product_id")) {
	     			throw new SQLException("Failed to insert shopping list item: product is not defined. Uri " + uri);
	     		}
	     		
	     		if(!values.containsKey("list_id")) {
	     			throw new SQLException("Failed to insert shopping list item: shopping list is not defined. Uri " + uri);
	     		}
	     		
	     		if(!values.containsKey("checked")) {
	     			// A new item counts as unchecked, so it shows under unchecked_items and is not
	     			// counted by recalculate_checked_items.
	     			values.put("checked", 0);
	     		}
	     		
	     		nullColumnHack = "product_id";
	     		
	     		newRowId = db.insert("shopping_list_item", nullColumnHack, values);
	     		
	     		break;
	     	}
	     	
	     	case 500: { // shopping_lists_history
	     		
	     		if(values==null || values.size()==0) {
	     			break;
	     		}
	     		
	     		if(!values.containsKey("title")) {
	     			throw new SQLException("Failed to insert shopping list history: title is empty. Uri " + uri);
	     		}
	     		
	     		// checked_out_time is always set to the current time in milliseconds, overwriting
	     		// any value the caller supplied.
	     		values.put("checked_out_time", new Date().getTime());
	     		nullColumnHack = "title";
	     		
	     		newRowId = db.insert("shopping_list_history", nullColumnHack, values);
	     		
	     		break;
	     	}
	     	
	     	case 600: { // shopping_list_items_history
	     		
	     		if(values==null || values.size()==0) {
	     			break;
	     		}
	     		
	     		// History items store product_name themselves, so they stay readable after the
	     		// product row is deleted, which is what the LEFT JOINs in
	     		// applyShoppingListItemHistoryJoins allow for.
	     		if(!values.containsKey("product_name")) {
	     			throw new SQLException("Failed to insert shopping list item history: product name is not defined. Uri " + uri);
	     		}
	     		
	     		if(!values.containsKey("history_list_id")) {
	     			throw new SQLException("Failed to insert shopping list item history: shopping list history is not defined. Uri " + uri);
	     		}
	     		
	     		nullColumnHack = "product_name";
	     		
	     		newRowId = db.insert("shopping_list_item_history", nullColumnHack, values);
	     		
	     		break;
	     	}
	     	
	     	case 700: { // product_photo
	     		
	     		if(values==null || values.size()==0) {
	     			break;
	     		}
	     		
	     		if(!values.containsKey("photo_blob")) {
	     			throw new SQLException("Failed to insert product photo: photo BLOB is not defined. Uri " + uri);
	     		}
	     		
	     		if(!values.containsKey("product_id")) {
	     			throw new SQLException("Failed to insert product photo: product ID is not defined. Uri " + uri);
	     		}
	     		
	     		nullColumnHack = "photo_blob";
	     		
	     		newRowId = db.insert("product_photo", nullColumnHack, values);
	     		
	     		break;
	     	}
	     	
	     	case 800: { // alarm_notifications
	     		
	     		 if(values==null || values.size()==0) {
		     			break;
		     		}
		     		
		     		// notify_time is the only required column. The pending and expired views
		     		// depend on it.
		     		if(!values.containsKey("notify_time")) {
		     			throw new SQLException("Failed to insert alarm notification: notify time is not defined. Uri " + uri);
		     		}
		     		
		     		nullColumnHack = "owner_type";
		     		
		     		newRowId = db.insert("alarm_notification", nullColumnHack, values);
		     		
		     		break;
	     	}
	     	
	     	
	     	// Reached for unknown URIs and for codes without an insert case, including every /#
	     	// single-row path.
	     	default:
	     		throw new IllegalArgumentException("Unknown URI " + uri);
	     
	     }
	     
	     // SQLiteDatabase.insert returns -1 on failure. That value, and the 0 left by skipped
	     // cases, both end in the SQLException below.
	     if(newRowId>0) {
	    	 rowUri = ContentUris.withAppendedId(uri, newRowId);
	    	 
	    	 getContext().getContentResolver().notifyChange(rowUri, null);
	     } else {
	    	 throw new SQLException("Failed to insert row into" + uri);
	     }
	     
	     return rowUri;
	}

	@Override
	public boolean onCreate() {

		boolean onCreated = false;
        try {
        	dbHelper = ShopBerryDatabaseHelper.getInstance(getContext());
            onCreated = true;
        } catch (RuntimeException e) {
            // Database creation failed
        }
        return onCreated;

	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor c;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
	    
	    // groupBy is set only by the category-count cases. having is never set.
	    String groupBy = null, having = null; 
	    String suggestionSearchTerm = null;
	    
	    // Read before matching, so a limit parameter applies to every route that reaches the
	    // builder.
	    String limit = parseLimit(uri);
		
		int match = uriMatcher.match(uri);
		
		switch (match) {
		
			case 100:{ // products
				
				applyProductTable(builder, projection);
				break;
			}
			
			case 302: { // shopping_lists/#/checked_items
				
				// Long.parseLong turns segment 1 back into a number. Re-serialising it below gives
				// a canonical string for the bound argument.
				long listId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListItemJoins(builder, projection);
			    // The id is prepended because the '?' in appendWhere comes before the caller's
			    // selection in the WHERE clause the builder produces.
			    selectionArgs = prependArg(selectionArgs, String.valueOf(listId));
			    // checked=1 selects ticked items. The unchecked case differs only in checked=0.
			    builder.appendWhere("shopping_list_item" + "." + "list_id" + "=? AND " + 
			    		"shopping_list_item" + "." + "checked" + "=1");
			    break;
			}
			
			case 304: { // shopping_lists/#/unchecked_items
				
				long listId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListItemJoins(builder, projection);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(listId));
			    builder.appendWhere("shopping_list_item" + "." + "list_id" + "=? AND " + 
			    		"shopping_list_item" + "." + "checked" + "=0");
			    break;
			}
			
			case 305: { // shopping_lists/#/checked_categories
				
				long listId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListCategoryJoins(builder);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(listId));
			    builder.appendWhere("shopping_list_item" + "." + "list_id" + "=? AND " + 
			    		"shopping_list_item" + "." + "checked" + "=1");
			    // Grouping by category_title makes the _count column from
			    // applyShoppingListCategoryJoins count the ticked items of each category.
			    groupBy = "product_category" + "." + "category_title";
			    break;
			}
			
			case 306: { // shopping_lists/#/unchecked_categories
				
				long listId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListCategoryJoins(builder);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(listId));
			    builder.appendWhere("shopping_list_item" + "." + "list_id" + "=? AND " + 
			    		"shopping_list_item" + "." + "checked" + "=0");
			    groupBy = "product_category" + "." + "category_title";
			    break;
			}
			
			// Same per-category count as above, but over all items of the list, ticked or not.
			case 311: { // shopping_lists/#/categories
				
				long listId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListCategoryJoins(builder);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(listId));
			    builder.appendWhere("shopping_list_item" + "." + "list_id" + "=? ");
			    groupBy = "product_category" + "." + "category_title";
			    break;
			}
			
			case 310: { // shopping_lists/#/items
				
				long listId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListItemJoins(builder, projection);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(listId));
			    builder.appendWhere("shopping_list_item" + "." + "list_id" + "=? ");
			    break;
			}
			
			case 101: { // products/#
				
				// ContentUris.parseId reads the last path segment, which here is the number after
				// products.
				long productId = ContentUris.parseId(uri);
				
				applyProductTable(builder, projection);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(productId));
			    builder.appendWhere("product" + "." + "_id" + "=?");
			    break;
			}
			
			case 105: { // products/categories
				
				// Per-category product counts over the whole catalogue. This uses the same joins
				// and map as applyShoppingListCategoryJoins, but starts from product instead of
				// list items, so categories with no products do not appear.
				StringBuilder tableNames = new StringBuilder();
			    tableNames.append("product");
			    
			    tableNames.append(" JOIN ");
			    tableNames.append("product_category");
			    tableNames.append(" ON ");
			    tableNames.append("product");
			    tableNames.append(".");
			    tableNames.append("product_category_id");
			    tableNames.append("=");
			    tableNames.append("product_category");
			    tableNames.append(".");
			    tableNames.append("_id");
			    
			    builder.setTables(tableNames.toString());
			    HashMap<String, String> projectionMap = new HashMap<String, String>();
			    projectionMap.put("category_title", "product_category" + "." + "category_title");
			    projectionMap.put("category_code", "product_category" + "." + "category_code");
			    projectionMap.put(BaseColumns._COUNT, "COUNT(" + "product._id" + ") AS " + BaseColumns._COUNT);
			    builder.setProjectionMap(projectionMap);
			    tableNames.setLength(0);
			    groupBy = "product_category" + "." + "category_title";
			    
				break;
			}
			
			case 107: { // products/favorites
				
				// Adding the where before applyProductTable is fine, because that helper sets only
				// the tables and projection map and leaves the builder's where text in place.
				builder.appendWhere("product.favorites" + "=1");
				applyProductTable(builder, projection);
				break;
			}
			
			case 301: { // shopping_lists/#
				
				long listId = ContentUris.parseId(uri);
				
				// The column is unqualified here because shopping_list is the only table.
				applyShoppingListTable(builder);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(listId));
			    builder.appendWhere("_id" + "=?");
			    break;
			}
			
			case 400: { // shopping_list_items
				
				applyShoppingListItemJoins(builder, projection);
				break;
			}
			
			case 401:{ // shopping_list_items/#
				
				long itemId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListItemJoins(builder, projection);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(itemId));
			    builder.appendWhere("shopping_list_item" + "." + "_id" + "=?");
			    break;
			}
			
			case 300: { // shopping_lists
				
				applyShoppingListTable(builder);
				break;
			}
			
			case 104:{ // products/filter/*
				
				String filterValue = "";
				
				// The term is the third path segment, returned already percent-decoded by
				// getLastPathSegment, and it is searched with surrounding wildcards.
				if(uri.getPathSegments().size()>2) {
	        		filterValue = uri.getLastPathSegment();
	        	}
				
				applyProductSearch(builder, projection, filterValue, false);
				break;
			}
			
			case 106: { // products/filter_full_match/*
				
				String filterValue = "";
				
				if(uri.getPathSegments().size()>2) {
	        		filterValue = uri.getLastPathSegment();
	        	}
				
				// The same path shape, but the normalized name must match the whole term, which
				// suits checking whether a product name already exists.
				applyProductSearch(builder, projection, filterValue, true);
				break;
			}
			
			case 201: { // product_categories/#
				
				long categoryId = ContentUris.parseId(uri);
				
				applyProductCategoryTable(builder);
			    selectionArgs = prependArg(selectionArgs, String.valueOf(categoryId));
			    builder.appendWhere("_id" + "=?");
			    break;
			}
			
			case 200: { // product_categories
				
				applyProductCategoryTable(builder);
				break;
			}
			
			case 202: { // product_categories/default
				
				applyProductCategoryTable(builder);
				// Selects the categories flagged as default.
				builder.appendWhere("default_category" + "=1");
				break;
			}
			
			case 500: { // shopping_lists_history
				
				applyShoppingListHistoryTable(builder);
				break;
			}
			
			case 501: { // shopping_lists_history/#
				
				long historyId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListHistoryTable(builder);
				selectionArgs = prependArg(selectionArgs, String.valueOf(historyId));
			    builder.appendWhere("_id" + "=?");
				break;
			}
			
			case 600: { // shopping_list_items_history
				
				applyShoppingListItemHistoryJoins(builder, projection);
				break;
			}
			
			case 601: { // shopping_list_items_history/#
				
				long historyItemId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyShoppingListItemHistoryJoins(builder, projection);
				selectionArgs = prependArg(selectionArgs, String.valueOf(historyItemId));
			    // The column is qualified because the LEFT JOINs can bring in product and
			    // product_category, which also have _id.
			    builder.appendWhere("shopping_list_item_history" + "." + "_id" + "=?");
				break;
			}
			
			case 700: { // product_photo
				
				applyProductPhotoTable(builder);
				break;
			}
			
			case 701: { // product_photo/#
				
				long photoId = Long.parseLong(uri.getPathSegments().get(1));
				
				applyProductPhotoTable(builder);
				selectionArgs = prependArg(selectionArgs, String.valueOf(photoId));
			    builder.appendWhere("_id" + "=?");
				
				break;
			}
			
			case 800: { // alarm_notifications
				applyAlarmNotificationTable(builder);
				break;
			}
			
			case 801: { // alarm_notifications/pending
				applyAlarmNotificationTable(builder);
				// Strict comparisons: a notification due exactly at the current millisecond is
				// neither pending nor expired.
				builder.appendWhere("notify_time" + ">" + System.currentTimeMillis());
				break;
			}
			
			case 802: { // alarm_notifications/expired
				applyAlarmNotificationTable(builder);
				builder.appendWhere("notify_time" + "<" + System.currentTimeMillis());
				break;
			}
			
			case 12022: { // products/search_suggest_query
				
				// For the bare path, the last segment is search_suggest_query itself. The check
				// below treats it like a blank term.
				suggestionSearchTerm = uri.getLastPathSegment();
				String filterValue;
				if(suggestionSearchTerm==null || "".equals(suggestionSearchTerm.trim()) || "search_suggest_query".equals(suggestionSearchTerm)) {
					// A bare "*" matches every product with a non-null normalized_name.
					filterValue = "*";
				} else {
					// Quotes are doubled so the value stays inside the SQL string literal
					filterValue = "*" + StringNormalizer.getInstance().normalize(suggestionSearchTerm).replace("'", "''") + "*";
				}
				
				// The filter goes into the table expression, as in applyProductSearch. Because the
				// category join is an inner join, products without a matching category are never
				// suggested.
				StringBuilder tableNames = new StringBuilder();
			    tableNames.append("product");
			    tableNames.append(" JOIN ");
			    tableNames.append("product_category");
			    tableNames.append(" ON ");
			    tableNames.append("(");
			    tableNames.append("product");
			    tableNames.append(".");
			    tableNames.append("product_category_id");
			    tableNames.append("=");
			    tableNames.append("product_category");
			    tableNames.append(".");
			    tableNames.append("_id");
			    tableNames.append(")");
			    
			    tableNames.append(" WHERE ");
			    tableNames.append("normalized_name");
			    tableNames.append(" GLOB ");
			    tableNames.append("'" + filterValue + "'");
			    
			    builder.setTables(tableNames.toString());
			    // suggestProjectionMap maps to the column names the search framework reads from
			    // suggestion cursors.
			    builder.setProjectionMap(ProductColumns.suggestProjectionMap);
			    
			    tableNames.setLength(0);
			    
			    // Without a search term the most bought products come first
			    if("*".equals(filterValue)) {
			    	sortOrder = "product.bought_count" + " DESC";
			    }
				
				break;
			}
			
			case 12020: { // search_suggest_shortcut
				
				// Suggestion shortcuts are not supported
				return null;
			}
		
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			
		}
		
		// Applies to any route. Example: projection {_count} on products/favorites returns one row
		// with COUNT(*) of favourite products. On the category routes it replaces their per-group
		// _count mapping.
		if (projection != null && projection.length == 1 && BaseColumns._COUNT.equals(projection[0])) {
            builder.setProjectionMap(countProjectionMap);
        }
		
		// The builder combines its appendWhere text with the caller's selection, and the prepended
		// id binds first.
		c = builder.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
		
		if(c!=null) {
			// Registering the request URI lets the notifyChange calls in insert, update and delete
			// on that URI mark this cursor's data as changed.
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		
		if(12022 == match) {
			
			// No matches: offer a single suggestion row with the typed term
			if(c==null || c.getCount()==0) {
				if(c!=null && !c.isClosed()) {
            		c.close();
            	}
				MatrixCursor extras = new MatrixCursor(ProductColumns.suggestProjection);
	            // Values follow the column order of ProductColumns.suggestProjection: id "0", the
	            // typed term, a localized description, "0", and the term again. A blank or bare
	            // search gives a null term here.
	            extras.addRow(new String[] {"0", suggestionSearchTerm, getContext().getString(R.string.shopberry_search_suggest_description), "0", suggestionSearchTerm});
	            c = extras;
			} 
		}
		
		return c;
	}
	

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

		int rowsUpdated = 0;
		
		int match = uriMatcher.match(uri);
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		switch(match) {
			
			case 101:{ // products/#
				
				// A renamed product gets its normalized_name recomputed, so the GLOB searches keep
				// finding it under the new name. Updates that leave the name out keep the stored
				// normalized_name.
				if(values.containsKey("product_name")) {
					values.put("normalized_name", StringNormalizer.getInstance().normalize((String)values.get("product_name")));
				}
				
				String productId = uri.getPathSegments().get(1);
				
				String whereClause = "_id" + "=" +  productId + " " +
						(where == null ? "" : " AND " + where);
				
				rowsUpdated = db.update("product", values,  whereClause, whereArgs);
				
				break;
			}
			
			case 100: { // products
				
				// The same recomputation applies to bulk updates, so every row the where selects
				// gets the normalized form of the one new name.
				if(values.containsKey("product_name")) {
					values.put("normalized_name", StringNormalizer.getInstance().normalize((String)values.get("product_name")));
				}
				
				rowsUpdated = db.update("product", values,  where, whereArgs);
				
				break;
			}
			
			case 201:{ // product_categories/#
				
				String categoryId = uri.getPathSegments().get(1);
				
				String whereClause = "_id" + "=" +  categoryId + " " +
						(where == null ? "" : " AND " + where);
				
				rowsUpdated = db.update("product_category", values,  whereClause, whereArgs);
				
				break;
			}
			
			case 200: { // product_categories
				
				rowsUpdated = db.update("product_category", values,  where, whereArgs);
				
				break;
			}
			
			case 300: { // shopping_lists
				
				rowsUpdated = db.update("shopping_list", values,  where, whereArgs);
				
				break;
			}
			
			case 301: { // shopping_lists/#
				
				String listId = uri.getPathSegments().get(1);
				
				String whereClause = "_id" + "=" +  listId + " " +
						(where == null ? "" : " AND " + where);
				
				rowsUpdated = db.update("shopping_list", values,  whereClause, whereArgs);
				
				break;
			}
			
			case 307: { // shopping_lists/recalculate_total_price/#
				
				// Segment 2 is the list id, after the action word.
				String shoppingListId = uri.getPathSegments().get(2);
				
				// Stores the sum of item prices for one list. Example: prices 2.5 and 4 give 6.5.
				// A list with no items gets NULL, since SQLite's SUM over no rows is NULL.
				db.execSQL("UPDATE shopping_list SET total_price" +
						"=( SELECT SUM(price) " +
						" FROM shopping_list_item" + 
						" WHERE list_id=" + shoppingListId + ")" + 
					" WHERE _id=" + shoppingListId);
				break;
				}
			
			case 317: { // shopping_lists/recalculate_total_price_all
				
				// Recomputes every list in one statement. The correlated subquery matches each
				// item's list_id to the shopping_list row being updated.
				db.execSQL("UPDATE shopping_list SET total_price" +
						"=( SELECT SUM(price) " +
						" FROM shopping_list_item AS item" + 
						" WHERE item.list_id=shopping_list._id)"
					);
				break;
			}
			
			case 308: { // shopping_lists/recalculate_total_items/#
				
				String shoppingListId = uri.getPathSegments().get(2);
				
				// _id is unique per item, so COUNT(DISTINCT _id) is the number of the list's
				// items, and an empty list gets 0.
				db.execSQL("UPDATE shopping_list SET total_items" +
						"=( SELECT COUNT(DISTINCT _id) " + 
						" FROM shopping_list_item" + 
						" WHERE list_id=" + shoppingListId + ")" + 
					" WHERE _id=" + shoppingListId);
				break;
			}
			
			case 318: { // shopping_lists/recalculate_total_items_all
				
				db.execSQL("UPDATE shopping_list SET total_items" +
						"=( SELECT COUNT(DISTINCT _id) " + 
						" FROM shopping_list_item AS item" + 
						" WHERE item.list_id=shopping_list._id)"
					);
				break;
			}
			
			case 309: { // shopping_lists/recalculate_checked_items/#
				
				String shoppingListId = uri.getPathSegments().get(2);
				
				// Counts only items with checked=1, the same condition the checked_items query
				// uses.
				db.execSQL("UPDATE shopping_list SET checked_items" +
						"=( SELECT COUNT(DISTINCT _id) " + 
						" FROM shopping_list_item" + 
						" WHERE list_id=" + shoppingListId + " AND " +
						"checked=1 )" + 
					" WHERE _id=" + shoppingListId);
				break;
			}
			
			case 400: { // shopping_list_items
				
				rowsUpdated = db.update("shopping_list_item", values,  where, whereArgs);
				
				break;
			}
			
			case 401:{ // shopping_list_items/#
				
				String itemId = uri.getPathSegments().get(1);
				
				String whereClause = "_id" + "=" +  itemId + " " +
						(where == null ? "" : " AND " + where);
				
				rowsUpdated = db.update("shopping_list_item", values,  whereClause, whereArgs);
				
				break;
			}
			
			case 501: { // shopping_lists_history/#
				
				String historyId = uri.getPathSegments().get(1);
				
				// History lists can be updated only by id. There is no bulk history case.
				String whereClause = "_id" + "=" +  historyId + " " + (where == null ? "" : " AND " + where);
				rowsUpdated = db.update("shopping_list_history", values,  whereClause, whereArgs);
				break;
			}
			
			case 700: { // product_photo
				
				rowsUpdated = db.update("product_photo", values,  where, whereArgs);
				
				break;
			}
			
			case 701: { // product_photo/#
				
				String photoId = uri.getPathSegments().get(1);
				
				String whereClause = "_id" + "=" +  photoId + " " + (where == null ? "" : " AND " + where);
				
				rowsUpdated = db.update("product_photo", values,  whereClause, whereArgs);
				break;
			}
			
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			
		}

		// Observers of the request URI are notified even for the raw recalculation statements,
		// whose row count is reported as 0.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return rowsUpdated;
	}
	

}
