/*
 * Posts a notification for a shopping list when an alarm broadcast arrives, unless the
 * "shopberry.expired_list.allow_alarm" preference is false (it defaults to true); the list id and
 * the text come from the intent extras.
 */
package com.midato.shopberry.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.midato.shopberry.util.ShopBerryNotifier;

public class AlarmNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context pContext, final Intent pIntent) {
		// Check if allowed to notify
		SharedPreferences settings = pContext.getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
		boolean allowNotify = settings.getBoolean("shopberry.expired_list.allow_alarm", true);
		if (allowNotify) {
			// Fetch data from intent
			final long listId = pIntent.getLongExtra("shopping_list_id", 0);
			// A missing id extra reads as 0 and is ignored, and so is null or blank text.
			if (listId > 0) {
				final String notifyText = pIntent.getStringExtra("notify_text");				
				if (notifyText  != null && !"".equals(notifyText.trim())) {
					final ShopBerryNotifier nm = ShopBerryNotifier.getInstance();
					nm.notify(pContext, listId, notifyText);
				}
			}
		}
	}
}
