/*
 * Shows one shopping list as two lists: the items still to buy and the items already in the
 * basket. Three action bar tabs switch between them, and the third tab starts checkout. onCreate
 * picks the list id and builds both adapters and both async query handlers. onResume queries both
 * lists while needsReload is set and otherwise only refreshes them. Checking items off or
 * restoring them sends async updates through the same handlers, and updateTotals copies the counts
 * and the basket total from the adapters into the tab views. The list can also leave the device by
 * SMS to a picked contact, over Bluetooth, by NFC push or through a send chooser, and each result
 * comes back through onActivityResult or a Handler.
 */
package com.midato.shopberry.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.bluetooth.BluetoothChatService;
import com.midato.shopberry.bluetooth.BluetoothDeviceListActivity;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingListItemContract;
import com.midato.shopberry.provider.ShoppingListStore;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.scan.ScanSupport;
import com.midato.shopberry.ui.ToastHelper;
import com.midato.shopberry.util.CurrencyFormatter;
import com.midato.shopberry.util.ListDisplayHelper;
import com.midato.shopberry.util.BarcodeScanLauncher;
import com.midato.shopberry.view.AnimatedItemView;
import com.midato.shopberry.view.FastScrollView;
import com.midato.shopberry.view.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own tab listener, and with NFC present it is also the source of the pushed
 * message and the receiver of the push-complete callback.
 */
