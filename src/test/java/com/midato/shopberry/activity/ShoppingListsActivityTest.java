/*
 * Drives ShoppingListsActivity under Robolectric against the app's real content provider. Each
 * test starts with a Picnic list holding one Apple item beside the seeded lists. Every screen is
 * built through start, which idles the main looper until the list adapter shows as many rows as
 * the provider holds, so no assertion reads a half-loaded list. Contextual actions go through
 * select and act, which check rows on the ListView and fire items on its choice action mode.
 * Started activities are answered by taking the next started intent from the activity's shadow and
 * feeding a result back, while dialog and toast checks read whatever Robolectric recorded last.
 */
package com.midato.shopberry.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.midato.shopberry.AppTestCase;
import com.midato.shopberry.ContactsStandIn;
import com.midato.shopberry.SmsServiceStandIn;
import com.midato.shopberry.R;
import com.midato.shopberry.bluetooth.BluetoothDeviceListActivity;
import com.midato.shopberry.broadcastreceiver.ReceiversTest;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListStore;
import com.midato.shopberry.provider.ShoppingRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The lists screen from its start: the lists, adding, opening, the contextual actions, sharing and
 * receiving a list, and the drawer.
 */
public class ShoppingListsActivityTest extends AppTestCase {
	private Context context;
	/**
	 * Id of the list made in setUp; the tests select it by id rather than by row.
	 */
	private long picnic;
	/**
	 * Replaced by a fresh screen in the beam test once Bluetooth support is switched off.
	 */
	private ShoppingListsActivity activity;

	/** Idles the main looper until the background work (loader, task, thread) has come back. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times with 10 ms sleeps, about five seconds in all, idling the main
		// looper each round so results posted by loaders, tasks and threads get delivered; the
		// final assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Counts rows of the lists table through the resolver; with no args it passes null selection
	 * args, so count(null) counts every list. ReceiversTest uses it through a static import.
	 */
	public static int count(String selection, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ShoppingListContract.CONTENT_URI, null,
				selection, args.length == 0 ? null : args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Made with true as the third argument, which DataLayerTest shows reuses a matching title
		// and, under the default preferences, gives the list a due date and alarms.
		picnic = ShoppingRepository.findOrCreateList(context, "Picnic", true);
		ShoppingRepository.addProductToListWithMeasure(ShoppingRepository.findOrCreateProduct("Apple", null, 0, null), picnic);
		activity = start(new Intent());
	}

	private ShoppingListsActivity start(Intent intent) throws InterruptedException {
		// setup() runs the activity up to resumed, but the adapter fills only when its data comes
		// back, hence the wait for the row count to match the provider.
		ShoppingListsActivity a = Robolectric.buildActivity(ShoppingListsActivity.class, intent).setup().get();
		waitFor(() -> a.listAdapter.getCount() == count(null));
		return a;
	}

	/** Long-presses the list's row (rows by title: Household, Picnic, Weekly groceries). */
	private ActionMode select(long listId) {
		// Rows are matched by id, not position, and rows checked earlier stay checked, so repeated
		// calls add to the selection.
		ListView lv = activity.listView;
		for (int i = 0; i < lv.getCount(); i++) {
			if (lv.getItemIdAtPosition(i) == listId) {
				lv.setItemChecked(i, true);
			}
		}
		// The action mode is read from the ListView's private mChoiceActionMode field so callers
		// can reach the contextual menu without any toolbar view.
		return ReflectionHelpers.getField(lv, "mChoiceActionMode");
	}

	private void act(long listId, int action) {
		// Selects the list first, so the action covers it plus anything already checked;
		// performIdentifierAction runs the menu item as if it were tapped.
		select(listId).getMenu().performIdentifierAction(action, 0);
	}

