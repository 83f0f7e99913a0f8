/*
 * Exercises the manifest's receivers by sending real broadcasts through the application context,
 * idling the main looper and reading the provider, NotificationManager and AlarmManager shadows.
 * Each test starts with a Picnic list with one Apple item, whose due-date alarms are already
 * stored and scheduled, and with an extra SMS receiver whose count shows whether SmsReceiver let a
 * message through. SMS tests hand-build PDUs and send them as an ordered broadcast, so an abort by
 * the app shows as passedOn staying unchanged. The static alarm helpers are shared with
 * ShoppingListsActivityTest to compare stored and scheduled alarm times.
 */
package com.midato.shopberry.broadcastreceiver;

import static com.midato.shopberry.activity.ShoppingListsActivityTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.ContactsStandIn;
import com.midato.shopberry.activity.CurrentListActivity;
import com.midato.shopberry.provider.AlarmNotificationColumns;
import com.midato.shopberry.provider.ShoppingListStore;
import com.midato.shopberry.provider.ShoppingRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The manifest's receivers: a list received by SMS, the due-date alarms and their notification,
 * and the alarms set again after a reboot.
 */
public class ReceiversTest extends AppTestCase {
	private Context context;
	private long picnic;
	/** SMS broadcasts that reached a receiver after SmsReceiver (lower priority). */
	private int passedOn;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		picnic = ShoppingRepository.findOrCreateList(context, "Picnic", true);
		ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct("Apple", null, 0, null), picnic);
		// Registered at default priority and never aborting, it counts each SMS_RECEIVED the app's
		// receiver passes on; a list SMS leaves it at 0.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				passedOn++;
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
	}

	/** An SMS-DELIVER PDU (no SMSC, UCS2 text) from the given number. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0x04);
		// The address length is the digit count, not the byte count.
		out.write(from.length());
		out.write(0x81);
		// Digits are packed two per byte with the second digit in the high nibble; an odd count
		// fills the last high nibble with 0xF, e.g. "123" gives 0x21 then 0xF3.
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (from.charAt(i) - '0'));
		}
		out.write(0);
		out.write(0x08);
		byte[] time = { 0x62, 0x10, 0x20, 0x30, 0x40, 0x50, 0x00 };
		out.write(time, 0, time.length);
		// The text is encoded as UTF-16BE and its byte length written in one byte, so a
		// 70-character chunk takes 140 bytes.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		out.write(body.length);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	/** Delivers the text as the SMS_RECEIVED broadcast, in PDUs of 70 characters. */
	private void receiveSms(String text) {
		List<byte[]> pdus = new ArrayList<byte[]>();
		// Chunks of at most 70 characters, e.g. 150 characters give PDUs of 70, 70 and 10
		// characters, all from the same sender.
		for (int i = 0; i < text.length(); i += 70) {
			pdus.add(pdu(ContactsStandIn.NUMBER, text.substring(i, Math.min(text.length(), i + 70))));
		}
		// pdus is an Object[] of byte arrays and format is 3gpp, the extras a received-SMS intent
		// carries.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus.toArray())
				.putExtra("format", "3gpp");
		// Ordered, so the app's receiver can abort the broadcast before the counting receiver sees
		// it; idling then runs every receiver.
		context.sendOrderedBroadcast(sms, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The list the only notification opens on the list screen. */
	private long notifiedList() {
		// Fails unless exactly one notification was posted, then reads the intent behind its
		// content PendingIntent.
		assertEquals(1, notifications().size());
		Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(CurrentListActivity.class.getName(), opened.getComponent().getClassName());
		return opened.getLongExtra("shopping_list", 0);
	}

	private static AlarmManager alarmManager() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	/** The alarms the alarm manager holds for the list. */
	private static List<ShadowAlarmManager.ScheduledAlarm> alarms(long listId) {
		List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			// Alarms whose intent lacks the extra read as 0 here, so only a real list id singles
			// out that list's alarms.
			if (shadowOf(alarm.operation).getSavedIntent().getLongExtra("shopping_list_id", 0) == listId) {
				result.add(alarm);
			}
		}
		return result;
	}

	public static List<Long> scheduledAlarmTimes(long listId) {
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(listId)) {
			times.add(alarm.getTriggerAtMs());
		}
		// Sorted ascending to line up with storedAlarmTimes, whose query is ordered by
		// notify_time.
		Collections.sort(times);
		return times;
	}

	/** The times of the list's stored alarms still to come, in order. */
	public static List<Long> storedAlarmTimes(long listId) {
		List<Long> times = new ArrayList<Long>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AlarmNotificationColumns.pendingUri,
				null, "owner_id=?", new String[] { String.valueOf(listId) }, "notify_time");
		while (c.moveToNext()) {
			times.add(c.getLong(c.getColumnIndex("notify_time")));
		}
		c.close();
		return times;
	}

	@Test
	public void aListBySmsIsImportedFromTheContactAndNotified() {
		ContactsStandIn.register();
		// The SMS body is the prefix followed by the compressed export, the same form the SMS
		// share sends.
		receiveSms(ShoppingListStore.SMS_PREFIX + ShoppingListStore.compress(ShoppingListStore.exportList(picnic)));
		long received = notifiedList();
		// The imported list keeps the Picnic title prefix, gets notes starting with From and the
		// contact's name, and holds the one item.
		assertEquals(1, count("_id=? AND title LIKE ? AND notes LIKE ? AND total_items=1",
				String.valueOf(received), "Picnic%", "From " + ContactsStandIn.NAME + "%"));
		assertEquals(ContactsStandIn.NAME + " sent you a shopping list",
				notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// Zero shows the list SMS was not passed on to lower-priority receivers.
		assertEquals(0, passedOn);
	}

	@Test
	public void smsIsLeftAloneWhenReceivingIsOffOrTheTextIsNoList() {
		// A plain text first, then a list SMS after turning off
		// shopberry.shared_list.allow_receive_sms; neither is imported and both reach the counter.
		receiveSms("See you at the picnic");
		context.getSharedPreferences("shopBerry", 0).edit().putBoolean("shopberry.shared_list.allow_receive_sms", false).commit();
		receiveSms(ShoppingListStore.SMS_PREFIX + ShoppingListStore.compress(ShoppingListStore.exportList(picnic)));
		assertEquals(1, count("title LIKE ?", "Picnic%"));
		assertTrue(notifications().isEmpty());
		assertEquals(2, passedOn);
	}

	@Test
	public void aDueListHasItsAlarmsScheduledAndStoredAndTheAlarmNotifies() {
		// "Picnic" is due in a week; the default alarm types 1 and 3 fire a day before and at the due time.
		assertEquals(2, storedAlarmTimes(picnic).size());
		assertEquals(storedAlarmTimes(picnic), scheduledAlarmTimes(picnic));
		// Fires one of Picnic's alarms directly; the notification it posts opens Picnic and names
		// it in its text.
		shadowOf(alarmManager()).fireAlarm(alarms(picnic).get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picnic, notifiedList());
		assertTrue(notifications().get(0).extras.getString(Notification.EXTRA_TEXT).contains("Picnic"));
	}

	@Test
	public void aRebootSetsThePendingAlarmsAgain() {
		long party = ShoppingRepository.findOrCreateList(context, "Party", true);
		// Every scheduled alarm is cancelled first, so only what the boot receiver sets is
		// counted.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
			alarmManager().cancel(alarm.operation);
		}
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, scheduledAlarmTimes(picnic).size());
		assertEquals(storedAlarmTimes(picnic), scheduledAlarmTimes(picnic));
		// Party, made in this test, is rescheduled too, not just the list made in setUp.
		assertEquals(storedAlarmTimes(party), scheduledAlarmTimes(party));
	}
}
