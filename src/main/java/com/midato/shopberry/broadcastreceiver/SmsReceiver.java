/*
 * Imports a shopping list sent by SMS when the receive preference allows it: the message parts are
 * joined into one body, and if that body starts with the store's SMS prefix, the broadcast is
 * consumed, the sender is resolved to a contact name, the prefix is stripped, the text is
 * decompressed to JSON and imported under a name built from the sender and the current time, and a
 * notification follows.
 */
package com.midato.shopberry.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.SmsMessage;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListStore;
import com.midato.shopberry.util.DateFormats;
import com.midato.shopberry.util.ShopBerryNotifier;

import java.util.Date;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		SharedPreferences settings = pContext.getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
		boolean getFromSharingEnabled = settings.getBoolean("shopberry.shared_list.allow_receive_sms", true);
		if (getFromSharingEnabled) {
			Bundle extras = pIntent.getExtras();
			if (extras != null) {
				// Get SMS map from Bundle
				Object[] smsExtra = (Object[]) extras.get("pdus");
				// Loop to read the SMS in the incoming message
				SmsMessage[] sms = new SmsMessage[smsExtra.length];

				boolean listCodeWasParsed = false;
				String sender = null;
				String listCode = "";
				// Only the first part is tested for the prefix; without it the loop stops early
				// and the message is left to other receivers. The sender is taken from the first
				// part.
				for (int i = 0; i < sms.length; i++) {
					// Get sms from byte array
					sms[i] = SmsMessage.createFromPdu((byte[]) smsExtra[i]);
					if (sender == null) {
						sender = sms[i].getOriginatingAddress();
					}
					listCode += sms[i].getMessageBody();
					if (i == 0) {
						listCodeWasParsed = listCode.startsWith(ShoppingListStore.SMS_PREFIX);
						if (!listCodeWasParsed) {
							break;
						}
					}
				}
				// abortBroadcast keeps lower-priority receivers from getting the message, which
				// only has an effect on an ordered broadcast.
				if (listCodeWasParsed) {
					// First consume the sms
					abortBroadcast();
					// Resolve sender to contact name, falling back to the sender address
					String name = sender;
					//
					Uri personUri = Uri.withAppendedPath(
							PhoneLookup.CONTENT_FILTER_URI, Uri.encode(sender));
					Cursor contactCur = null;
					try {
						contactCur = pContext.getContentResolver().query(
								personUri,
								new String[] { PhoneLookup.DISPLAY_NAME },
								null, null, null);
						// With no matching contact, the raw sender address stays as the name.
						if (contactCur.moveToFirst()) {
							name = contactCur.getString(0);
						}
					} finally {
						if (contactCur != null) {
							contactCur.close();
						}
					}
					// Now remove tag from sms
					listCode = listCode
							.replace(ShoppingListStore.SMS_PREFIX, "");
					// Decompress into json file
					String json = ShoppingListStore.getInstance().decompress(listCode);

					// Get the incoming list
					long id = ShoppingListStore.getInstance().importList(
							pContext,
							json,
							String.format(pContext.getString(R.string.sms_listname),
									name,
									DateFormats.getInstance().formatDateTime(new Date())));

					// importList returns the new list id, and only a positive id triggers the
					// notification.
					if (id > 0) {
						final ShopBerryNotifier nm = ShopBerryNotifier.getInstance();
						nm.notifySms(
								pContext,
								id,
								String.format(pContext.getString(R.string.notify_sms_share_gettitle),name));
					}
				}
			}
		}
	}
}