public class CurrentListActivity extends BaseDrawerActivity implements ActionBar.TabListener,
		NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

	private final static String TAG = "Shopberry Activity [ShoppingList]";

	/**
	 * Ids that createDialog understands; any other id makes it return null.
	 */
	static final int DIALOG_QUANTITY = 101;
	static final int DIALOG_CHECKOUT = 120;
	static final int DIALOG_PRICE_EDIT = 122;
	static final int DIALOG_COPY_ITEM = 123;
	static final int DIALOG_SHOW_ARE_YOU_SURE_CHECKOUT_AND_DELETE = 125;
	static final int DIALOG_MOVE_ITEM = 128;
	private static final int DIALOG_SHARE_ALL_BUTTONS = 129;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they are a separate
	 * namespace from the query tokens below, so equal values do not interfere.
	 */
	private static final int PICK_CONTACT = 22;
	private static final int REQUEST_ENABLE_BT = 25;
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 30;
	private static final int REQUEST_ADD_PRODUCTS = 55;
	/**
	 * Results under this code carry SCAN_RESULT and SCAN_RESULT_FORMAT extras, which start an
	 * AddProductTask.
	 */
	private static final int REQUEST_SCAN_BARCODE = 49374;

	/**
	 * Each query handler tags its queries and updates with its own token, so cancelOperation can
	 * drop a pending operation before a newer one is started.
	 */
	private static final int TOKEN_UNCHECKED = 22;
	private static final int TOKEN_CHECKED = 44;

	/**
	 * MESSAGE_PUSH_COMPLETE reaches only nfcPushHandler and the others reach only
	 * bluetoothHandler, so sharing the value 1 with MESSAGE_STATE_CHANGE causes no clash;
	 * STATE_CONNECTED is compared with msg.arg1 and with the service state.
	 */
	private static final int MESSAGE_PUSH_COMPLETE = 1;
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_DEVICE_NAME = 4;
	private static final int MESSAGE_CONNECTION_FAILED = 5;
	private static final int MESSAGE_CONNECTION_LOST = 6;
	private static final int STATE_CONNECTED = 3;

	/**
	 * Both handlers are built in onCreate and cancelled and nulled in onDestroy.
	 */
	UncheckedQueryHandler uncheckedQueryHandler;
	CheckedQueryHandler checkedQueryHandler;
	/**
	 * Set by onCreate, by onNewIntent and by onRestart when the list changes; onResume runs both
	 * queries while it is true and then clears it.
	 */
	boolean needsReload = false;
	/**
	 * True only when onCreate found no lists and finished early; onResume, onStop and onDestroy
	 * then skip their work, since the views, adapters and handlers were never created.
	 */
	private boolean finishing = false;

	private ShoppingListSpinnerAdapter listSpinnerAdapter;
	private SearchView searchView = null;
	private MenuItem searchMenuItem = null;
	/**
	 * At most one add task runs at a time; onSaveInstanceState cancels it and saves its barcode so
	 * onRestoreInstanceState can start it again.
	 */
	private AddProductTask addProductTask;
	/**
	 * Only started when no earlier SMS task is running, and cancelled in onDestroy if still
	 * running.
	 */
	private CurrentListSmsTask smsTask;

	/** Track the position of the currently selected item in the list */
	int selectedPosition = 0;

	/**
	 * Cleared in onStop and in onDestroy.
	 */
	long selectedItemId = 0;

	/**
	 * The items the copy and move dialogs act on; when null or empty, those dialogs only show
	 * their failure toast.
	 */
	List<Long> selectedIds = null;

	/**
	 * Price of the selected item, shown in the quantity dialog.
	 */
	double currentItemPrice = 0;

	/**
	 * Name of the selected item, shown in the title of the quantity dialog.
	 */
	String currentItemName = "";

	double currentItemTotal = 0;

	/** Saves the state of where the user scrolled in the list */
	Parcelable uncheckedListState = null;
	Parcelable checkedListState = null;

	/**
	 * Fed by the touch listeners that applyCrossOffSetting installs, and only in cross-off modes 1
	 * and 2.
	 */
	GestureDetector uncheckedGestureDetector;
	GestureDetector checkedGestureDetector;

	/** The color that the background changes to when an item is selected */
	int highlightColor;

	/**
	 * Hidden by displayUncheckedList(View) and nulled in onDestroy.
	 */
	View progressPanel;

	/**
	 * Shown in place of the unchecked list when its adapter has no rows.
	 */
	View emptyView;

	/**
	 * Swipe thresholds in pixels; these defaults hold for 160 dpi, and onCreate rescales them, so
	 * at 320 dpi they become 160, 500 and 100.
	 */
	int swipeOffsetPx = 80;
	int swipeMaxPx = 250;
	int swipeMinPx = 50;
	/**
	 * Set from the cross-off preference: value 1 sets the first flag, 2 the second, and any other
	 * value clears both.
	 */
	boolean crossOffFirstMode = false;
	boolean crossOffSecondMode = false;

	/**
	 * Action strings that the two SMS broadcast receivers registered in onCreate filter on.
	 */
	String smsSentAction = "SMS_SENT";
	String smsDeliveredAction = "SMS_DELIVERED";

	/**
	 * Looked up in onContentChanged, which throws if either is missing.
	 */
	protected PinnedHeaderListView uncheckedListView;
	protected PinnedHeaderListView checkedListView;

	/**
	 * Id of the list on screen; onCreate resolves it from the intent, the preferences or the first
	 * list, and it is part of every query and update URI built here.
	 */
	long shoppingListId;
	/**
	 * Chooses between the confirmation dialog and direct checkout when the checkout tab is
	 * selected.
	 */
	private boolean confirmCheckout;

	/**
	 * Set in onContentChanged from ScanSupport; it enables or disables the scan button on the
	 * empty view.
	 */
	boolean scanEnabled;
	/**
	 * Which list is on screen; onResume uses it to redisplay the same list, and onRestart,
	 * onNewIntent and an add-products result reset it to the unchecked list.
	 */
	boolean showingUnchecked;
	private FastScrollView uncheckedScrollView;
	private FastScrollView checkedScrollView;
	/**
	 * One helper shared by both fast-scroll views; it is resumed in onResume and shut down in
	 * onDestroy.
	 */
	ListDisplayHelper listDisplayHelper;
	/**
	 * The boolean passed to the constructor is true for the unchecked list and false for the
	 * basket list.
	 */
	ShoppingItemListAdapter uncheckedAdapter;
	ShoppingItemListAdapter checkedAdapter;

	/**
	 * Progress dialog that createDialog builds for DIALOG_CHECKOUT while CheckoutShoppingListTask
	 * runs.
	 */
	ProgressDialog loadingDialog;

	/** Tab count for items that are still needed to purchase */
	private TextView uncheckedCountView;
	/** Tab count for items that are already bought (in the basket) */
	private TextView checkedCountView;
	/** Tab total of the bought items in the basket */
	private TextView totalView;

	/**
	 * Perform any initial setup.
	 * 
	 * @see #onStart()
	 * @see #onResume()
	 * @see #onCreateOptionsMenu(Menu)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		// Every list sorted by title; this cursor later feeds the spinner adapter, and an empty
		// result means there is nothing to show.
		Cursor cursor = getContentResolver().query(
				ShoppingListContract.CONTENT_URI,
				ShoppingListContract.ALARM_PROJECTION, null, null,
				"title ASC");
		// With at least one list, the activity manages the cursor. Otherwise it opens the list
		// overview, closes the cursor and finishes, and sets finishing so the later lifecycle
		// methods skip the uninitialised fields.
		if (cursor != null && cursor.getCount() != 0) {
			startManagingCursor(cursor);
		} else {
			Intent i = new Intent(this, ShoppingListsActivity.class);
			startActivity(i);
			if (cursor != null) {
				cursor.close();
			}
			finishing = true;
			finish();
			return;
		}

		// Must exist before setContentView, because setContentView triggers onContentChanged,
		// which hands this helper to both scroll views.
		listDisplayHelper = new ListDisplayHelper(getApplicationContext());
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.current_list_fragment);

		setupDrawer();

		// Adapter of the spinner (in the action bar) used for changing lists
		listSpinnerAdapter = new ShoppingListSpinnerAdapter(this, cursor);
		// The list id is resolved in order: the intent extra, then the stored preference, then the
		// first list in title order.
		shoppingListId = getIntent().getLongExtra("shopping_list", 0);
		Log.d(TAG, "onCreate(): shoppingListId=" + shoppingListId);
		// The stored id is only written back when it did not come from the
		// preferences
		boolean storedListIdUsed = false;
		// When the intent gives no id, the stored id is read; storedListIdUsed is true only if
		// that stored id is nonzero.
		if (shoppingListId == 0) {
			SharedPreferences listPrefs = ShopBerryApplication.getInstance()
					.getSharedPreferences("shberyprefs", Context.MODE_PRIVATE);
			shoppingListId = listPrefs.getLong("current_list_id", 0);
			storedListIdUsed = shoppingListId != 0;
			// With no stored id either, the first row of the title-sorted cursor supplies the id.
			if (!storedListIdUsed) {
				cursor.moveToFirst();
				shoppingListId = cursor.getLong(listSpinnerAdapter.idColumn);
			}
		}
		// The id is written back whenever it did not come from the preferences, so a later launch
		// without an extra reopens it; an intent extra of 7, for example, is stored as 7.
		if (!storedListIdUsed) {
			SharedPreferences.Editor editor = ShopBerryApplication.getInstance()
					.getSharedPreferences("shberyprefs", Context.MODE_PRIVATE).edit();
			editor.putLong("current_list_id", shoppingListId);
			editor.commit();
		}
		// Unchecked rows get UncheckedSwipeListener and basket rows get ListGestureListener; both
		// are handed the activity.
		uncheckedGestureDetector = new GestureDetector(
				new UncheckedSwipeListener(this));
		checkedGestureDetector = new GestureDetector(
				new ListGestureListener(this));

		// Converts the dp defaults to pixels with densityDpi / 160; at 240 dpi, 80 becomes 120.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (metrics != null) {
			swipeOffsetPx = (int) (80 * metrics.densityDpi / 160f);
			swipeMaxPx = (int) (250 * metrics.densityDpi / 160f);
			swipeMinPx = (int) (50 * metrics.densityDpi / 160f);
		}

		// The "shopBerry" preferences hold the display and checkout settings, while "shberyprefs"
		// holds only the current list id.
		SharedPreferences prefs = getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
		confirmCheckout = prefs.getBoolean("shopberry.list.confirm_checkout", true);

		// -------------------------------
		// Setup the unchecked items list view
		Log.d(TAG, "setupUncheckedListView()");
		uncheckedListView.setDividerHeight(0);
		uncheckedAdapter = new ShoppingItemListAdapter(this, true);
		uncheckedAdapter.setAutoCheckout(prefs.getBoolean("shopberry.list.auto_checkout", true));
		uncheckedAdapter.setConfirmCheckout(confirmCheckout);
		// In modal multiple-choice mode a long press starts a selection, and the adapter, as the
		// MultiChoiceModeListener, handles it.
		uncheckedListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		uncheckedListView.setMultiChoiceModeListener(uncheckedAdapter);
		uncheckedAdapter.setShowComments(prefs.getBoolean("shopberry.list.display_item_comments", true));
		uncheckedAdapter.setShowPrice(prefs.getBoolean("shopberry.list.display_item_price", true));
		uncheckedAdapter.setShowQuantity(prefs.getBoolean("shopberry.list.display_item_quantity", true));
		highlightColor = getResources().getColor(
				R.color.shopping_list_selected_highlight_color);

		// The pinned header is inflated from the row layout, without attaching it to the list.
		uncheckedListView.addPinnedHeader(getLayoutInflater().inflate(
				R.layout.shopping_list_item, uncheckedListView, false));
		// The list views do not save their own state; onSaveInstanceState stores their scroll
		// state explicitly instead.
		uncheckedListView.setSaveEnabled(false);

		uncheckedQueryHandler = new UncheckedQueryHandler(this, this);

		// -------------------------------
		// Setup the checked (basket) items list view
		Log.d(TAG, "setupCheckedListView()");
		checkedListView.setDividerHeight(0);
		// The basket list is set up with the same preferences as the unchecked list, plus its own
		// header layout.
		checkedAdapter = new ShoppingItemListAdapter(this, false);
		checkedAdapter.setAutoCheckout(prefs.getBoolean("shopberry.list.auto_checkout", true));
		checkedAdapter.setConfirmCheckout(confirmCheckout);
		checkedListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		checkedListView.setMultiChoiceModeListener(checkedAdapter);
		checkedAdapter.setShowComments(prefs.getBoolean("shopberry.list.display_item_comments", true));
		checkedAdapter.setShowPrice(prefs.getBoolean("shopberry.list.display_item_price", true));
		checkedAdapter.setShowQuantity(prefs.getBoolean("shopberry.list.display_item_quantity", true));
		highlightColor = getResources().getColor(
				R.color.shopping_list_selected_highlight_color);

		checkedListView.addPinnedHeader(getLayoutInflater().inflate(
				R.layout.already_in_basket_header, checkedListView, false));
		checkedListView.setSaveEnabled(false);

		checkedQueryHandler = new CheckedQueryHandler(this, this);

		// Starts on the unchecked list and forces the first onResume to query both lists.
		showingUnchecked = true;
		needsReload = true;

		// Typing on the keyboard starts a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// Registered only after the early-finish check, and onDestroy unregisters them only when
		// not finishing, so registration and unregistration stay paired.
		registerReceiver(smsSentReceiver,
				new IntentFilter(this.smsSentAction));
		registerReceiver(smsDeliveredReceiver, new IntentFilter(
				smsDeliveredAction));

		// The action bar title is replaced by a spinner for switching lists, and
		// listSpinnerAdapter is both its adapter and its selection listener.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.current_list_tab_item_list);
		actionBar.setDisplayShowCustomEnabled(true);
		listSpinner = (Spinner) actionBar.getCustomView();
		listSpinner.setAdapter(listSpinnerAdapter);
		listSpinner.setOnItemSelectedListener(listSpinnerAdapter);
		// Selects the spinner row that holds the resolved list id.
		listSpinner
				.setSelection(listSpinnerAdapter.findPositionById(shoppingListId));
		// The row under the spinner selection gives the list title used in the shared text and the
		// email subject.
		cursor = (Cursor)listSpinnerAdapter.getItem(listSpinner.getSelectedItemPosition());
		currentListName = cursor.getString(listSpinnerAdapter.titleColumn);

		
		// Tab 0 is the unchecked list, tab 1 the basket and tab 2 checkout; onTabSelected branches
		// on these positions.
		ActionBar.Tab tab = actionBar
				.newTab()
				.setCustomView(R.layout.current_list_tab_item_list_unchecked)
				.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar
				.newTab()
				.setCustomView(R.layout.current_list_tab_item_list_basket)
				.setTabListener(this);
		actionBar.addTab(tab);

		tab = actionBar
				.newTab()
				.setCustomView(R.layout.current_list_tab_item_list_checkout)
				.setTabListener(this);
		actionBar.addTab(tab);

		// Switches the action bar to tabs and starts on the unchecked tab.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.selectTab(actionBar.getTabAt(0));

		// The count and total views live inside the tabs' custom views; updateTotals writes into
		// them.
		uncheckedCountView = (TextView) actionBar.getTabAt(0).getCustomView()
				.findViewById(R.id.unchecked_items_count);
		checkedCountView = (TextView) actionBar.getTabAt(1).getCustomView()
				.findViewById(R.id.already_in_basket_items_count);
		totalView = (TextView) actionBar.getTabAt(2).getCustomView()
				.findViewById(R.id.checked_items_total);

		// NFC is optional; without it the NFC menu item is disabled and no push callbacks are
		// registered.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter != null) {
			nfcAdapter.setNdefPushMessageCallback(this, this);
			nfcAdapter.setOnNdefPushCompleteCallback(this, this);
		}
	}

	/**
	 * Read from the spinner row in onCreate.
	 */
	String currentListName;
	private Spinner listSpinner;

	/**
	 * setContentView calls this, so it runs inside onCreate before the list-view setup there. The
	 * null checks keep views that are already bound, and a layout without both lists fails at
	 * once.
	 */
	@Override
	public void onContentChanged() {
		if (uncheckedListView == null) {
			uncheckedListView = (PinnedHeaderListView) findViewById(R.id.uncheckedProductListId);
		}
		if (checkedListView == null) {
			checkedListView = (PinnedHeaderListView) findViewById(R.id.checkedProductListId);
		}
		if (uncheckedListView == null || checkedListView == null) {
			throw new RuntimeException("Your content must have a 2 ListViews whose id attributes are R.id.uncheckedProductListId and R.id.checkedProductListId");
		}
		uncheckedScrollView = (FastScrollView) findViewById(2131558544);
		checkedScrollView = (FastScrollView) findViewById(2131558546);
		// Both scroll views share the one ListDisplayHelper created just before setContentView.
		uncheckedScrollView.setListDisplayHelper(listDisplayHelper);
		checkedScrollView.setListDisplayHelper(listDisplayHelper);
		// Needs both list views, which the check above guarantees.
		applyCrossOffSetting();
		scanEnabled = ScanSupport.isAvailable(this);
		emptyView = findViewById(2131558542);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		// Skipped when onCreate finished early, since nothing was initialised.
		if (!finishing) {
			listDisplayHelper.resume();
			// On the first resume or after a new intent, both lists are queried again; otherwise
			// the adapters are refreshed and the list that was showing is displayed again.
			if (needsReload) {
				startUncheckedQuery();
				startCheckedQuery();
			} else {
				uncheckedAdapter.refreshList();
				checkedAdapter.refreshList();
				if (showingUnchecked) {
					displayUncheckedList();
				} else {
					displayCheckedList();
				}
			}
			updateTotals();
			// Cleared so that the next resume only refreshes.
			needsReload = false;
		}
	}

	@Override
	protected void onRestart() {
		Log.d(TAG, "onRestart()");
		super.onRestart();
		// Settings are read again because they can change while the activity is stopped, and each
		// adapter gets the new values.
		SharedPreferences prefs = getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
		confirmCheckout = prefs.getBoolean("shopberry.list.confirm_checkout", true);
		boolean showComments = prefs.getBoolean("shopberry.list.display_item_comments", true);
		boolean showPrice = prefs.getBoolean("shopberry.list.display_item_price", true);
		boolean showQuantity = prefs.getBoolean("shopberry.list.display_item_quantity", true);
		boolean autoCheckout = prefs.getBoolean("shopberry.list.auto_checkout", true);
		if (uncheckedAdapter != null) {
			uncheckedAdapter.setAutoCheckout(autoCheckout);
			uncheckedAdapter.setConfirmCheckout(confirmCheckout);
			uncheckedAdapter.setShowComments(showComments);
			uncheckedAdapter.setShowPrice(showPrice);
			uncheckedAdapter.setShowQuantity(showQuantity);
		}
		if (checkedAdapter != null) {
			checkedAdapter.setAutoCheckout(autoCheckout);
			checkedAdapter.setConfirmCheckout(confirmCheckout);
			checkedAdapter.setShowComments(showComments);
			checkedAdapter.setShowPrice(showPrice);
			checkedAdapter.setShowQuantity(showQuantity);
		}
		applyCrossOffSetting();
		// A restart always comes back to the unchecked list.
		showingUnchecked = true;
		long newShoppingListId = getIntent().getLongExtra("shopping_list", 0);
		Log.d(TAG, "onRestart(): shoppingListId=" + newShoppingListId);
		// Switches lists only when the intent carries a different positive id. Both cursors and
		// selections are dropped, and the spinner cursor is requeried so it reflects the current
		// lists before the new row is selected without animation; for example, the current list 3
		// and an extra of 9 switch to list 9.
		if (newShoppingListId != shoppingListId && newShoppingListId > 0) {
			shoppingListId = newShoppingListId;
			needsReload = true;
			checkedAdapter.changeCursor(null);
			checkedAdapter.setSelectedItems(null);
			uncheckedAdapter.changeCursor(null);
			uncheckedAdapter.setSelectedItems(null);
			listSpinnerAdapter.getCursor().requery();
			int position = listSpinnerAdapter.findPositionById(shoppingListId);
			listSpinner.setAdapter(listSpinnerAdapter);
			listSpinner.setSelection(position, false);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent()");
		super.onNewIntent(intent);
		// Stores the new intent so that later getIntent calls, in onRestart for example, see its
		// extra.
		setIntent(intent);
		// Unlike onRestart, a new intent always forces a reload, even when the list id is
		// unchanged.
		needsReload = true;
		long newShoppingListId = getIntent().getLongExtra("shopping_list", 0);
		Log.d(TAG, "onNewIntent(): shoppingListId=" + newShoppingListId);
		showingUnchecked = true;
		Log.d(TAG, "newShoppingListId=" + newShoppingListId);
		Log.d(TAG, "oldShoppingListId=" + shoppingListId);
		// Same switch as in onRestart: drop both adapters' data and move the spinner to the new
		// list.
		if (newShoppingListId != shoppingListId && newShoppingListId > 0) {
			shoppingListId = newShoppingListId;
			checkedAdapter.changeCursor(null);
			checkedAdapter.setSelectedItems(null);
			uncheckedAdapter.changeCursor(null);
			uncheckedAdapter.setSelectedItems(null);
			listSpinnerAdapter.getCursor().requery();
			int position = listSpinnerAdapter.findPositionById(shoppingListId);
			listSpinner.setAdapter(listSpinnerAdapter);
			listSpinner.setSelection(position, false);
		}
	}

	@Override
	public void onBackPressed() {
		// A back press only collapses an expanded search.
		if (searchView != null && !searchView.isIconified()) {
			collapseSearch();
			return;
		}
		// With the search collapsed, back behaves as usual.
		super.onBackPressed();
	}

	/**
	 * Start the query for the checked items list.
	 * 
	 * @see #onNewIntent(Intent)
	 * @see #startUncheckedQuery()
     */
	final void startCheckedQuery() {
		Log.d(TAG, "startCheckedQuery()");
		// Cancelling the pending basket operation first stops an older result from landing after
		// this query. The URI is the list URI plus checked_items; for list 5 it ends in
		// /5/checked_items. Rows are sorted by category title, then product name.
		checkedAdapter.reset();
		checkedQueryHandler.cancelOperation(TOKEN_CHECKED);
        Uri contentUri = ContentUris.withAppendedId(
                ShoppingListContract.CONTENT_URI, shoppingListId);
        checkedQueryHandler.startQuery(TOKEN_CHECKED, null,
        		Uri.withAppendedPath(contentUri, "checked_items"),
		        ShoppingListItemContract.PROJECTION_ALL, null, null,
				"product_category.category_title ASC, product.product_name ASC");
	}

	/**
	 * Start the query for the unchecked list.
	 * 
	 * @see #onNewIntent(Intent)
	 * @see #startCheckedQuery()
     */
	final void startUncheckedQuery() {
		Log.d(TAG, "startUncheckedQuery()");
		// Mirrors startCheckedQuery, but uses the unchecked_items path, its own token and its own
		// handler.
		uncheckedAdapter.reset();
		uncheckedQueryHandler.cancelOperation(TOKEN_UNCHECKED);
        Uri contentUri = ContentUris.withAppendedId(
                ShoppingListContract.CONTENT_URI, shoppingListId);
        uncheckedQueryHandler.startQuery(TOKEN_UNCHECKED, null,
        		Uri.withAppendedPath(contentUri, "unchecked_items"),
		        ShoppingListItemContract.PROJECTION_ALL, null, null,
				"product_category.category_title ASC, product.product_name ASC");
	}

	/**
	 * Opens the add-products screen and sends it the product ids already on the list.
	 */
	final void addProducts() {
		Intent i = new Intent();
		i.setClass(this, AddProductToListActivity.class);

		// Product ids from both lists are combined; when both are empty, the extra is left out.
		ArrayList<Integer> productList = new ArrayList<Integer>();

		if (uncheckedAdapter != null) {
			productList.addAll(uncheckedAdapter.getProductIds());
		}

		if (checkedAdapter != null) {
			productList.addAll(checkedAdapter.getProductIds());
		}

		if (productList.size() > 0) {
			i.putIntegerArrayListExtra(
					"shoppingListProductIds", productList);
		}
		
		i.putExtra("shopping_list", shoppingListId);
		// NO_HISTORY keeps the add screen off the back stack; its result, REQUEST_ADD_PRODUCTS,
		// returns to the unchecked list whatever the result code.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivityForResult(i, REQUEST_ADD_PRODUCTS);
	}

	final void cancelAddProductTask() {
		// Only a running task is cancelled and dropped; a task that is pending or finished keeps
		// its reference.
		if (addProductTask != null
				&& addProductTask.getStatus() == AsyncTask.Status.RUNNING) {
			addProductTask.cancel(true);
			addProductTask = null;
		}
	}

	/** Marks the shopping list item as checked (moves it into the basket). */
	void checkOffItem(long itemId) {
		// Ids of zero or less are ignored. The update runs through the unchecked handler after any
		// pending unchecked operation is cancelled; the handler receives the completion.
		if (itemId > 0) {
			ContentValues values = new ContentValues();
			values.put("checked", 1);
			uncheckedQueryHandler.cancelOperation(TOKEN_UNCHECKED);
			uncheckedQueryHandler.startUpdate(TOKEN_UNCHECKED, null,
					ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, itemId),
					values, null, null);
		}
	}

	/** Marks the shopping list item as unchecked (takes it out of the basket). */
	private void restoreItem(long itemId) {
		// Mirrors checkOffItem: sets checked to 0 through the basket handler and ignores ids of
		// zero or less.
		if (itemId > 0) {
			ContentValues values = new ContentValues();
			values.put("checked", 0);
			checkedQueryHandler.cancelOperation(TOKEN_CHECKED);
			checkedQueryHandler.startUpdate(TOKEN_CHECKED, null,
					ContentUris.withAppendedId(ShoppingListItemContract.CONTENT_URI, itemId),
					values, null, null);
		}
	}

	/**
	 * Accepts null; it plays an animation and removes the view from layout.
	 */
	void hideView(View view) {
		if (view != null) {
			view.startAnimation(AnimationUtils.loadAnimation(this, 2130968595));
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Plays an animation and makes the view visible.
	 */
	void showView(View view) {
		view.startAnimation(AnimationUtils.loadAnimation(this, 2130968599));
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Refreshes only the list that is currently attached, because the list that is not shown has a
	 * null adapter. After that, recalculates the list's checked count, which notifies its observers.
	 */
	void deleteItems(List itemIds) {
		ShoppingRepository shoppingRepository = ShoppingRepository.getInstance();
		// When the repository reports failure, the lists and totals are left unchanged.
		if (shoppingRepository.deleteItemsFromList(itemIds, shoppingListId)) {
			if (uncheckedListView.getAdapter() != null) {
				uncheckedAdapter.refreshList();
				displayUncheckedList();
			} else {
				checkedAdapter.refreshList();
			}
			getContentResolver().update(
					ContentUris.withAppendedId(ShoppingListContract.RECALCULATE_CHECKED_ITEMS_URI, shoppingListId),
					null, null, null);
			updateTotals();
		}
	}

	/**
	 * Opens the item editor with the item and list ids, as a new task and without history.
	 */
	void editItem(long itemId) {
		Intent intent = new Intent();
		intent.setClass(this, EditShoppingListItemActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("shopping_list_item_id", itemId);
		intent.putExtra("shopping_list_id", shoppingListId);
		startActivity(intent);
	}

	/**
	 * Applies the cross-off preference: modes 1 and 2 react to swipe gestures
	 * on the lists, any other mode reacts to item clicks.
	 */
	private void applyCrossOffSetting() {
		SharedPreferences prefs = getSharedPreferences("shopBerry", MODE_PRIVATE);
		String whichListBehaviorStr = prefs.getString("shopberry.list.cross_off", "0");

		// The preference is stored as a string; the default "0" selects click mode, and "2", for
		// example, sets crossOffSecondMode.
		int whichListBehavior = Integer.parseInt(whichListBehaviorStr);
		crossOffFirstMode = whichListBehavior == 1;
		crossOffSecondMode = whichListBehavior == 2;

		// Each branch also clears the other kind of listener, so calling this again from onRestart
		// switches modes cleanly, and in swipe modes a tap does not also cross an item off.
		if (whichListBehavior == 1 || whichListBehavior == 2) {
			uncheckedListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return uncheckedGestureDetector.onTouchEvent(event);
				}
			});
			checkedListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return checkedGestureDetector.onTouchEvent(event);
				}
			});
			uncheckedListView.setOnItemClickListener(null);
			checkedListView.setOnItemClickListener(null);
		} else {
			uncheckedListView.setOnItemClickListener(uncheckedItemListener);
			checkedListView.setOnItemClickListener(checkedItemListener);
			uncheckedListView.setOnTouchListener(null);
			checkedListView.setOnTouchListener(null);
		}
	}

	/**
	 * Creates the menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu(Menu menu)");

		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.current_shopping_list_menu, menu);

		// The search action view searches products only; submitting a query or tapping a
		// suggestion collapses it, and returning false lets the default search handling go on.
		searchMenuItem = menu
				.findItem(R.id.menu_item_shopping_list_search_products);
		searchView = (SearchView) searchMenuItem.getActionView();
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Make it just search for products
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(new ComponentName(this,
						SearchProductsActivity.class)));
		searchView
				.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
					public boolean onSuggestionSelect(int position) {
						return false;
					}

					public boolean onSuggestionClick(int position) {
						collapseSearch();
						return false;
					}
				});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextSubmit(String query) {
				collapseSearch();
				return false;
			}

			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		// The Bluetooth adapter is fetched here the first time; ensureBluetoothEnabled relies on
		// it. Without one, the Bluetooth item is hidden.
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		if (bluetoothAdapter == null) {
			menu.findItem(R.id.menu_item_shopping_list_export_via_bluetooth)
					.setVisible(false);
		}

		// The scan item is hidden when scanning is unavailable, while the NFC item stays visible
		// but disabled when there is no NFC.
		boolean isIntentAvailable = ScanSupport.isAvailable(this);
		menu.findItem(R.id.menu_item_shopping_list_scan_barcode).setVisible(
				isIntentAvailable);

		if (nfcAdapter == null) {
			menu.findItem(R.id.menu_item_shopping_list_export_via_nfc)
					.setEnabled(false);
		}
		return true;
	}

	final void collapseSearch() {
		// Collapses the search action view, empties the query and iconifies the search view.
		if (searchMenuItem != null) {
			searchMenuItem.collapseActionView();
		}
		if (searchView != null) {
			searchView.setQuery("", false);
			searchView.setIconified(true);
			searchView.setVisibility(View.INVISIBLE);
			searchView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The menu has been selected. This could be a menu item or the user clicked
	 * the hardware menu button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onMenuItemSelected() MenuItemID=" + item.getItemId());
		Cursor cursor;
		switch (item.getItemId()) {
		case R.id.menu_item_shopping_list_add_products:
			addProducts();
			return true;
		// The search action view handles the search itself, so this branch only consumes the
		// event.
		case R.id.menu_item_shopping_list_search_products:
			Log.d(TAG, "onMenuItemSelected(menu_item_shopping_list_search_products)");
			return true;
		case R.id.menu_item_shopping_list_scan_barcode:
			startBarcodeScan();
			return true;
		case R.id.menu_item_shopping_list_contacts:
			// Sharing by SMS is refused when the list has no unchecked items; otherwise a phone
			// contact is picked, and the PICK_CONTACT result continues the flow.
			ShoppingRepository shoppingRepository = ShoppingRepository.getInstance();
			if (shoppingRepository.isListUncheckedEmpty(shoppingListId)) {
				ToastHelper.showError(getApplicationContext(),
						R.string.message_list_fully_checked);
				return true;
			}
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
			return true;
		case R.id.menu_item_shopping_list_export_via_bluetooth:
			// The same empty-list guard applies before Bluetooth is turned on or a device is
			// picked.
			shoppingRepository = ShoppingRepository.getInstance();
			if (shoppingRepository.isListUncheckedEmpty(shoppingListId)) {
				ToastHelper.showError(getApplicationContext(),
						R.string.message_list_fully_checked);
				return true;
			}
			ensureBluetoothEnabled();
			return true;
		case R.id.menu_item_shopping_list_export_via_nfc:
			// NFC steps: no adapter shows an error, NFC off opens its settings, and on Jelly Bean
			// or later Beam off opens the sharing settings; otherwise only a hint is shown, since
			// createNdefMessage builds the message when the devices touch.
			if (nfcAdapter == null) {
				ToastHelper.showError(getApplicationContext(),
						R.string.message_no_nfc_is_available);
				return true;
			}

			if (!nfcAdapter.isEnabled()) {
				startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
				return true;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// check to see if beam is on

				if (!nfcAdapter.isNdefPushEnabled()) {
					startActivity(new Intent(
							Settings.ACTION_NFCSHARING_SETTINGS));
					return true;
				}
				ToastHelper.showInfo(getApplicationContext(),
						R.string.message_hold_tablet_against_tablet);
			} else {
				ToastHelper.showInfo(getApplicationContext(),
						R.string.message_hold_phone_against_phone);
			}
			return true;
		case R.id.menu_item_shopping_list_send_as_email:
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");

			// The modified date comes from the spinner's current row; a value of 0 or less is
			// passed as null.
			cursor = (Cursor)listSpinnerAdapter.getItem(listSpinner.getSelectedItemPosition());
			long modifiedDateInMs = cursor.getLong(listSpinnerAdapter.dateColumn);
			
			ShoppingRepository shoppingRepo = ShoppingRepository.getInstance();
			String exportAsString = shoppingRepo.buildListShareText(
				shoppingListId,
				getString(R.string.label_currency_symbol),
				getString(R.string.title_html_shopping_list),
				currentListName,
				getString(R.string.modified_string),
				(modifiedDateInMs > 0 ? new Date(modifiedDateInMs) : null));

			// Null text or text of only whitespace counts as a failure, and no chooser is shown.
			if (exportAsString == null || "".equals(exportAsString.trim())) {
				ToastHelper.showError(getApplicationContext(),
						R.string.error_email_failed_to_start);
				return true;
			}

			intent.putExtra(Intent.EXTRA_TEXT, exportAsString);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_html_shopping_list) + ": " + currentListName);
			final Intent chooser = Intent.createChooser(intent,
					getText(R.string.share_shopping_list_chooser_title));
			// Without any app to handle the send intent, an error toast is shown.
			try {
			startActivity(chooser);
			} catch (ActivityNotFoundException e) {
				ToastHelper.showError(getApplicationContext(),
						R.string.error_email_failed_to_start);
			}
			return true;
		case R.id.menu_item_shopping_list_preferences:
			startActivity(new Intent(this, PreferencesActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	private NfcAdapter nfcAdapter;

	/**
	 * Used in click mode: a tap gives haptic feedback and plays the cross-off animation, and the
	 * item is checked off only when the animation ends. The id is the row id of the list item.
	 */
	private AdapterView.OnItemClickListener uncheckedItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
								final int position, final long id) {
			view.setHapticFeedbackEnabled(true);
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			((AnimatedItemView) view).animateCrossOff(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					checkOffItem(id);
				}
			});
		}
	};

	/**
	 * Mirrors the unchecked listener for the basket: a tap animates the row back and restores the
	 * item once the animation ends.
	 */
	private AdapterView.OnItemClickListener checkedItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
								final int position, final long id) {
			view.setHapticFeedbackEnabled(true);
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			((AnimatedItemView) view).animateRestore(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					restoreItem(id);
				}
			});
		}
	};

	/**
	 * Runs on the main thread, so a toast can be shown for a push that completed off that thread.
	 */
	private final Handler nfcPushHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_PUSH_COMPLETE:
				ToastHelper.showInfo(CurrentListActivity.this, R.string.message_app_data_was_shared_successfully);
				break;
			}
		}
	};

	final void startBarcodeScan() {
		// Without a scanner app the launch throws ActivityNotFoundException, and an error toast is
		// shown instead.
		try {
			new BarcodeScanLauncher(this).startScan();
		} catch (ActivityNotFoundException e) {
			ToastHelper.showError(getApplicationContext(),
					R.string.message_scan_not_enabled);
		}
	}

	/**
	 * Stays null until onCreateOptionsMenu fetches it; the Bluetooth paths run only from menu or
	 * dialog actions, after the menu exists.
	 */
	private BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Service that sends the list to a connected Bluetooth device
	 */
	BluetoothChatService bluetoothService = null;

	/**
	 * When Bluetooth is off, enabling it is requested, and a RESULT_OK under REQUEST_ENABLE_BT
	 * then opens the picker; when it is on, the picker opens at once.
	 */
	final void ensureBluetoothEnabled() {
		// If BT is not on, request that it be enabled.
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			// Otherwise, pick the device
		} else {
			openBluetoothDevicePicker();
		}
	}

	/**
	 * The service is created before the picker opens, so onActivityResult can connect it to the
	 * chosen device.
	 */
	private void openBluetoothDevicePicker() {
		// Launch the DeviceListActivity to see devices and do scan
		if (bluetoothService == null) {
			bluetoothService = new BluetoothChatService(this.bluetoothHandler);
		}
		Intent i = new Intent(this, BluetoothDeviceListActivity.class);
		startActivityForResult(i, REQUEST_CONNECT_DEVICE_SECURE);
	}

	/**
	 * The Handler that gets information back from the BluetoothService
	 */
	private final Handler bluetoothHandler = new Handler() {
		// Once the service reports STATE_CONNECTED, the exported list is written as bytes; this is
		// the send path after a fresh connect.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case STATE_CONNECTED:
					if (bluetoothService != null) {
						ShoppingListStore shoppingListStore = ShoppingListStore.getInstance();
						String stringToSend = shoppingListStore.exportList(shoppingListId);
						bluetoothService.write(stringToSend.getBytes());
						ToastHelper.showInfo(getApplicationContext(),
								R.string.message_state_connected);
					}
					break;
				}
				break;
			// The device name arrives in the message data under "device_name".
			case MESSAGE_DEVICE_NAME:
				ToastHelper.showInfo(getApplicationContext(),
						R.string.info_sending_to_device,
						msg.getData().getString("device_name"));
				break;
			case MESSAGE_CONNECTION_FAILED:
				ToastHelper
						.showError(getApplicationContext(),
								R.string.bluetooth_error_connecting_to_device);
				break;
			// On a lost connection the service is stopped before the error is shown.
			case MESSAGE_CONNECTION_LOST:
				if (bluetoothService != null) {
					bluetoothService.stop();
				}
				ToastHelper.showError(getApplicationContext(),
						R.string.bluetooth_error_device_connection_lost);
				break;
			}
		}
	};

	/**
	 * Displays the unchecked shopping list. When the list is empty, the empty
	 * view with the add products and scan barcode buttons is shown instead.
	 * 
	 * @see #displayCheckedList()
     */
	public final void displayUncheckedList() {
		Log.d(TAG, "displayUncheckedList()");
		// Attaching the unchecked adapter and detaching the basket adapter is the signal that
		// deleteItems and the price dialog use to tell which list is on screen.
		showingUnchecked = true;
		uncheckedListView.setAdapter(uncheckedAdapter);
		uncheckedScrollView.setScrollMode(1);
		uncheckedListView.setOnScrollListener(uncheckedScrollView);
		// For an empty list, the empty view's buttons get their listeners each time it is shown;
		// the scan button follows scanEnabled, and the clear button only gives haptic feedback.
		if (uncheckedAdapter == null || uncheckedAdapter.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
			View emptyContainerView = findViewById(R.id.emptyUncheckedListId);
			View addProduct = emptyContainerView
					.findViewById(R.id.addProductsId);
			addProduct.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					addProducts();
				}
			});
			View clearList = emptyContainerView
					.findViewById(R.id.clearListId);
			clearList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				}
			});
			Button scanBarcode = (Button) emptyContainerView
					.findViewById(R.id.scanBarcodeId);
			scanBarcode.setEnabled(scanEnabled);

			scanBarcode.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
							startBarcodeScan();
						}
					});
			uncheckedScrollView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			uncheckedScrollView.setVisibility(View.VISIBLE);
		}
		checkedListView.setAdapter(null);
		checkedListView.setOnScrollListener(null);

		checkedScrollView.setVisibility(View.GONE);

		// Keeps the tab bar in step when the list is shown from outside onTabSelected.
		ActionBar actionBar = getActionBar();
		actionBar.selectTab(actionBar.getTabAt(0));
	}

	/**
	 * Hides the progress panel and shows the unchecked list.
	 */
	final void displayUncheckedList(View panel) {
		hideView(panel);
		displayUncheckedList();
	}

	/**
	 * This is called when the "Already In Basket" tab is selected and shows
	 * the checked items.
	 * 
	 * @see #startCheckedQuery()
	 * @see #displayUncheckedList()
     */
	public final void displayCheckedList() {
		Log.d(TAG, "displayCheckedList()");
		// Does not check for an empty basket; onTabSelected selects this list only when the basket
		// has items.
		showingUnchecked = false;

		uncheckedScrollView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		// Detaching the unchecked adapter marks the basket as the list on screen.
		uncheckedListView.setAdapter(null);
		uncheckedListView.setOnScrollListener(null);

		checkedScrollView.setVisibility(View.VISIBLE);
		checkedListView.setAdapter(checkedAdapter);
		checkedScrollView.setScrollMode(1);
		checkedListView.setOnScrollListener(checkedScrollView);

		ActionBar actionBar = getActionBar();
		actionBar.selectTab(actionBar.getTabAt(1));
	}

	// receiver that gets messages when an SMS has been sent
	private final BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code comes from the sent broadcast; OK and the four listed errors get
			// toasts, and other codes are ignored.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				ToastHelper.showInfo(getApplicationContext(),
						R.string.message_shared_via_sms);
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			case SmsManager.RESULT_ERROR_RADIO_OFF:
			case SmsManager.RESULT_ERROR_NULL_PDU:
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				ToastHelper.showError(getApplicationContext(),
						R.string.error_sms_failed_to_send);
				break;
			}
		}
	};
	// receiver that gets messages when an SMS has been delivered
	private final BroadcastReceiver smsDeliveredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only OK and CANCELED get a toast; other result codes are ignored.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				ToastHelper.showInfo(getApplicationContext(),
						R.string.message_sms_delivered_successfully);
				break;
			case Activity.RESULT_CANCELED:
				ToastHelper.showError(getApplicationContext(),
						R.string.error_sms_failed_to_deliver);
				break;
			}
		}
	};

	/**
	 * Create a message that will be sent to the other device.
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		// The exported list becomes the payload of one MIME record whose type comes from a string
		// resource; for an empty or whitespace-only export the method returns null.
		NdefMessage msg = null;
		ShoppingListStore shoppingListStore = ShoppingListStore.getInstance();
		String shoppingListString = shoppingListStore
				.exportList(shoppingListId);
		Log.d(TAG, String.format(
				"createNdefMessage() currentListId: %s, messageBody: %s",
				shoppingListId, shoppingListString));

		if (shoppingListString != null
				&& !"".equals(shoppingListString.trim())) {
			NdefRecord nfcRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
					getString(R.string.mime_nfc_export).getBytes(), null,
					shoppingListString.getBytes());
			msg = new NdefMessage(new NdefRecord[] { nfcRecord });

		}
		return msg;
	}

	/**
	 * Called when the NFC push has completed.
	 */
	@Override
	public void onNdefPushComplete(NfcEvent event) {
		Log.d(TAG, "onNdefPushComplete()");
		// A handler is needed to send messages to the activity when this
		// callback occurs, because it happens from a binder thread
		nfcPushHandler.obtainMessage(MESSAGE_PUSH_COMPLETE)
				.sendToTarget();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// An add task that has not finished is cancelled; when it had a barcode, a flag and the
		// barcode are saved so that the restore can start it again.
		if (addProductTask != null
				&& addProductTask.getStatus() != AsyncTask.Status.FINISHED) {
			String barcode = addProductTask.getBarcode();
			addProductTask.cancel(true);

			if (barcode != null) {
				outState.putBoolean("shopberry.add.inprogress", true);
				outState.putString("shopberry.add.product", barcode);
			}
			addProductTask = null;
		}

		// Scroll states are saved here because the list views have state saving turned off.
		if (uncheckedListView != null) {
			outState.putParcelable("uncheckedliststate",
					uncheckedListView.onSaveInstanceState());
		}
		if (checkedListView != null) {
			outState.putParcelable("checkedliststate",
					checkedListView.onSaveInstanceState());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The task is restarted with the barcode only; the barcode format is not part of the saved
		// state.
		if (addProductTask == null
				|| addProductTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (savedInstanceState.getBoolean("shopberry.add.inprogress")) {
				String barcode = savedInstanceState
						.getString("shopberry.add.product");
				addProductTask = (AddProductTask) new AddProductTask(this).execute(barcode);
			}
		}

		uncheckedListState = savedInstanceState
				.getParcelable("uncheckedliststate");
		checkedListState = savedInstanceState.getParcelable("checkedliststate");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Errors from the analytics agent are swallowed so they never break the start.
		try {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onPageView();
		} catch (Throwable t) {
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
		// Skipped when onCreate finished early; otherwise it clears the selected item and ends the
		// analytics session.
		if (!finishing) {
			selectedItemId = 0;
			selectedPosition = 0;
			try {
				FlurryAgent.onEndSession(this);
			} catch (Throwable t) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		// Teardown happens only for a fully created activity. Adapters are detached before their
		// cursors go, and pending handler operations are cancelled so no late callback reaches a
		// nulled field.
		if (!finishing) {
			if (uncheckedListView != null) {
				uncheckedListView.setAdapter(null);
				uncheckedListView = null;
			}
			uncheckedAdapter.changeCursor(null);
			uncheckedAdapter.setSelectedItems(null);

			if (checkedListView != null) {
				checkedListView.setAdapter(null);
				checkedListView = null;
			}
			checkedAdapter.changeCursor(null);
			checkedAdapter.setSelectedItems(null);
			uncheckedAdapter = null;
			checkedAdapter = null;
			if (listDisplayHelper != null) {
				listDisplayHelper.shutdown();
				listDisplayHelper = null;
			}
			cancelAddProductTask();
			if (uncheckedQueryHandler != null) {
				uncheckedQueryHandler.cancelOperation(TOKEN_UNCHECKED);
				uncheckedQueryHandler = null;
			}
			checkedQueryHandler.cancelOperation(TOKEN_CHECKED);
			checkedQueryHandler = null;
			// The spinner cursor is closed here, unless it is null or already closed.
			Cursor listCursor = listSpinnerAdapter.getCursor();
			if (listCursor != null && !listCursor.isClosed()) {
				listCursor.close();
			}
			listSpinnerAdapter = null;
			selectedItemId = 0;
			selectedPosition = 0;
			selectedIds = null;
			uncheckedCountView = null;
			checkedCountView = null;

			uncheckedGestureDetector = null;
			checkedGestureDetector = null;
			progressPanel = null;

			listSpinner.setAdapter(null);
			listSpinner = null;
			uncheckedScrollView = null;
			checkedScrollView = null;
			emptyView = null;
			searchView = null;
			searchMenuItem = null;

			// Pairs with the registration in onCreate.
			unregisterReceiver(smsSentReceiver);
			unregisterReceiver(smsDeliveredReceiver);

			// Bluetooth discovery is cancelled, and the send service is stopped if it was ever
			// created.
			if (bluetoothAdapter != null) {
				bluetoothAdapter.cancelDiscovery();
				bluetoothAdapter = null;
			}
			if (bluetoothService != null) {
				bluetoothService.stop();
				bluetoothService = null;
			}

			if (smsTask != null
					&& smsTask.getStatus() == AsyncTask.Status.RUNNING) {
				smsTask.cancel(true);
				smsTask = null;
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		Log.d(TAG, "onActivityResult() resultCode=" + resultCode);
		// Only RESULT_OK results are processed; the check for add products below runs whatever the
		// result code.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PICK_CONTACT:
				Uri contactData = data.getData();
				Cursor contactsCursor = null;
				try {
					// Reads the id, name and number of the picked phone row; the finally block
					// closes the cursor even on the early return.
					contactsCursor = getContentResolver().query(
							contactData,
							new String[] {
									ContactsContract.Contacts._ID,
									ContactsContract.Contacts.DISPLAY_NAME,
									ContactsContract.CommonDataKinds.Phone.NUMBER },
							null, null, null);
					if (contactsCursor != null
							&& contactsCursor.moveToFirst()) {
						int phoneNumberColumn = contactsCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
						String phoneNumber = contactsCursor
								.getString(phoneNumberColumn);
						// A contact without a usable number is rejected before any SMS task
						// starts.
						if (phoneNumber == null
								|| "".equals(phoneNumber.trim())) {
							ToastHelper.showError(this,
									R.string.message_contact_invalid_no_phone);
							return;
						}
						int displayNameColumn = contactsCursor
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						String displayName = contactsCursor
								.getString(displayNameColumn);
						// A new SMS is skipped while a previous one is still being sent.
						if (smsTask == null
								|| smsTask.getStatus() != AsyncTask.Status.RUNNING) {
							smsTask = (CurrentListSmsTask) new CurrentListSmsTask(this)
									.execute(phoneNumber, displayName);
						}
					} else {
						ToastHelper.showError(this,
								R.string.message_contact_failed_to_pick_one);
					}
				} finally {
					if (contactsCursor != null) {
						contactsCursor.close();
					}

				}
				break;
			case REQUEST_CONNECT_DEVICE_SECURE:
				// When DeviceListActivity returns with a device to connect
				// Get the device MAC address
				String macAddress = data.getExtras().getString(
						BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BluetoothDevice object
				BluetoothDevice device = bluetoothAdapter
						.getRemoteDevice(macAddress);
				// Attempt to connect to the device
				if (bluetoothService.getState() == STATE_CONNECTED) {
					ShoppingListStore shoppingListStore = ShoppingListStore.getInstance();
					String stringToSend = shoppingListStore
							.exportList(shoppingListId);
					bluetoothService.write(stringToSend.getBytes());
					ToastHelper.showInfo(getApplicationContext(),
							R.string.message_state_connected);
				} else {
					bluetoothService.connect(device);
				}
				break;
			case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				openBluetoothDevicePicker();
				break;
			case REQUEST_SCAN_BARCODE:
				Bundle extras = data.getExtras();
				// A scan that arrives while an add task is running is dropped.
				String result = extras.getString("SCAN_RESULT");
				if (addProductTask == null
						|| addProductTask.getStatus() != AsyncTask.Status.RUNNING) {
					addProductTask = (AddProductTask) new AddProductTask(this)
							.execute(result, extras.getString("SCAN_RESULT_FORMAT"));
				}
				break;
			}
		}

		// Returning from the add-products screen always shows the unchecked list.
		if (requestCode == REQUEST_ADD_PRODUCTS) {
			showingUnchecked = true;
		}
	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		// Tab 0 always shows the unchecked list. Tabs 1 and 2 act only when the basket has items:
		// tab 1 shows it, and tab 2 opens the confirmation dialog or starts checkout at once,
		// depending on confirmCheckout.
		if (tab.getPosition() == 0) {
			selectedTab = tab;
			displayUncheckedList();
		} else if (tab.getPosition() == 1 && !checkedAdapter.isEmpty()) {
			selectedTab = tab;
			displayCheckedList();
		} else if (tab.getPosition() == 2 && !checkedAdapter.isEmpty()) {
			createDialog(confirmCheckout ? DIALOG_SHOW_ARE_YOU_SURE_CHECKOUT_AND_DELETE
					: DIALOG_CHECKOUT).show();
		}
	}

	/**
	 * The last list tab that was selected; the cancel button of the checkout confirmation returns
	 * to it.
	 */
	ActionBar.Tab selectedTab;

	@Override
	public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
	}

	@Override
	public void startActivity(final Intent intent) {
		Log.d(TAG,  "startActivity: action: " + intent.getAction() + ", class: " + intent.getComponent());
		// the product search needs to know the current list
		if (intent != null && intent.getComponent() != null && SearchProductsActivity.class.getName().equals(intent.getComponent().getClassName())) {
			intent.putExtra("shopping_list_id", shoppingListId);
		}

		super.startActivity(intent); 
	}

	/**
	 * Builds a new dialog on each call; it returns null for an unknown id, or when the copy or
	 * move dialog finds no other list.
	 */
	protected final Dialog createDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_QUANTITY: {
			View view = ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_quantity, null);

			// The title includes the item name, and QuantityDialogListener handles OK with the
			// inflated view.
			dialog = new AlertDialog.Builder(this)
					.setTitle(
							getString(R.string.dialog_quantity_edit_title)
									+ ", " + currentItemName)
					.setView(view)
					.setNegativeButton(
							R.string.dialog_button_cancel,
							null)
					.setPositiveButton(
							R.string.dialog_button_ok,
							new QuantityDialogListener(this, view))
					.setCancelable(false).create();

			EditText priceEditText = (EditText) view
					.findViewById(R.id.item_price);
			priceEditText.setText(CurrencyFormatter.formatNumber(
					currentItemPrice));
			// When the formatted price reads 0.00 the field is emptied, so a price of 0 shows as a
			// blank box.
			priceEditText.setText("0.00".equals(priceEditText.getText()
					.toString()) ? "" : priceEditText.getText());

			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		}
		case DIALOG_CHECKOUT: {
			// The progress dialog is stored in loadingDialog and also returned;
			// CheckoutShoppingListTask starts as soon as the dialog is built, not when it is
			// shown.
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage("Loading...");
			new CheckoutShoppingListTask(this).execute();
			dialog = loadingDialog;
			break;
		}
		case DIALOG_PRICE_EDIT: {
			View view = ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.dialog_price_edit, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_price_edit_title)
					.setNegativeButton(
							R.string.dialog_button_cancel,
							null)
					.setPositiveButton(
							R.string.dialog_button_ok,
							new PriceEditListener(this, view))
					.setCancelable(false).create();

			// Unlike the field of the same name, the list on screen is worked out here from the
			// adapter attached to the unchecked list.
			boolean showingUnchecked = uncheckedListView.getAdapter() != null;

			EditText priceEditText = (EditText) view
					.findViewById(R.id.price_to_edit);

			// Prefills the price of the row at selectedPosition in that list.
			priceEditText.setText(CurrencyFormatter
					.formatNumber(showingUnchecked ? ((Cursor) uncheckedAdapter
							.getItem(selectedPosition)).getDouble(uncheckedAdapter.priceColumn)
							: ((Cursor) checkedAdapter
									.getItem(selectedPosition))
									.getDouble(checkedAdapter.priceColumn)));

			dialog.setView(view);

			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		}
		case DIALOG_COPY_ITEM: {
			// Only the other lists are queried, by excluding the current id; the cursor is managed
			// by the activity.
			final Cursor cursor = getContentResolver()
					.query(ShoppingListContract.CONTENT_URI,
							ShoppingListContract.TITLE_PROJECTION, "_id!=?",
							new String[] { "" + shoppingListId },
							null);
			startManagingCursor(cursor);
			// If no lists, then there is (obviously) no list to move or copy
			// items into, so just show a nice friendly toast and get out
			if (cursor.getCount() <= 0) {
				ToastHelper.showError(getApplicationContext(),
						R.string.message_no_shoppinglist_to_copy);
			} else {
				// The title's placeholder is filled with an empty string.
				String headerMessageStr = getString(R.string.copy_item_to_list_dialog_title);

				String message = String.format(headerMessageStr, "");

				SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(
						getApplicationContext(),
						R.layout.move_copy_list_item, cursor,
						new String[] { "title" },
						new int[] { android.R.id.text1 });

				dialog = new AlertDialog.Builder(this)
						.setTitle(message)
						.setSingleChoiceItems(cursorAdapter,
								-1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										// The chosen row's column 0 gives the target list; each
										// selected item is copied to it, and a single success is
										// enough for the success toast, so copying items 3 and 8
										// where only 8 succeeds still reports success.
										cursor.moveToPosition(which);
										ShoppingRepository shoppingRepository = ShoppingRepository.getInstance();
										List<Long> itemIds = selectedIds;
										long toListId = cursor.getLong(0);
										boolean copied = false;
										if (itemIds != null && !itemIds.isEmpty()) {
											for (Long shoppingListItemId : itemIds) {
												if (shoppingRepository.copyItemToList(
														shoppingListItemId.longValue(), toListId)) {
													copied = true;
												}
											}
										}
										if (copied) {
											ToastHelper.showInfo(getApplicationContext(), 2131362549);
										} else {
											ToastHelper.showError(getApplicationContext(), 2131362029);
										}
										dialogInterface.dismiss();
									}
								})
						.create();
			}
			break;
		}
		case DIALOG_SHOW_ARE_YOU_SURE_CHECKOUT_AND_DELETE: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dialog_checkout_and_delete_message)
					.setNegativeButton(
							R.string.dialog_button_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancelling returns the tab bar to the last list tab, leaving
									// the checkout tab.
									getActionBar().setSelectedNavigationItem(selectedTab.getPosition());
								}
							})
					.setPositiveButton(
							2131361876,
							new ShowDialogClickListener(this))
					.setCancelable(false).create();
			break;
		}
		case DIALOG_MOVE_ITEM: {
			// Built like the copy dialog, but it moves items and then updates the screen.
			final Cursor cursor = getContentResolver()
					.query(ShoppingListContract.CONTENT_URI,
							ShoppingListContract.TITLE_PROJECTION, "_id!=?",
							new String[] { "" + shoppingListId },
							null);
			startManagingCursor(cursor);

			// If no lists, then there is (obviously) no list to move or copy
			// items into, so just show a nice friendly toast and get out
			if (cursor.getCount() <= 0) {
				ToastHelper.showError(getApplicationContext(),
						R.string.message_no_shoppinglist_to_move);
			} else {
				String headerMessageStr = getString(R.string.move_item_to_list_dialog_title);

				String message = String.format(headerMessageStr, "");

				SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(
						getApplicationContext(), R.layout.move_copy_list_item, cursor,
						new String[] { "title" },
						new int[] { android.R.id.text1 });

				dialog = new AlertDialog.Builder(this)
						.setTitle(message)
						.setSingleChoiceItems(cursorAdapter,
								-1,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										// Each selected item moves from the current list to the
										// chosen one. If any move succeeds, the list on screen is
										// refreshed; the totals are updated whichever way it went.
										cursor.moveToPosition(which);
										ShoppingRepository shoppingRepository = ShoppingRepository.getInstance();
										List<Long> itemIds = selectedIds;
										long toListId = cursor.getLong(0);
										long fromListId = shoppingListId;
										boolean moved = false;
										if (itemIds != null && !itemIds.isEmpty()) {
											for (Long shoppingListItemId : itemIds) {
												if (shoppingRepository.moveItemToList(
														shoppingListItemId.longValue(), toListId, fromListId)) {
													moved = true;
												}
											}
										}
										if (moved) {
											ToastHelper.showInfo(getApplicationContext(), 2131362562);
											if (showingUnchecked) {
												uncheckedAdapter.refreshList();
												displayUncheckedList();
											} else {
												checkedAdapter.refreshList();
											}
										} else {
											ToastHelper.showError(getApplicationContext(), 2131362032);
										}
										dialogInterface.dismiss();
										updateTotals();
									}
								})
						.create();
			}
			break;
		}
		case DIALOG_SHARE_ALL_BUTTONS: {
			// The option list uses a light theme. Option 0 starts the Bluetooth flow and option 1
			// picks a contact for SMS.
			ContextThemeWrapper theme = new ContextThemeWrapper(
					getApplicationContext(), android.R.style.Theme_Light);
			String[] options = new String[] {
					getString(R.string.share_local_bluetooth),
					getString(R.string.share_local_to_phones) };

			ArrayAdapter<String> listViewAdapter = new ArrayAdapter<String>(
					theme, android.R.layout.simple_list_item_1, options);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.bluetooth_dialog_share_title)
					.setSingleChoiceItems(listViewAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									dialog.dismiss();
									switch (item) {
									case 0:
										ensureBluetoothEnabled();
										break;
									case 1:
										Intent intent = new Intent(
												Intent.ACTION_PICK,
												ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
										startActivityForResult(intent,
												PICK_CONTACT);
										break;
									}
								}
							}).create();
			break;
		}
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Updates the unchecked and checked counts on the tabs and the total of
	 * the items in the basket.
	 */
	public final void updateTotals() {
		// Counts are written as plain numbers, for example "0" or "4"; a basket total of zero or
		// less leaves the total view blank.
		uncheckedCountView.setText(uncheckedAdapter.getItemCount() == 0 ? "0"
				: "" + uncheckedAdapter.getItemCount());
		checkedCountView
				.setText(checkedAdapter.getItemCount() == 0 ? "0"
						: "" + checkedAdapter.getItemCount());

		double total = checkedAdapter.getTotalPrice();
		totalView
				.setText(total <= 0 ? ""
						: CurrencyFormatter
								.formatCurrency(total));
	}

	public final void updateTotal() {
		// Updates only the basket total and leaves both counts as they are.
		double total = checkedAdapter
				.getTotalPrice();
		totalView
				.setText(total <= 0 ? ""
						: CurrencyFormatter
								.formatCurrency(total));
	}
}
