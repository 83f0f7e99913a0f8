/*
 * Names the product_photo content URI and its columns: the projection map qualifies each column
 * with the table name, and the two projections ask for the blob with its id, or for those plus the
 * product id.
 */
package com.midato.shopberry.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

public final class PhotoColumns implements BaseColumns {
	
    /** The Constant contentUri. */
    public static final Uri contentUri = 
    	Uri.withAppendedPath(ShopBerryProvider.CONTENT_URI, "product_photo");
    
    /** The Constant projectionMap. */
    public static final HashMap projectionMap = new HashMap<>();
    
    static {
      projectionMap.put(PhotoColumns._ID, "product_photo." + PhotoColumns._ID);
      projectionMap.put(PhotoColumns.PHOTO_BLOB, "product_photo." + PhotoColumns.PHOTO_BLOB);
      projectionMap.put(PhotoColumns.PRODUCT_ID, "product_photo." + PhotoColumns.PRODUCT_ID);
    }
	
    /** The Constant blobProjection. */
    public static final String[] blobProjection = {
      PhotoColumns._ID,
      PhotoColumns.PHOTO_BLOB
    };
    
    /** The Constant fullProjection. */
    public static final String[] fullProjection = {
      PhotoColumns._ID,
      PhotoColumns.PHOTO_BLOB,
      PhotoColumns.PRODUCT_ID
    };
    
    /**
     * These are compile-time constants, so the static block above can read them before their
     * declaration.
     */
    public static final String PHOTO_BLOB = "photo_blob";
    
    public static final String PRODUCT_ID = "product_id";
    
}