	private AlertDialog latestDialog() {
		// The cast fails the test if the latest dialog is not an AlertDialog, e.g. a date picker.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses OK; the dialog hands the click on through the main looper. */
	static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String toast() {
		// String.valueOf turns a missing toast into "null", so a comparison with a resource string
		// fails the assert instead of throwing.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** The screen asked for that action; its answer is OK with the data. */
	private void result(String action, Intent data) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call looks at
		// the next launch in order and the same intent is not seen twice.
		Intent asked = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, asked.getAction());
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data);
	}

	private void assertToast(int resId) {
		assertEquals(context.getString(resId), toast());
	}

	/** The activity the screen started last, which must be of the given class. */
	static Intent started(Activity screen, Class<?> started) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Also fails with an exception if the next launch was an implicit intent with no
		// component.
		assertEquals(started.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void listsAreShownWithCountsAndARowOpensItsList() {
		ListView lv = activity.listView;
		// Three rows: the two seeded lists plus Picnic, so with the title order noted at select,
		// Picnic is row 1.
		assertEquals(3, lv.getChildCount());
		assertEquals("Picnic", ((TextView) lv.getChildAt(1).findViewById(R.id.shopping_lists_row_title)).getText());
		// Picnic has one item and none checked, shown as 0/1.
		assertEquals("0/1", ((TextView) lv.getChildAt(1).findViewById(R.id.shopping_lists_row_count)).getText());
		shadowOf(lv).performItemClick(1);
		// The row click passes the list's id under the shopping_list extra.
		assertEquals(picnic, started(activity, CurrentListActivity.class).getLongExtra("shopping_list", 0));
	}

	@Test
	public void bothAddDialogsCreateAListAndABlankNameDisablesOk() throws Exception {
		// The default-list dialog is confirmed with its field untouched; the counts below show it
		// makes a list titled Elka list.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_default_list));
		press(latestDialog());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_list));
		AlertDialog dialog = latestDialog();
		EditText field = dialog.findViewById(R.id.dialogfield);
		// Whitespace-only text keeps OK disabled, so the dialog checks the trimmed text as it
		// changes.
		field.setText("   ");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		field.setText("Party");
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		press(dialog);
		assertEquals(1, count("title=?", "Elka list"));
		assertEquals(1, count("title=?", "Party"));
		// The three starting lists plus the two new ones give 5 rows.
		waitFor(() -> activity.listAdapter.getCount() == 5);
	}

	@Test
	public void renameGivesTheNewTitleAndRefusesATakenOne() {
		act(picnic, R.id.lists_action_rename);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.dialogfield)).setText("household");
		press(dialog);
		assertToast(R.string.lists_title_taken);
		assertEquals(1, count("title=?", "Picnic"));
		// Household's row (0) checked and unchecked again beside Picnic's: Picnic is renamed.
		select(ShoppingRepository.findOrCreateList(context, "Household", true));
		select(picnic);
		activity.listView.setItemChecked(0, false);
		act(picnic, R.id.lists_action_rename);
		dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.dialogfield)).setText("Beach");
		press(dialog);
		// Matching both the id and the new title shows the row was renamed in place rather than a
		// new list made.
		assertEquals(1, count("_id=? AND title=?", String.valueOf(picnic), "Beach"));
	}

	@Test
	public void editSavesTitleNotesAndDueDateAndReplacesTheAlarms() throws Exception {
		// Edit starts EditShoppingListActivity with the list id under shopping_list_id.
		act(picnic, R.id.lists_action_edit);
		Intent intent = started(activity, EditShoppingListActivity.class);
		assertEquals(picnic, intent.getLongExtra("shopping_list_id", 0));
		// Built from that very intent, so the editor loads Picnic.
		EditShoppingListActivity edit = Robolectric.buildActivity(EditShoppingListActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.edit_list_title)).setText("Beach");
		((EditText) edit.findViewById(R.id.edit_list_notes)).setText("Bring towels");
		edit.findViewById(R.id.edit_list_due_date).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// A due date 20 days from now, well past the week-ahead default, so the new alarms can be
		// told from the old ones.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_MONTH, 20);
		picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
		press(picker);
		edit.findViewById(R.id.edit_list_save).performClick();
		assertTrue(edit.isFinishing());
		// The lower bound is one day (86400000 ms) before now plus 20 days, so the stored due time
		// may differ from the picked moment by up to a day.
		assertEquals(1, count("_id=? AND title=? AND notes=? AND expired_time>?", String.valueOf(picnic), "Beach",
				"Bring towels", String.valueOf(due.getTimeInMillis() - 86400000L)));
		// The week-ahead alarms are gone: one stored and one scheduled alarm for each type, a day
		// before the new date and at it.
		List<Long> stored = ReceiversTest.storedAlarmTimes(picnic);
		assertEquals(2, stored.size());
		// The earlier stored alarm lies after two days before the new date, which alarms for the
		// old date, a week out, cannot.
		assertTrue(stored.get(0) > due.getTimeInMillis() - 2 * 86400000L);
		// The alarm manager holds the same times as the provider, so no alarm for the old date is
		// left scheduled.
		assertEquals(stored, ReceiversTest.scheduledAlarmTimes(picnic));
	}

	@Test
	public void deleteRemovesTheSelectedLists() throws Exception {
		// Household is checked first and act then adds Picnic, so delete gets both ids and only
		// Weekly groceries remains.
		long household = ShoppingRepository.findOrCreateList(context, "Household", true);
		select(household);
		act(picnic, R.id.lists_action_delete);
		assertEquals(0, count("_id IN (?,?)", String.valueOf(picnic), String.valueOf(household)));
		waitFor(() -> activity.listAdapter.getCount() == 1);
	}

	@Test
	public void shareBySmsSendsTheCompressedListToThePickedContact() throws Exception {
		ContactsStandIn.register();
		SmsServiceStandIn.register();
		act(picnic, R.id.lists_action_share);
		// Item 1 of the share dialog is SMS; item 0, used in the next test, is Bluetooth.
		shadowOf(latestDialog()).clickOnItem(1);
		// Answers the contact pick with phone row 1; the destination assert below shows it
		// resolves to ContactsStandIn.NUMBER.
		result(Intent.ACTION_PICK, new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// The message is not recorded at once, so the test waits for the shadow to hold a
		// multipart send.
		waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
		ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
		assertEquals(ContactsStandIn.NUMBER, sent.getDestinationAddress());
		// Parts are joined back into one body before the prefix is stripped and the rest
		// decompressed, which must give the exported list exactly.
		String body = String.join("", sent.getParts());
		assertTrue(body.startsWith(ShoppingListStore.SMS_PREFIX));
		assertEquals(ShoppingListStore.exportList(picnic), ShoppingListStore.decompress(body.substring(ShoppingListStore.SMS_PREFIX.length())));
		// Firing the first sent PendingIntent with RESULT_OK makes the screen report success;
		// idling delivers that broadcast before the toast is read.
		sent.getSentIntents().get(0).send(context, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertToast(R.string.sms_sent);
	}

	@Test
	public void shareByBluetoothWritesTheListToThePickedDevice() throws Exception {
		BluetoothAdapter adapter = activity.bluetoothAdapter;
		// One bonded device gives the device picker a row 0 to click.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:55")));
		act(picnic, R.id.lists_action_share);
		shadowOf(latestDialog()).clickOnItem(0);
		// The enable request is answered OK with no data, after which the screen opens the device
		// picker.
		result(BluetoothAdapter.ACTION_REQUEST_ENABLE, null);
		Intent pickDevice = started(activity, BluetoothDeviceListActivity.class);
		BluetoothDeviceListActivity picker = Robolectric.buildActivity(BluetoothDeviceListActivity.class, pickDevice).setup().get();
		// Clicking the paired device finishes the picker; its result code and intent are then
		// handed to the lists screen by hand.
		shadowOf((ListView) picker.findViewById(R.id.paired_devices)).performItemClick(0);
		assertTrue(picker.isFinishing());
		shadowOf(activity).receiveResult(pickDevice, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Export finishes in the background and is seen only through the list_exported toast.
		waitFor(() -> context.getString(R.string.list_exported).equals(toast()));
		// The connected socket is read from chatService's connectedThread by reflection; its
		// shadow keeps everything written to it.
		Object thread = ReflectionHelpers.getField(activity.chatService, "connectedThread");
		BluetoothSocket socket = ReflectionHelpers.getField(thread, "socket");
		// The frame is a 4-byte big-endian length, read by readInt, followed by that many bytes of
		// the exported list.
		DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		assertEquals(ShoppingListStore.exportList(picnic), new String(payload));
	}

	@Test
	public void listeningByBluetoothImportsTheReceivedList() throws Exception {
		// menu_enable_bluetooth asks first to enable the adapter and then, once that is answered,
		// for discoverability.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_enable_bluetooth));
		result(BluetoothAdapter.ACTION_REQUEST_ENABLE, null);
		// Accepting discoverability answers with its duration as the result code.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 300, null);
		assertToast(R.string.listening_for_connections);
		// The accept thread's server socket is taken by reflection so a remote device can be
		// connected to it through its shadow.
		Object acceptThread = ReflectionHelpers.getField(activity.bluetoothServer, "acceptThread");
		android.bluetooth.BluetoothServerSocket server = ReflectionHelpers.getField(acceptThread, "serverSocket");
		BluetoothSocket socket = shadowOf(server).deviceConnected(activity.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:55"));
		byte[] list = ShoppingListStore.exportList(picnic).getBytes();
		// Writes the same framing the export uses: an int length, then the bytes.
		DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
		out.writeInt(list.length);
		out.write(list);
		out.flush();
		waitFor(() -> context.getString(R.string.list_imported).equals(toast()));
		// The original Picnic plus the imported copy, whose title also starts with Picnic.
		assertEquals(2, count("title like ?", "Picnic%"));
		// The server is back in state 0 after the import, the same state the failed listen ends
		// in.
		assertEquals(0, activity.bluetoothServer.getState());
	}

	/** An adapter that cannot listen, as when Bluetooth is off or busy. */
	@Implements(BluetoothAdapter.class)
	public static class ListenFails extends ShadowBluetoothAdapter {
		/**
		 * Makes opening the RFCOMM server socket throw at once, whatever name and UUID are passed.
		 */
		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			throw new IOException("cannot listen");
		}
	}

	@Test
	@Config(shadows = ListenFails.class)
	public void listeningThatCannotStartIsReportedAndStopped() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_enable_bluetooth));
		result(BluetoothAdapter.ACTION_REQUEST_ENABLE, null);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 300, null);
		// The failure surfaces as the connection_lost toast and the server ends in state 0.
		waitFor(() -> context.getString(R.string.connection_lost).equals(toast()));
		assertEquals(0, activity.bluetoothServer.getState());
	}

	@Test
	public void aBeamedListIsImportedFromTheNdefIntent() throws Exception {
		// A MIME record typed with the app's list MIME type whose payload is the exported Picnic,
		// wrapped as the EXTRA_NDEF_MESSAGES array of an NDEF_DISCOVERED intent.
		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				context.getString(R.string.shoppinglist_mime_type).getBytes(), null,
				ShoppingListStore.exportList(picnic).getBytes());
		Intent beamed = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(record) });
		// The screen is built on the beamed intent and taken through pause, stop, restart, start
		// and resume before the toast is checked.
		Robolectric.buildActivity(ShoppingListsActivity.class, beamed).setup().pause().stop().restart().start().resume();
		assertToast(R.string.beamed_list_imported);
		assertEquals(2, count("title like ?", "Picnic%"));
	}

	@Test
	public void beamOffersTheSelectedListAndAHostWithoutNfcOrBluetoothIsTold() throws Exception {
		// In this environment the beam menu item only shows nfc_unavailable.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_beam));
		assertToast(R.string.nfc_unavailable);
		select(picnic);
		// With Picnic checked, createNdefMessage is called with null; its first record carries the
		// MIME type and the exported list.
		NdefRecord record = activity.createNdefMessage(null).getRecords()[0];
		assertEquals(context.getString(R.string.shoppinglist_mime_type), new String(record.getType()));
		assertEquals(ShoppingListStore.exportList(picnic), new String(record.getPayload()));
		// The push-complete callback's toast shows only after the main looper is idled.
		activity.onNdefPushComplete(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertToast(R.string.beam_complete);
		// Bluetooth support is switched off in the shadow and a fresh screen is started, so it
		// sets up without Bluetooth and the Bluetooth share reports that.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		activity = start(new Intent());
		act(picnic, R.id.lists_action_share);
		shadowOf(latestDialog()).clickOnItem(0);
		assertToast(R.string.bluetooth_unavailable);
	}

	@Test
	public void theDrawerOpensEachSection() {
		// Drawer items map in this order to the six sections; each round the home button must
		// return true and open a new dialog, and started takes the launch off the queue.
		Class<?>[] sections = { HomeActivity.class, ShoppingListsActivity.class, FavoritesActivity.class,
				ProductsActivity.class, AllHistoryActivity.class, InfoActivity.class };
		for (int i = 0; i < sections.length; i++) {
			assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
			shadowOf(latestDialog()).clickOnItem(i);
			started(activity, sections[i]);
		}
	}
}
