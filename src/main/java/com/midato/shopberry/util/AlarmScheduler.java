/*
 * Sets broadcast alarms that warn the user before and when a shopping list expires, and records
 * each set alarm through the content resolver. persistAlarm is the usual entry point:
 * getAlarmMessage derives the notification time and text, scheduleAlarm sets the alarm, and the
 * intent extras are stored as a marshalled bundle with the notify time. Each alarm is identified
 * by an intent data URI built from the owner id and alarm type, which scheduleAlarm and
 * cancelAlarm build the same way. cancelAllAlarms runs cancelAlarm for every type in
 * AlarmTypes.ALL.
 */
package com.midato.shopberry.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.broadcastreceiver.AlarmNotificationReceiver;
import com.midato.shopberry.intent.ExpiredListNotificationIntent;
import com.midato.shopberry.provider.AlarmNotificationColumns;
import com.midato.shopberry.provider.ShoppingRepository;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Schedules, stores and cancels the expiry notifications of shopping lists
 */
public final class AlarmScheduler {
	
	public static AlarmScheduler instance = new AlarmScheduler();
	
	/**
	 * No outside instances
	 */
	private AlarmScheduler() {
		
	}
	
	public static Intent scheduleAlarm(
			Context context,
			long ownerId, 
			int alarmType, 
			String message, 
			Date notifyTime) { 
		
		// Returns null without setting anything for a null context, a non-positive owner id, a
		// null or blank message, or a missing or past time.
		if(context == null || 
				ownerId <= 0 || 
				message == null || 
				"".equals(message.trim()) || 
				notifyTime == null || 
				notifyTime.before(new Date())) {
			return null;
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The data URI, such as expired_list_alarm_7_1 for list 7 and type 1, keeps each owner and
		// type pair a distinct PendingIntent, since the request code is always 0 and extras do not
		// count when intents are matched.
		ExpiredListNotificationIntent intent = new ExpiredListNotificationIntent(
				"com.midato.shopberry.intent.action.ALARM_EXPIRED_LIST", 
				Uri.parse( "expired_list_alarm_" + ownerId + "_" + alarmType ), 
				context,
				AlarmNotificationReceiver.class);
		
		intent.putExtra("shopping_list_id", ownerId);
		intent.putExtra("notify_text", message);
		// Stored with the extras, so RebootReceiver can set the same alarm again.
		intent.putExtra("alarm_type", alarmType);
		// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so rescheduling the
		// same pair carries the newest text.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 
				0,
				intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.set(
				AlarmManager.RTC_WAKEUP, 
				notifyTime.getTime(), 
				pendingIntent);
		
		return intent;
	}
	
	public static AlarmScheduler getInstance() {
		return instance;
	}
	
	/**
	 * Shifts the passed calendar, which must hold the expiry time, to the notification time, and
	 * returns the text to show. The caller reads the new time back from the same calendar; an
	 * unknown type leaves it unchanged and returns null.
	 */
	public static String getAlarmMessage(
			Context context,
			int alarmType,
			Calendar calendar,
			String listName, 
			Date expiresDate) { 
		String message = null;
		if(calendar == null) {
			return message;
		}
		
		// Notify the user at 12:00 two days before
        if (alarmType == 0) {
            // Example: an expiry on the 10th at 18:30 notifies on the 8th at 12:00, with seconds
            // kept from the expiry.
            calendar.add(Calendar.DAY_OF_MONTH, -2);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);            
            message = String.format(
            		context.getText(R.string.expiring_in_time_template_2_days).toString(),
            		listName,
            		DateFormats.getInstance().formatDateTime(
            				expiresDate));
        } 
        // Notify the user at 12:00 one day before
        else if (alarmType == 1) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            calendar.set(Calendar.HOUR_OF_DAY, 12);
            calendar.set(Calendar.MINUTE, 0);
            
            message = String.format(
            		context.getText(R.string.expiring_in_time_template_1_days).toString(),
            		listName,
            		DateFormats.getInstance().formatDateTime(
            				expiresDate));
        }
        // Notify the user (1 hr before)
        else if(alarmType == 2) {
            // Only one hour back, so an 18:30 expiry notifies at 17:30.
            calendar.add(Calendar.HOUR_OF_DAY, -1);
            message = String.format(
            		context.getText(R.string.expiring_in_time_template_hour).toString(),
            		listName,
            		DateFormats.getInstance().formatDateTime(
            				expiresDate));
        } 
        // Notify the user when the list expires
        else if (alarmType == 3) {
        	// The calendar stays at the expiry time, and this template takes only the list name.
        	message = String.format(
        			context.getText(R.string.expired_template).toString(),
        			listName);
        }
        
		return message;
	}
	
	public static void cancelAllAlarms(Context context, long ownerId) {
		if(context == null || ownerId <= 0 ) {
			return;
		}
		
		int[] alarmTypes = AlarmTypes.ALL;
        // Delete any alarms for this event
		for(int alarmType : alarmTypes) {
			cancelAlarm(context, ownerId, alarmType);
		}
	}
	
	public static void cancelAlarm(
			Context context,
			long ownerId,
			int alarmType) {
		
		if(context == null || ownerId <= 0 ) {
			return;
		}
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Built with the same action, URI and receiver as in scheduleAlarm, so getBroadcast yields
		// the PendingIntent of the set alarm.
		ExpiredListNotificationIntent intent = 
			new ExpiredListNotificationIntent(
					"com.midato.shopberry.intent.action.ALARM_EXPIRED_LIST", 
					Uri.parse( "expired_list_alarm_" + ownerId + "_" + alarmType ), 
					context, 
					AlarmNotificationReceiver.class);
		
		intent.putExtra("shopping_list_id", ownerId);
		
		PendingIntent sender = PendingIntent.getBroadcast(
				context, 
				0, 
				intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(sender);
		am.cancel(sender);
		
		// Also deletes the stored alarm rows of this owner.
		ShoppingRepository.getInstance().deleteAlarmsForOwner(ownerId);
	}
	
	public static void persistAlarm(
			Context context, 
			long ownerId, 
			int alarmType, 
			String listName, 
			Date expiresDate) {
		if(alarmType < 0 || expiresDate == null) {
			return;
		}
		
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(expiresDate);
		
		String message = getAlarmMessage(
				context, 
				alarmType, 
				calendar, 
				listName, 
				expiresDate);
		
		// A null message from an unknown type, or a past notification time, makes scheduleAlarm
		// return null, and nothing is stored.
		Intent intent = scheduleAlarm(context, ownerId, alarmType, message, calendar.getTime());
		
		if(intent != null)
		{
			Date notifyTime = calendar.getTime();
			if(notifyTime != null && !notifyTime.before(new Date()) && ownerId > 0) {
				ContentValues values = new ContentValues();
				Bundle extras = intent.getExtras();
				// The extras, which hold the list id, text and alarm type, are flattened into
				// bytes so the intent can be rebuilt from the stored row.
				if(extras != null && extras.size() > 0) {
					Parcel parcel = Parcel.obtain();
					parcel.writeBundle(extras);
					values.put("intent_bundle", parcel.marshall());
					parcel.recycle();
				}
				values.put("owner_id", ownerId);
				values.put("owner_type", 1);
				values.put("notify_time", notifyTime.getTime());
				Long.parseLong(ShopBerryApplication.getResolver()
						.insert(AlarmNotificationColumns.contentUri, values)
						.getPathSegments()
						.get(1));
			}
		}
	}
}
