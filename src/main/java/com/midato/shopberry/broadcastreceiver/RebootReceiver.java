/*
 * Sets stored alarms again after a reboot: it calls the repository's deleteAllAlarms, then queries
 * pending alarm-notification rows whose owner_type is 1, unparcels each row's intent bundle and
 * passes its list id, alarm type and text, with the row's notify time, to AlarmScheduler.
 */
package com.midato.shopberry.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.midato.shopberry.provider.AlarmNotificationColumns;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.util.AlarmScheduler;

import java.util.Date;

public class RebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		ShoppingRepository.getInstance().deleteAllAlarms();
		final ContentResolver resolver = pContext.getContentResolver();

		Cursor cursor = null;
		try {
			cursor = resolver.query(AlarmNotificationColumns.pendingUri, AlarmNotificationColumns.projection, "owner_type=?",
					new String[] {"1"}, null);
			
			// The do-while body is only reached once at least one row is known to exist.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int intentBundleIdx = cursor.getColumnIndex(AlarmNotificationColumns.INTENT_BUNDLE);
				int notifyTimeIdx = cursor.getColumnIndex(AlarmNotificationColumns.NOTIFY_TIME);
				
				// One Parcel serves every row and is recycled after the loop; setDataPosition(0)
				// rewinds it after unmarshall so that readBundle starts at the first byte.
				final Parcel parcel = Parcel.obtain();
				do {
					try {
						byte[] unmarshalled = cursor.getBlob(intentBundleIdx);
						if (unmarshalled != null && unmarshalled.length != 0) {
							parcel.unmarshall(unmarshalled, 0, unmarshalled.length);
							parcel.setDataPosition(0);
							// Each alarm is set again as scheduleAlarm set it (its own action and
							// data URI), so the alarms of one list stay apart and can be cancelled.
							Bundle extras = parcel.readBundle(pContext.getClassLoader());
							AlarmScheduler.scheduleAlarm(pContext, extras.getLong("shopping_list_id"), extras.getInt("alarm_type"),
									extras.getString("notify_text"), new Date(cursor.getLong(notifyTimeIdx)));
						}
					} catch (Throwable e) {
						// Throwable is caught per row, so one unreadable bundle is logged and
						// skipped while the remaining alarms are still set.
						Log.e("ShopBerry RebootReceiver", "Cannot set a stored alarm again", e);
					}
				} while (cursor.moveToNext());
				parcel.recycle();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
