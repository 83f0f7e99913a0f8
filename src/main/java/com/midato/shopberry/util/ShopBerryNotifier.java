/*
 * Posts notifications that open CurrentListActivity on one list. Each notification id and each
 * request code is the list id, so a newer notice for a list replaces the older one. This holds
 * whether the notice is an alarm or a received SMS.
 */
package com.midato.shopberry.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.midato.shopberry.R;
import com.midato.shopberry.activity.CurrentListActivity;

/**
 * Posts the status bar notifications of the app: one per shopping list, opening that list.
 */
public final class ShopBerryNotifier {
	private static final String CHANNEL_ID = "shopberry";
	/**
	 * The single instance keeps no state.
	 */
	private static final ShopBerryNotifier INSTANCE = new ShopBerryNotifier();

	private ShopBerryNotifier() {
	}

	public static ShopBerryNotifier getInstance() {
		return INSTANCE;
	}

	/** A list's due-date alarm. */
	public void notify(Context context, long listId, String text) {
		post(context, listId, context.getString(R.string.title_html_shopping_list), text);
	}

	/** A list received by SMS. */
	public void notifySms(Context context, long listId, String text) {
		post(context, listId, context.getString(R.string.sms_received), text);
	}

	private void post(Context context, long listId, String title, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Runs on every post; creating a channel that already exists is allowed.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		Intent intent = new Intent(context, CurrentListActivity.class);
		intent.putExtra("shopping_list", listId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code is the list id, so each list keeps its own pending intent.
		// FLAG_UPDATE_CURRENT swaps in the new extras. The int cast keeps only the low 32 bits of
		// the id.
		PendingIntent pending = PendingIntent.getActivity(context, (int) listId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.shopping_list)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		// An alarm and an SMS notice for the same list share this id, so the later one replaces
		// the earlier.
		manager.notify((int) listId, notification);
	}
}
