/*
 * Shows every stored shopping list in a list view fed by a CursorLoader sorted by title, opens a
 * list on tap, and builds the add, add-default, rename and share dialogs by numeric id. A list is
 * shared by NFC Beam, by SMS through SmsSendTask, or over a Bluetooth client connection, and lists
 * arriving over a Bluetooth server or a Beam launch intent are imported with a title stamped with
 * the current time. The export paths read the shared currentListId field, and the two Bluetooth
 * services are created lazily and kept in fields until onDestroy stops them. Both SMS receivers
 * registered in onCreate are unregistered in onDestroy, so the two calls must stay paired.
 */
package com.midato.shopberry.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.midato.shopberry.LoaderIds;
import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.bluetooth.BluetoothChatService;
import com.midato.shopberry.bluetooth.BluetoothDeviceListActivity;
import com.midato.shopberry.bluetooth.BluetoothServerService;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListStore;
import com.midato.shopberry.ui.ToastHelper;
import com.midato.shopberry.util.DateFormats;

import java.util.Date;

/**
 * Acts as the loader callback for the list cursor, the NFC push message source and completion
 * listener, and the row click listener, so all of these are registered with this instance in
 * onCreate.
 */
public class ShoppingListsActivity extends BaseDrawerActivity implements LoaderManager.LoaderCallbacks, 
	NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback, AdapterView.OnItemClickListener {
	
	protected ListView listView;
	protected ViewGroup contentContainer;
	ShoppingListAdapter listAdapter;
	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Client side of a Bluetooth share; created by startDevicePicker before the picker opens so
	 * that request code 30 can use it.
	 */
	BluetoothChatService chatService;
	/**
	 * Server side used for receiving lists; created on first use by startBluetoothListening and
	 * stopped after each received message.
	 */
	BluetoothServerService bluetoothServer = null;
	NfcAdapter nfcAdapter;
	/**
	 * Id of the list exported by Beam and Bluetooth; a value of zero or less makes the Beam menu
	 * entry ask the user to select a list first.
	 */
	long currentListId;	
	/**
	 * Intent actions that the SMS receivers below are registered for in onCreate.
	 */
	String sentAction = "SMS_SENT", deliveredAction = "SMS_DELIVERED";
	ActionMode actionMode;
	/**
	 * Last started SMS task, kept so a second send is not started while one runs and so onDestroy
	 * can cancel it.
	 */
	private SmsSendTask smsTask;
	
	private final BroadcastReceiver sentReceiver = new BroadcastReceiver(){

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Result codes not listed here, such as other SmsManager errors, show no toast at all.
			switch(getResultCode()) {
				case Activity.RESULT_OK:			
					ToastHelper.showToast(getApplicationContext(), R.string.sms_sent);
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					ToastHelper.showErrorToast(getApplicationContext(), R.string.sms_not_sent);
					break;
			}		
		}		
	};
	
	private final BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Any result other than OK or CANCELED is ignored without feedback.
			switch(getResultCode()) {
				case Activity.RESULT_OK:			
					ToastHelper.showToast(getApplicationContext(), R.string.sms_received);
					break;
				case Activity.RESULT_CANCELED:
					ToastHelper.showErrorToast(getApplicationContext(), R.string.sms_not_received);
					break;
			}
		}
	};
	
	/**
	 * Built during activity construction, so it is bound to the main looper; onNdefPushComplete
	 * posts to it so the toast is shown on the UI thread.
	 */
	private final Handler nfcPushHandler = new Handler() {
		
		@Override
		public final void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
					ToastHelper.showToast(ShoppingListsActivity.this, R.string.beam_complete);
					break;
			}
		}
	};
	
	private final Handler receiveHandler = new Handler(){

		@Override
		public final void handleMessage(Message msg) {
			Context application;
			// Messages from the Bluetooth server: what 2 carries the received bytes in obj, 4
			// carries the peer name under "device_name", 6 reports a lost connection; other codes
			// are ignored.
			switch(msg.what) {				
				case 2:
					byte[] readBuf = (byte[]) msg.obj;
					if(readBuf != null && readBuf.length > 0) {
						// Bytes are decoded with the platform default charset, matching how
						// exports are encoded with getBytes() before sending.
						String jsonShoppingList = new String(readBuf);						
						application = ShopBerryApplication.getContext();					
						String listTitle = 
							String.format(application.getString(R.string.default_received_list_title), DateFormats.getInstance().formatDateTime(new Date()));
						// importList returns the new row id; only a positive id counts as a
						// successful import and triggers the toast and refresh.
						long id = ShoppingListStore.getInstance().importList(application, jsonShoppingList, listTitle);
						if(id > 0) {							
							ToastHelper.showToast(application, R.string.list_imported);
							listAdapter.notifyDataSetChanged();
						}
					}
					// The server is stopped after every data message, even an empty one or a
					// failed import, so each listening session accepts a single list.
					if(bluetoothServer != null) {
						bluetoothServer.stop();
					}
					break;
				case 4:
					String connectedDeviceName = msg.getData().getString("device_name");
					ToastHelper.showToast(getApplicationContext(), R.string.connected_to, connectedDeviceName);					
					break;
				case 6:
					ToastHelper.showErrorToast(getApplicationContext(), R.string.connection_lost);
					break;
			}
		}
	};
	
	private final Handler chatHandler = new Handler(){

		@Override
		public final void handleMessage(Message msg) {			
			// Messages from the Bluetooth client: a state change (what 1) with arg1 3 sends the
			// list, which is how a connect started in onActivityResult finishes; 6 also stops the
			// client service, while 5 only reports the failure.
			switch(msg.what) {
			case 1:
				switch(msg.arg1) {
					case 3:
						if(chatService != null) {
							// Exports currentListId at send time, so the list sent is the one
							// current when the connection comes up, not when the device was
							// picked.
							chatService.write(ShoppingListStore.getInstance().exportList(currentListId).getBytes());
							ToastHelper.showToast(getApplicationContext(), R.string.list_exported);
						}
						break;
				}				
				break;
			case 4:
				String connectedDeviceName = msg.getData().getString("device_name");
				ToastHelper.showToast(getApplicationContext(), R.string.connected_to, connectedDeviceName);
				break;
			case 6:
				if(chatService != null) {
					chatService.stop();
				}
				ToastHelper.showErrorToast(getApplicationContext(), R.string.connection_lost);
				break;
			case 5:
				ToastHelper.showErrorToast(getApplicationContext(), R.string.connection_failed);
				break;
			}
		}
	};
	
	/**
	 * Shows the listening toast on every call, but only starts the server when its state is 0, so
	 * repeated menu taps do not restart a running server.
	 */
	private void startBluetoothListening() {
		if(bluetoothServer == null) {
			bluetoothServer = new BluetoothServerService(receiveHandler);
		}
		ToastHelper.showToast(getApplicationContext(), R.string.listening_for_connections);
		if(bluetoothServer.getState() == 0) {
			bluetoothServer.start();
		}
	}
	
	/**
	 * The chat service is created here, before the picker, because request code 30 in
	 * onActivityResult uses it without a null check.
	 */
	final void startDevicePicker() {
	    if(chatService == null) {
	        chatService = new BluetoothChatService(chatHandler);
	    }
	        
	    Intent pickDeviceIntent = new Intent(this, BluetoothDeviceListActivity.class);        	        
	    startActivityForResult(pickDeviceIntent, 30);
	}
	
	void editList(long listId) {
		Intent editIntent = new Intent();
		editIntent.setClass(this, EditShoppingListActivity.class);
		// NO_HISTORY removes the editor from the back stack once the user leaves it.
		editIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		editIntent.putExtra("shopping_list_id", listId);
		startActivity(editIntent);
	}
	
	/**
	 * Returns the dialog for one of the ids 500, 505, 525 or 129; any other id is passed to the
	 * base class's onCreateDialog. Callers show the result directly, and id 525 returns null when
	 * the selected list cannot be edited.
	 */
	protected final Dialog createDialog(int id) {
		Dialog result;
		switch(id) {
			case 500: {
				View v = getLayoutInflater().inflate(R.layout.input_dialog, null);
				final EditText text = (EditText) v.findViewById(R.id.dialogfield);				
				// The add-default dialog starts with a prefilled name so it can be confirmed
				// without typing.
				text.setText("Elka list");			
				final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.default_list_dialog_title).setView(v)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard using the text field's window token, since the dialog
						// is closing while the field still holds focus.
						manager.hideSoftInputFromWindow(text.getWindowToken(), 0);										
					}
				}).setPositiveButton(R.string.ok, new AddDefaultListListener(this, v)).setCancelable(true).create();
				
				text.addTextChangedListener(new TextWatcher(){
					
					@Override
					public final void afterTextChanged(Editable s) {}

					@Override
					public final void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public final void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// The OK button is enabled only while the trimmed text is non-empty, e.g.
						// "  " disables it and " a " enables it; this runs only when the text
						// changes.
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
								s != null && ! "".equals(s.toString().trim()));
					}				
				});
				
				text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public final void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
							// Forces the soft keyboard to stay visible once the field gains focus
							// inside the dialog window.
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				result = dialog;
				break;
			}
			case 505: {								
				View v = getLayoutInflater().inflate(R.layout.input_dialog, null);
				final EditText text = (EditText) v.findViewById(R.id.dialogfield);				
				// The add-list dialog starts empty, unlike the default-list dialog which is
				// prefilled.
				text.setText("");				
				final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.add_list_dialog_title).setView(v)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.hideSoftInputFromWindow(text.getWindowToken(), 0);										
					}
				}).setPositiveButton(R.string.ok, new AddListListener(this, v)).setCancelable(true).create();
				
				text.addTextChangedListener(new TextWatcher(){
					
					@Override
					public final void afterTextChanged(Editable s) {}

					@Override
					public final void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public final void onTextChanged(CharSequence s, int start,
							int before, int count) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
								s != null && ! "".equals(s.toString().trim()));
					}				
				});
				
				text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public final void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				result = dialog;
				break;
			}
			case 525: {
				View v = getLayoutInflater().inflate(R.layout.input_dialog, null);
				final EditText text = (EditText) v.findViewById(R.id.dialogfield);				
				text.setText("");
				// Rename works on the first checked position only; the sparse array also keeps
				// unchecked positions (false), so the first true value is looked up. With several
				// lists selected the others are ignored.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				Cursor c = (Cursor) listAdapter.getItem(checked.keyAt(checked.indexOfValue(true)));
				// A zero in the editable column blocks renaming; an error toast is shown and no
				// dialog is built.
				if(c.getInt(listAdapter.editableColumn) == 0) {
					ToastHelper.showErrorToast(getApplicationContext(), R.string.list_not_editable);
					result = null;
					break;
				}
				final AlertDialog dialog = new AlertDialog.Builder(this).
					setTitle(String.format(getString(R.string.rename_title), c.getString(listAdapter.titleColumn))).
					setView(v).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						manager.hideSoftInputFromWindow(text.getWindowToken(), 0);										
					}
				}).setPositiveButton(R.string.ok, new RenameListListener(this, v, c.getInt(listAdapter.idColumn))).setCancelable(true).create();
				
				text.addTextChangedListener(new TextWatcher(){
					
					@Override
					public final void afterTextChanged(Editable s) {}

					@Override
					public final void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public final void onTextChanged(CharSequence s, int start,
							int before, int count) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
								s != null && ! "".equals(s.toString().trim()));
					}				
				});
				
				text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public final void onFocusChange(View v, boolean hasFocus) {
						if(hasFocus) {
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});
				result = dialog;
				break;
			}
			case 129: {
				// Wraps the application context in a light theme so the plain list items of the
				// adapter get readable styling.
				ContextThemeWrapper wrapper = new ContextThemeWrapper(getApplicationContext(), android.R.style.Theme_Light);
				String[] sources = { getString(R.string.via_bluetooth), getString(R.string.via_sms) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(wrapper, android.R.layout.simple_list_item_1, sources);			
				// Passing -1 as the checked item leaves both choices unselected; index 0 is
				// Bluetooth and index 1 is SMS, matching the order of the sources array.
				result = new AlertDialog.Builder(this).setTitle(R.string.choose_sharing_source).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
								
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The chooser is dismissed before acting so it does not stay over the
						// Bluetooth enable prompt, the device picker or the contact picker.
						dialog.dismiss();
						switch(which) {
							case 0: { // share via bluetooth
								if(bluetoothAdapter == null) {
									ToastHelper.showErrorToast(getApplicationContext(), R.string.bluetooth_unavailable);
								}
								else if(! bluetoothAdapter.isEnabled()) {
									Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									// Request code 27 makes onActivityResult open the device
									// picker once the user turns Bluetooth on.
									startActivityForResult(i, 27);
								}		
								else {
									startDevicePicker();
								}
								break;
							}
							case 1: { // share via SMS
								Intent pickFriendIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);	            	            
								// Request code 22 picks a phone entry from the contacts;
								// onActivityResult reads its number and name and sends the SMS.
								startActivityForResult(pickFriendIntent, 22);
								break;
							}
						}
					}
				}).create();
				break;
			}
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}
	
	/**
	 * Called by the NFC stack when a Beam is about to start; returning null, when the export is
	 * null or blank, means nothing is pushed for that attempt.
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		NdefMessage message = null;
		String jsonList = ShoppingListStore.getInstance().exportList(currentListId);
		Log.d("Shopberry Activity [ShoppingLists]", String.format("createNdefMessage() currentListId: %s, messageBody: %s", currentListId, jsonList));
		if(jsonList != null && ! "".equals(jsonList.trim())) { 
			// One MIME-typed record with the type from the string resource, no record id, and the
			// JSON export as the payload in the default charset; onResume reads the first record
			// of the first message back in the same form.
			NdefRecord payload = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, 
				 getString(R.string.shoppinglist_mime_type).getBytes(), null, jsonList.getBytes());
			message = new NdefMessage(new NdefRecord[]{ payload });
		}
		
		return message;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Uri contactUri;
		String friendPhone;
		Cursor cursor = null;
		
		// Request codes: 22 contact picked for SMS, 30 Bluetooth device picked, 27 Bluetooth
		// enabled for sending, 25 Bluetooth enabled for listening, 29 discoverability requested;
		// other codes are ignored.
		switch(requestCode) {
			case 22: 
				if(resultCode == RESULT_OK) {
					contactUri = data.getData();
					try {
						// Only the id, display name and number columns of the picked phone row are
						// fetched.
						cursor = getContentResolver().query(
								contactUri,
								new String[]{ ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, },
								null, null, null);
						if(cursor != null && cursor.moveToFirst()) {
							friendPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							if(friendPhone != null && ! "".equals(friendPhone.trim())) {								
								// Only one SMS task runs at a time; a second contact picked
								// while one is running is dropped without a message.
								if(smsTask == null || smsTask.getStatus() != AsyncTask.Status.RUNNING) {								
									// The task receives the phone number first and the contact's
									// display name second.
									smsTask = (SmsSendTask) new SmsSendTask(this).execute(
										new String[] { friendPhone, cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)), });
								}
							}
							else {
								ToastHelper.showErrorToast(this, R.string.friend_has_no_phone_no);
							}
						}
						else {
							ToastHelper.showErrorToast(this, R.string.no_phone);
						}
					}
					finally {
						// The cursor is closed on every path, including when the task start or a
						// column lookup throws.
						if(cursor != null) {
							cursor.close();
						}
					}
				}
				break;
			case 30:
				if(resultCode == RESULT_OK) {
					// The picker returns the chosen device's address as an extra, which is turned
					// into a device through the adapter.
					String address = data.getExtras().getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
					// In state 3 the list is written right away; in any other state the service
					// connects first and chatHandler writes once the state change with arg1 3
					// arrives.
					if(chatService.getState() == 3) {
						chatService.write(ShoppingListStore.getInstance().exportList(currentListId).getBytes());
						ToastHelper.showToast(getApplicationContext(), R.string.list_exported);
					} 
					else {
						chatService.connect(device);
					}
				}				
				break;
			case 27:
				if(resultCode == RESULT_OK) {
					startDevicePicker();
				}
				break;
			case 25:
				if(resultCode == RESULT_OK) {
					// Listening needs the device to be discoverable; when it already is, the
					// server starts without asking again.
					if(bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
						Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
						// Asks for 300 seconds of discoverability.
						discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
						startActivityForResult(discoverableIntent, 29);
					} 
					else {
						startBluetoothListening();
					}			
				}
				break;
			case 29:
				// A discoverability request returns the granted duration as its result code rather
				// than RESULT_OK, e.g. 300 after accepting, and RESULT_CANCELED on refusal, so
				// anything but a cancel starts listening.
				if(resultCode != RESULT_CANCELED) {
					startBluetoothListening();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait is fixed, so the activity is not recreated by rotation while dialogs or
		// Bluetooth sessions are open.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.shopping_lists);
		// Looked up before setupDrawer runs and after setContentView, since findViewById needs the
		// inflated layout.
		contentContainer = (ViewGroup) findViewById(R.id.contentcontainer);
		setupDrawer();
		listView = (ListView) findViewById(R.id.shoppinglistlistview);
		final View defaultEmptyView = findViewById(R.id.defaultemptyview);
		// The empty view is shown whenever the adapter has no rows, e.g. before the loader
		// delivers its first cursor.
		listView.setEmptyView(defaultEmptyView);
		
		View viewToBeIncluded = findViewById(R.id.emptyviewtobeincluded);
		// The add button inside the empty view opens the same add-list dialog as the menu entry.
		View addListButton = viewToBeIncluded.findViewById(R.id.addlistbutton);
		addListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public final void onClick(View v) {
				v.setHapticFeedbackEnabled(true);
				v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				createDialog(505).show();
			}
		});
		ActionBar bar = getActionBar();
		bar.setTitle(R.string.shopping_lists);
		listAdapter = new ShoppingListAdapter(this);
		listView.setAdapter(listAdapter);
		// The multi-choice listener is attached before the choice mode is switched to modal, so
		// long presses start the selection action mode.
		listView.setMultiChoiceModeListener(new ListSelectionCallback(this));
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setOnItemClickListener(this);
		
		// Null on devices without Bluetooth; the share chooser and the options menu check for
		// this.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// Both receivers are registered here and unregistered in onDestroy, so they live exactly
		// as long as the activity.
		registerReceiver(sentReceiver, new IntentFilter(sentAction));
		registerReceiver(deliveredReceiver, new IntentFilter(deliveredAction));
		// The loader delivers its cursor to onLoadFinished, which swaps it into the adapter.
		getLoaderManager().initLoader(LoaderIds.ALL_LISTS_LOADER.getId(), null, this);
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if(nfcAdapter != null) {
			// NFC callbacks are only registered when the device has an NFC adapter; otherwise the
			// Beam menu entry is disabled.
			nfcAdapter.setNdefPushMessageCallback(this, this);
			nfcAdapter.setOnNdefPushCompleteCallback(this, this);
		}
	}
	
	@Override
	public Loader onCreateLoader(int id, Bundle data) {
		// The loader id is ignored; every loader built here queries all columns of all lists
		// sorted by title ascending.
		return new CursorLoader(this, ShoppingListContract.CONTENT_URI, ShoppingListContract.PROJECTION_ALL, null, null, "title ASC");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.shopmenu, menu);
		// Without Bluetooth or NFC hardware the matching menu entries stay visible but disabled.
		if(bluetoothAdapter == null) {
			MenuItem enableBluetooth = menu.findItem(R.id.menu_enable_bluetooth);
			enableBluetooth.setEnabled(false);
		}
		if(nfcAdapter == null) {
			MenuItem beamList = menu.findItem(R.id.menu_beam);
			beamList.setEnabled(false);
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// After super.onDestroy the views and adapter are dropped, so loader callbacks that arrive
		// later find a null adapter and do nothing.
		super.onDestroy();
		listView = null;		
		listAdapter = null;
		if(bluetoothAdapter != null) {
			// Discovery is cancelled and both Bluetooth services are stopped so no connection
			// outlives the activity.
			bluetoothAdapter.cancelDiscovery();
			bluetoothAdapter = null;
		}
		if(bluetoothServer != null) {
			bluetoothServer.stop();
			bluetoothServer = null;
		}
		if(chatService != null) {
			chatService.stop();
			chatService = null;
		}
		// Only a running SMS task is cancelled; a pending or finished task reference is kept.
		if(smsTask != null && smsTask.getStatus() == AsyncTask.Status.RUNNING) {
			smsTask.cancel(true);
			smsTask = null;
		}
		unregisterReceiver(sentReceiver);
		unregisterReceiver(deliveredReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		view.setHapticFeedbackEnabled(true);
    	view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		Intent i = new Intent(this, CurrentListActivity.class);
		// Passes the row id supplied by the adapter as the list id for CurrentListActivity.
		i.putExtra("shopping_list", id);
		startActivity(i);
	}
		
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		// Only the all-lists loader updates the adapter; the null check covers a delivery after
		// onDestroy.
		if(loader.getId() == LoaderIds.ALL_LISTS_LOADER.getId()) {
			if(listAdapter != null) {
				listAdapter.swapCursor(cursor);
			}
		}		
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if(loader.getId() == LoaderIds.ALL_LISTS_LOADER.getId()) {
			if(listAdapter != null) {
				// Swapping in null releases the old cursor before the loader closes it.
				listAdapter.swapCursor(null);
			}
		}
	}

	@Override
	public void onNdefPushComplete(NfcEvent event) {
		Log.d("Shopberry Activity [ShoppingLists]", "onNdefPushComplete()");
		// This callback may not run on the UI thread, so the toast is posted through
		// nfcPushHandler instead of shown here.
		nfcPushHandler.obtainMessage(1).sendToTarget();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case R.id.menu_add_list: {
				createDialog(505).show();
				break;
			}
			case R.id.menu_add_default_list: {
				createDialog(500).show();
				break;
			}
			case R.id.menu_beam: {
				// The Beam entry only guides the user; the actual push happens through
				// createNdefMessage when devices touch.
				if(nfcAdapter == null) {
					ToastHelper.showErrorToast(getApplicationContext(), R.string.nfc_unavailable);
				}
				else if(! nfcAdapter.isEnabled()) {
	                Intent settings = new Intent(Settings.ACTION_NFC_SETTINGS);
	                startActivity(settings);
	            }	
	            else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	                if(! nfcAdapter.isNdefPushEnabled()) {                	
	                    Intent sharingSettings = new Intent(Settings.ACTION_NFCSHARING_SETTINGS);
	                    startActivity(sharingSettings);
	                } 
	                else {
	                	if(currentListId > 0) {
	                		ToastHelper.showToast(getApplicationContext(), R.string.beam_now);
	                	}
	                	else {
	                		ToastHelper.showErrorToast(getApplicationContext(), R.string.select_list_first);
	                	}
	                }
	            }
	            else {
	                ToastHelper.showToast(getApplicationContext(), R.string.beam_older_android);
	            }
				break;
			}
			case R.id.menu_enable_bluetooth: {				
				// Mirrors the sharing flow for listening: request 25 enables Bluetooth, request 29
				// asks for 300 seconds of discoverability, and listening starts directly when both
				// are already in place.
				if(! bluetoothAdapter.isEnabled()) {					
					Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            	startActivityForResult(i, 25);
				}
				else {
					if(bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
						Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
						discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
						startActivityForResult(discoverableIntent, 29);
					} 
					else {
						startBluetoothListening();
					}				
				}
				break;
			}
			case R.id.menu_preferences: {
				Intent preferencesActivityIntent = new Intent(this, PreferencesActivity.class);
				startActivity(preferencesActivityIntent);
				break;
			}
			default:
				// Unhandled items, such as the drawer toggle, fall through to the base class.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A beamed launch intent is imported once: its action is cleared so later resumes skip it.
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
			getIntent().setAction(null);
			// Only the first record of the first NDEF message is read, matching the single record
			// built by createNdefMessage.
			Parcelable[] messages = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			NdefMessage message = (NdefMessage) messages[0];
			String jsonShoppingList = new String(message.getRecords()[0].getPayload());
			// A blank payload is skipped; otherwise the list is imported under a title stamped
			// with the current time, like Bluetooth imports.
			if(! "".equals(jsonShoppingList.trim())) {				
				Context application = ShopBerryApplication.getContext();					
				String listTitle = 
					String.format(application.getString(R.string.default_beamed_list_title), DateFormats.getInstance().formatDateTime(new Date()));
				long id = ShoppingListStore.getInstance().importList(application, jsonShoppingList, listTitle);
				if(id > 0) {
					ToastHelper.showToast(application, R.string.beamed_list_imported);
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();												
		try {
			// Starts an analytics session per visible period; any Throwable is swallowed so an
			// analytics failure does not stop the activity from starting.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");						
			FlurryAgent.onPageView();
		}
		catch(Throwable t) {}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Ends the session started in onStart, again ignoring any Throwable.
			FlurryAgent.onEndSession(this);
		}
		catch(Throwable t) {}
	}
}
