package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.util.Log;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListStore;
import com.midato.shopberry.ui.ToastHelper;

import java.util.ArrayList;

/**
 * Sends a shopping list by SMS to a picked contact. The parameters are the phone number and the
 * contact's display name. The message is ShoppingListStore.SMS_PREFIX followed by the compressed
 * export of the list, which SmsReceiver reads on the other phone; the SMS_SENT and SMS_DELIVERED
 * broadcasts report the outcome to the screen.
 */
class SmsSendTask extends AsyncTask<String, Void, Boolean> {

	final Activity activity;
	final long listId;

	SmsSendTask(ShoppingListsActivity activity) {
		// Sends the list that the lists screen has as current.
		this(activity, activity.currentListId);
	}

	SmsSendTask(Activity activity, long listId) {
		this.activity = activity;
		this.listId = listId;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String export = ShoppingListStore.exportList(listId);
		// With no export nothing is sent and onPostExecute shows the failure toast.
		if (export == null) {
			return false;
		}
		// params[0] is the destination number; params[1], the contact name, is used only here.
		Log.d("ShopBerry", "Sending list " + listId + " by SMS to " + params[1]);
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits the prefixed text into SMS-sized parts. The prefix therefore sits
		// at the start of the first part only.
		ArrayList<String> parts = smsManager.divideMessage(ShoppingListStore.SMS_PREFIX
				+ ShoppingListStore.compress(export));
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
		// Every part shares one sent intent and one delivery intent, so each part's outcome
		// arrives as the same SMS_SENT or SMS_DELIVERED broadcast.
		PendingIntent sent = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_SENT"), 0);
		PendingIntent delivered = PendingIntent.getBroadcast(activity, 0, new Intent("SMS_DELIVERED"), 0);
		for (int i = 0; i < parts.size(); i++) {
			sentIntents.add(sent);
			deliveryIntents.add(delivered);
		}
		smsManager.sendMultipartTextMessage(params[0], null, parts, sentIntents, deliveryIntents);
		// True only means the parts were handed to SmsManager; whether they went out is reported
		// by the broadcasts.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (!result) {
			ToastHelper.showError(activity.getApplicationContext(), R.string.error_sms_failed_to_send);
		}
	}
}
