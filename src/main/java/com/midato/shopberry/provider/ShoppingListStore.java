/*
 * Converts a stored shopping list to and from compact JSON text, and wraps that text for
 * transport. exportList reads the list header and its unchecked items through the content
 * resolver. It groups the items under their categories by walking two cursors that are sorted the
 * same way, and it leaves out default values. importList parses such JSON, creates a new list, and
 * resolves each category and product by code or else by title. It then inserts the items and asks
 * the provider to recalculate the list's counters and total. compress and decompress zip a string
 * into one entry encoded as Base64, and reverse that; both return their input unchanged on
 * failure.
 */
package com.midato.shopberry.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and the single instance holds no state.
 */
public final class ShoppingListStore {
	private static ShoppingListStore INSTANCE = new ShoppingListStore();
	
	/**
	 * Single-letter keys keep exported text short; importList reads the same keys, so renaming one
	 * makes earlier exports lose that field on import.
	 */
	private static String KEY_TITLE = "l";
	private static String KEY_EXPIRED_TIME = "x";
	private static String KEY_NOTES = "n";
	private static String KEY_CATEGORIES = "i";
	private static String KEY_ITEMS = "e";
	private static String KEY_UNIT_PRICE = "u";
	private static String KEY_PRICE = "p";
	private static String KEY_MEASURE = "m";
	private static String KEY_QUANTITY = "q";
	private static String KEY_COMMENT = "c";
	private static String KEY_PRODUCT_CODE = "d";
	private static String KEY_PRODUCT_NAME = "k";
	private static String KEY_CATEGORY_CODE = "a";
	private static String KEY_CATEGORY_TITLE = "t";
	
	public static String SMS_PREFIX = "*sbr*";
	
    
	private ShoppingListStore() {
		// Exists only to defeat instantiation.
	}

	public static ShoppingListStore getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns JSON text for the list, or null when the id is not positive, the list row is
	 * missing, there are no unchecked categories or items, or anything throws.
	 */
	public static String exportList(long listId){
		if(listId<=0){
			return null;
		}
		
		Cursor lcursor = null;		Cursor ctgcursor = null;
		
		try {
			ContentResolver cr = ShopBerryApplication.getResolver();
			
			lcursor = cr.query(ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId), ShoppingListContract.ALARM_PROJECTION, null, null, null);
			
			if (lcursor == null || lcursor.getCount() <= 0) {
				return null;
			}
			
			lcursor.moveToFirst();
				
        	JSONObject jlist = new JSONObject();
        	
        	jlist.put(KEY_TITLE, lcursor.getString(lcursor.getColumnIndex("title")));
        	        	        	
        	long expiredTime = lcursor.getLong(lcursor.getColumnIndex("expired_time"));
        	// A zero or negative expiry is left out; importList reads a missing expiry as 0.
        	if(expiredTime>0){
        		jlist.put(KEY_EXPIRED_TIME, expiredTime);
        	}

        	
        	String notes = lcursor.getString(lcursor.getColumnIndex("notes"));
        	
        	// Notes are trimmed, and blank notes are left out.
        	if(notes!=null && !"".equals(notes.trim())){
        		jlist.put(KEY_NOTES, notes.trim());
        	}

        	Uri lUri = ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId);
        	
        	// Returns one row per category of unchecked items, ordered by category title; columns
        	// 0, 1 and 2 are read below as title, code and item count.
        	ctgcursor = cr.query(Uri.withAppendedPath(lUri, "unchecked_categories"), ShoppingListItemContract.PROJECTION_CATEGORY_CODE_COUNT, null, null, "product_category.category_title ASC");
        	
        	if(ctgcursor==null || ctgcursor.getCount()<=0){
        		return null;
        	}
        	
        	// The header cursor is closed before the variable is reused for the item query, so it
        	// does not leak.
        	if(lcursor!=null){
        		lcursor.close();
        		lcursor = null;
        	}
        	
        	// Items are sorted by category title first, in the same order as the category cursor,
        	// so each category's items form one consecutive run in this cursor.
        	lcursor = cr.query(Uri.withAppendedPath(lUri, "unchecked_items"), ShoppingListItemContract.PROJECTION_SUMMARY, null, null, "product_category.category_title ASC, product.product_name ASC");
        	
