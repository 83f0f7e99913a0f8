package com.midato.shopberry.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;

/**
 * The Class AlarmNotificationColumns.
 */
public final class AlarmNotificationColumns implements BaseColumns {
	
	/** The Constant contentUri. */
	public static final Uri contentUri = 
		Uri.withAppendedPath(ShopBerryProvider.CONTENT_URI, "alarm_notifications");
	
	/** The Constant pendingUri uri to retrieve pending alarm notifications */
	public static final Uri pendingUri = 
		Uri.withAppendedPath(contentUri, "pending");
	
	/** The Constant expiredUri uri to retrieve expired alarm notifications. */
	public static final Uri expiredUri = 
		Uri.withAppendedPath(contentUri, "expired");

	/** The Constant projectionMap, returns every field that the alarm notification table has */
	public static final HashMap projectionMap = new HashMap<>();

	static {
		// These constants are declared further down, but they are compile-time constants, so they
		// already hold their values here. Keys are the bare names callers use. Values are
		// qualified with alarm_notification.
		projectionMap.put(AlarmNotificationColumns._ID, 
				"alarm_notification." + AlarmNotificationColumns._ID);
		
		projectionMap.put(AlarmNotificationColumns.INTENT_BUNDLE, 
				"alarm_notification." + AlarmNotificationColumns.INTENT_BUNDLE);
		
		projectionMap.put(AlarmNotificationColumns.NOTIFY_TIME, 
				"alarm_notification." + AlarmNotificationColumns.NOTIFY_TIME);
		
		projectionMap.put(AlarmNotificationColumns.OWNER_ID, 
				"alarm_notification." + AlarmNotificationColumns.OWNER_ID);
		
		// owner_type is in this map but not in projection, so queries can filter on it by name, as
		// in "owner_type=?", without returning it.
		projectionMap.put(AlarmNotificationColumns.OWNER_TYPE, 
				"alarm_notification." + AlarmNotificationColumns.OWNER_TYPE);
	}
	
	/** The Constant projection. */
	public static final String[] projection = {
		AlarmNotificationColumns._ID,
		AlarmNotificationColumns.INTENT_BUNDLE,
		AlarmNotificationColumns.NOTIFY_TIME
	};
	
	/** The Constant INTENT_BUNDLE. */
	public static final String INTENT_BUNDLE = "intent_bundle";
	
	/** The Constant NOTIFY_TIME. */
	public static final String NOTIFY_TIME = "notify_time";
	
	/** The Constant OWNER_ID. */
	public static final String OWNER_ID = "owner_id";
	
	/** The Constant OWNER_TYPE. */
	static final String OWNER_TYPE = "owner_type";
	
}
