/*
 * Reads the list's row once in onCreate and keeps its title and due time as old values; the edits
 * live in separate fields. The date picker changes only dueTime. save renames only when the title
 * changed, then writes notes and due time. It replaces the alarms only when the due time moved,
 * and then closes the screen.
 */
package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.provider.ShoppingRepository;
import com.midato.shopberry.ui.ToastHelper;
import com.midato.shopberry.util.AlarmScheduler;
import com.midato.shopberry.util.DateFormats;

import java.util.Calendar;
import java.util.Date;

/**
 * Edits the title, notes and due date of the list in extra shopping_list_id. A new due date
 * replaces the list's alarms.
 */
public class EditShoppingListActivity extends Activity implements View.OnClickListener,
	DatePickerDialog.OnDateSetListener {

	private long listId;
	private Uri listUri;
	private String oldTitle;
	private long oldDueTime;
	private long dueTime;
	private EditText titleView;
	private EditText notesView;
	private Button dueDateView;

	private void bindDueDate() {
		// A due time of zero or less means no due date.
		if (dueTime <= 0) {
			dueDateView.setText(R.string.no_due_date);
		} else {
			dueDateView.setText(DateFormats.formatDateTime(new Date(dueTime)));
		}
	}

	private Calendar dueCalendar() {
		Calendar calendar = Calendar.getInstance();
		// With no due date the calendar stays at now, so the picker opens on today's date.
		if (dueTime > 0) {
			calendar.setTimeInMillis(dueTime);
		}
		return calendar;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.edit_list_due_date: {
				Calendar calendar = dueCalendar();
				new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)).show();
				break;
			}
			case R.id.edit_list_save:
				save();
				break;
			case R.id.edit_list_cancel:
				finish();
				break;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The time of day of the old due date (or of now) is kept.
		Calendar calendar = dueCalendar();
		// set(year, month, day) leaves the hour and minute unchanged, and month is zero-based as
		// DatePicker gives it. For example, an old due time of 18:30 on the 3rd, with the 10th
		// picked, gives 18:30 on the 10th.
		calendar.set(year, month, day);
		dueTime = calendar.getTimeInMillis();
		bindDueDate();
	}

	private void save() {
		String title = titleView.getText().toString().trim();
		// The title is trimmed before it is compared, so spaces around an unchanged title still
		// count as a change. A rename that renameList rejects returns here, before the notes or
		// the due time are written.
		if (!title.equals(oldTitle) && !ShoppingRepository.renameList(title, listId)) {
			ToastHelper.showErrorToast(getApplicationContext(), R.string.lists_title_taken);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("notes", notesView.getText().toString());
		// The due time is written even when unchanged, and 0 when no date was ever set.
		values.put("expired_time", dueTime);
		getContentResolver().update(listUri, values, null, null);
		// The old alarms are canceled before new ones are scheduled, so a moved due date leaves no
		// alarm for the old one. The new alarms get the trimmed title.
		if (dueTime != oldDueTime) {
			AlarmScheduler.cancelAllAlarms(this, listId);
			ShoppingRepository.scheduleExpiryAlarms(this, dueTime, listId, title, listUri);
		}
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listId = getIntent().getLongExtra("shopping_list_id", 0);
		listUri = ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId);
		// A missing extra makes the id 0, and the query then reads the row under that id.
		Cursor cursor = getContentResolver().query(listUri, ShoppingListContract.PROJECTION_ALL, null, null, null);
		try {
			// With no row the screen finishes before setContentView, and the return skips the view
			// lookups below, which would find nothing.
			if (cursor == null || !cursor.moveToFirst()) {
				finish();
				return;
			}
			oldTitle = cursor.getString(cursor.getColumnIndex("title"));
			oldDueTime = cursor.getLong(cursor.getColumnIndex("expired_time"));
			// dueTime starts equal to oldDueTime, so save touches the alarms only if the picker
			// changed it.
			dueTime = oldDueTime;
			setContentView(R.layout.edit_shopping_list);
			titleView = (EditText) findViewById(R.id.edit_list_title);
			titleView.setText(oldTitle);
			notesView = (EditText) findViewById(R.id.edit_list_notes);
			notesView.setText(cursor.getString(cursor.getColumnIndex("notes")));
		} finally {
			// The finally closes the cursor both on the early return and on the normal path.
			if (cursor != null) {
				cursor.close();
			}
		}
		dueDateView = (Button) findViewById(R.id.edit_list_due_date);
		dueDateView.setOnClickListener(this);
		bindDueDate();
		findViewById(R.id.edit_list_save).setOnClickListener(this);
		findViewById(R.id.edit_list_cancel).setOnClickListener(this);
	}
}