        	if(lcursor==null || lcursor.getCount()<=0){
        		return null;
        	}
        	
        	ctgcursor.moveToFirst();
        	
        	lcursor.moveToFirst();
        	
    	
			int iNAME = lcursor.getColumnIndex("product_name");
			int iCODE = lcursor.getColumnIndex("product_code");
			int iMEASURE = lcursor.getColumnIndex("measure");
			int iQUANTITY = lcursor.getColumnIndex("quantity");
			int iPRICE = lcursor.getColumnIndex("price");
			int iUNITPRICE = lcursor.getColumnIndex("unit_price");
			int iCOMMENT = lcursor.getColumnIndex("comment");         
			
			
			
			JSONArray jchunks = new JSONArray();
			
			// i is the running position in the item cursor across all categories; with counts 2
			// and 3, the first category takes positions 0 to 1 and the second takes 2 to 4.
			int i=0;
			
			ctgcursor.moveToFirst();
			
        	do {
        	
        		JSONObject jch = new JSONObject();
	        	jch.put(KEY_CATEGORY_TITLE, ctgcursor.getString(0));
	        	jch.put(KEY_CATEGORY_CODE, ctgcursor.getString(1));
	        	
	        	// The category's count decides how many item rows it consumes from the shared
	        	// position i.
	        	int itemcount = ctgcursor.getInt(2);
	    		
	    		JSONArray jcitems = new JSONArray();
	    		
	        	for(int j=0;j<itemcount;j++){
	        		lcursor.moveToPosition(i);        		
        	    	JSONObject jitem = new JSONObject();
        	    	
        	    	double price = lcursor.getDouble(iPRICE);
	    			
        	    	// Price and unit price are written only when positive; import treats a missing
        	    	// value as 0.
        	    	if(price>0){
        	    		jitem.put(KEY_PRICE, price);
        	    	}
        	    	
        	    	double unitprice = lcursor.getDouble(iUNITPRICE);
	    			
        	    	if(unitprice>0){
        	    		jitem.put(KEY_UNIT_PRICE, unitprice);
        	    	}
        	    	
        	    	String measure = lcursor.getString(iMEASURE);
        	    	
        	    	// importList restores a missing or blank measure as "pcs".
        	    	if(!"pcs".equals(measure)){ // to minimize size of export	        	    	
        	    		jitem.put(KEY_MEASURE, measure);
        	    	}
        	    	
        	    	double quantity = lcursor.getDouble(iQUANTITY);
	    				
        	    	// importList restores a missing quantity as 1; a quantity of 2.5 is written as
        	    	// 2.5.
        	    	if(quantity!=1){ // to minimize size of export
        	    		jitem.put(KEY_QUANTITY, quantity);
        	    	}
        	    	
        	    	jitem.put(KEY_PRODUCT_NAME, lcursor.getString(iNAME));
        	    	jitem.put(KEY_PRODUCT_CODE, lcursor.getString(iCODE));
        	    	

        	    	jitem.put(KEY_COMMENT, lcursor.getString(iCOMMENT));
        	    	    		
        	    	jcitems.put(jitem);
        	    	i++;
	        	}
	        	
	        	jch.put(KEY_ITEMS, jcitems);
	        	jchunks.put(jch);
        	
        	} while (ctgcursor.moveToNext());
        	        	
        	jlist.put(KEY_CATEGORIES, jchunks);
        	
