package com.midato.shopberry.broadcastreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;

import com.midato.shopberry.intent.ExpiredListNotificationIntent;
import com.midato.shopberry.provider.AlarmNotificationColumns;
import com.midato.shopberry.provider.ShoppingRepository;

public class RebootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		ShoppingRepository.getInstance().deleteAllAlarms();
		final ContentResolver resolver = pContext.getContentResolver();

		Cursor cursor = null;
		try {
			cursor = resolver.query(AlarmNotificationColumns.pendingUri, AlarmNotificationColumns.projection, "owner_type=?",
					new String[] {"1"}, null);
			
			if (cursor.getCount() > 0) {
				final AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
				final Intent intent = new ExpiredListNotificationIntent(pContext, AlarmNotificationReceiver.class);

				cursor.moveToFirst();
				int intentBundleIdx = cursor.getColumnIndex(AlarmNotificationColumns.INTENT_BUNDLE);
				int notifyTimeIdx = cursor.getColumnIndex(AlarmNotificationColumns.NOTIFY_TIME);
				
				final Parcel parcel = Parcel.obtain();
				do {
					try {
						byte[] unmarshalled = cursor.getBlob(intentBundleIdx);
						if (unmarshalled != null && unmarshalled.length != 0) {
							parcel.unmarshall(unmarshalled, 0, unmarshalled.length);
							parcel.setDataPosition(0);
							intent.putExtras(parcel.readBundle(pContext.getClassLoader()));
							
							final PendingIntent senderIntent = 
								PendingIntent.getBroadcast(pContext, 0, intent,
									PendingIntent.FLAG_UPDATE_CURRENT);							
							
							am.set(AlarmManager.RTC_WAKEUP,
									cursor.getLong(notifyTimeIdx), senderIntent);
						}
					} catch (Throwable e) {
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