        	return jlist.toString();
			
		} catch (Throwable t) {
		} finally {
			if(lcursor!=null){
				lcursor.close();
			}			
			if(ctgcursor!=null){
				ctgcursor.close();
			}
		}
		return null;
	}
	
	
	/**
	 * Builds a new list from JSON made by exportList and returns its id. It returns 0 for blank
	 * input, a missing title or item array, or an empty item array. Any exception thrown after the
	 * list is created also returns 0, and that list is deleted again.
	 */
	public static long importList(Context context, String jstr, String appendToNotes){
		
		// Blank input is rejected before any parsing.
		if(jstr==null || "".equals(jstr.trim())){
			return 0;
		}
		
		Cursor cursor = null;
		long listId = 0;
		
		try {
			JSONObject jlist = new JSONObject(jstr);	
			
			String title;
			try {
				title = jlist.getString(KEY_TITLE);
			} catch (JSONException e) {
				// Returning here happens before a list exists, so nothing needs deleting.
				return 0;
			}
			
			if(title==null || "".equals(title.trim())){
				return 0;
			}
			
			long expiredTime;
			
			try {
				// Expiry and notes are optional: missing keys become 0 and null.
				expiredTime = jlist.getLong(KEY_EXPIRED_TIME);
			} catch (JSONException e1) {
				expiredTime = 0;
			}
			
			String notes;
			try {
				notes = jlist.getString(KEY_NOTES);	
			} catch (JSONException e) {
				notes = null;
			}		
						
			JSONArray jchunks;
			try {
				jchunks = jlist.getJSONArray(KEY_CATEGORIES);
			} catch (JSONException e) {
				return 0;
			}
			
			
			if(jchunks==null || jchunks.length()==0){
				return 0;
			}
			
			// The given text comes first and non-blank imported notes follow on a new line, so
			// "From SMS" and "milk" give "From SMS\nmilk".
			listId = ShoppingRepository.createListWithNotes(context, title, expiredTime, appendToNotes + ((notes!=null && !"".equals(notes.trim()))?("\n" + notes):""));
	        		        
			if(listId==0){
				return 0;
			}
					       
			ContentResolver cr = ShopBerryApplication.getResolver();
			
			int iCat = 0;
			
			while(iCat < jchunks.length()){
			
				JSONObject jch = jchunks.getJSONObject(iCat);
							
				// A missing item array is not caught here; it reaches the outer catch, which
				// deletes the new list and returns 0.
				JSONArray jchItems = jch.getJSONArray(KEY_ITEMS);
				
				String categoryCode;
				try {
					categoryCode = jch.getString(KEY_CATEGORY_CODE);
				} catch (JSONException e) {
					categoryCode = null;
				}
				
				long categoryId;
				
				// A non-blank category code is matched case-insensitively after trimming; a failed
				// match leaves the id at 0.
				if(categoryCode==null || "".equals(categoryCode.trim())){
					categoryId = 0;
				} else {
				
					// The single cursor variable is reused for every lookup, so the previous
					// result is closed first.
					if(cursor!=null){
						cursor.close();
						cursor = null;
					}
					
					cursor = cr.query(CategoryColumns.contentUri, CategoryColumns.titleProjection, "lower(category_code)=?", new String[]{categoryCode.trim().toLowerCase()}, null);
					
					if(cursor.getCount()>0){
						cursor.moveToFirst();
						categoryId = cursor.getLong(0);
					} else {
						categoryId = 0;
					}
				}
				
				if(categoryId==0){
					// Without a code match, the category is looked up or created by title; a
					// missing title throws and rolls back the whole import.
					categoryId = ShoppingRepository.findOrCreateCategory(jch.getString(KEY_CATEGORY_TITLE));
				}
				
				int i = 0;

				while (i < jchItems.length()) {
			
	        	    JSONObject jitem = jchItems.getJSONObject(i);
	        	    
	        	        	    
	        	    String productCode;
					try {
						productCode = jitem.getString(KEY_PRODUCT_CODE);
					} catch (JSONException e) {
						productCode = null;
					}
	        	    
					String measure;
					try {
						measure = jitem.getString(KEY_MEASURE);
					} catch (JSONException e) {
						measure = null;
					}
					
					if(measure == null || "".equals(measure.trim())){
						measure = "pcs";
					} else {
						measure = measure.trim();
					}
					

					long productId;
					
					// A product code is matched the same way as a category code, lowercased and
					// trimmed against lower(product_code).
					if(productCode==null || "".equals(productCode)){
						productId = 0;
					} else {
						
						if(cursor!=null){
							cursor.close();
							cursor = null;
						}
						
						cursor = cr.query(ProductColumns.contentUri, ProductColumns.idProjection, "lower(product_code)=?", new String[]{productCode.trim().toLowerCase()}, null);
						
						if(cursor.getCount()>0){
							cursor.moveToFirst();		
							productId = cursor.getLong(0);
						} else {
							productId = 0;
						}
					}
					
					// A product found by neither code nor name is created with this item's measure
					// and category.
					if (productId == 0) {// tries to find product by title


						productId = ShoppingRepository.findOrCreateProduct(jitem.getString(KEY_PRODUCT_NAME), measure, categoryId, null);
						     	
    	    		}
					
					// An item whose product still resolves to 0 is skipped without failing the
					// import.
					if(productId!=0){

						double quantity;
						try {
							quantity = jitem.getDouble(KEY_QUANTITY);
						} catch (JSONException e) {
							quantity = 1;
						}
						
						double price;
						try {
							price = jitem.getDouble(KEY_PRICE);
						} catch (JSONException e) {
							price = 0;
						}
						
						double unitPrice;
						try {
							unitPrice = jitem.getDouble(KEY_UNIT_PRICE);
						} catch (JSONException e) {
							unitPrice = 0;
						}
						
						ContentValues initialValues = new ContentValues();			
						initialValues.put("list_id", listId);
						initialValues.put("product_id", productId);
						initialValues.put("measure", measure);
						// Items are inserted unchecked, matching export, which sends only
						// unchecked items.
						initialValues.put("checked", 0);
						// A zero or negative quantity is stored as 1.
						initialValues.put("quantity", quantity>0?quantity:1);
						initialValues.put("unit_price", unitPrice);
						initialValues.put("price", price);
						String comment;
						try {
							comment = jitem.getString(KEY_COMMENT);
						} catch (JSONException e) {
							comment = null;
						}
						if(comment!=null){
							initialValues.put("comment", comment);
						}
						cr.insert(ShoppingListItemContract.CONTENT_URI, initialValues);
					}
					
					i++;

				}
				
				iCat++;
			
			}
			
			
			// Counters and the total price are recalculated once after all inserts, so they
			// include every imported item.
			cr.update(ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, listId), null, null, null);
			cr.update(ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_TOTAL_ITEMS_URI, listId), null, null, null);
			cr.update(ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_TOTAL_PRICE_URI, listId), null, null, null);			
			
			return listId;
			
			
		}catch (Throwable t) {
			// The list that the failed import left half filled is removed again.
			if (listId > 0) {
				ShoppingRepository.deleteLists(context, new long[] {listId});
			}
		}
		finally {
			// Closes the cursor left open by the last category or product lookup.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return 0;
	
	}
	
	/**
	 * Encodes the string as UTF-8, writes it as one zip entry and returns the whole archive in
	 * Base64; on any error it prints the stack trace and returns the input unchanged.
	 */
	public static String compress(String unzipstr) {
		try{

			byte[] unzip = unzipstr.getBytes("utf-8");
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zipOutputStream = new ZipOutputStream(baos);
					
			zipOutputStream.putNextEntry( new ZipEntry("outzip") );
			
			zipOutputStream.write(unzip);
			
			// finish writes the archive's closing records; toByteArray is read only after close,
			// so the output is complete.
			zipOutputStream.finish();
			zipOutputStream.flush();
			zipOutputStream.close();

			return Base64.encode(baos.toByteArray());
			
		}catch(Throwable t){	t.printStackTrace();	}

		return unzipstr;
	}
	
	/**
	 * Only the first entry is read; if decoding or unzipping fails, the input is returned
	 * unchanged because unzipstr starts as zipstr.
	 */
	public static String decompress(String zipstr) {
		String unzipstr = zipstr;
		try {
			byte zip[] = Base64.decode(zipstr);
			ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(zip, 0, zip.length));
			zipInput.getNextEntry();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int bytes_read;
			// Copies the entry in 4096-byte chunks until read signals the end of the entry.
			while ((bytes_read = zipInput.read(buffer)) > 0) {// unzip
				baos.write(buffer, 0, bytes_read);
			}
			
			
			zipInput.close();
		
			
			// Decodes as UTF-8, the same charset compress used.
			unzipstr =  new String(baos.toByteArray(), "utf-8");
			return unzipstr;
			
			
		} catch (Throwable t) {}

		return unzipstr;
	}

}
