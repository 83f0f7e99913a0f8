/*
 * Loads all categories sorted by title through loader 0 into a CategoryListAdapter, which is both
 * the list's adapter and its multi-choice listener. Adding and renaming both go through
 * createDialog(400). That method reads selectedCategoryId when it builds the dialog, so the field
 * must be set before the call. OK is passed to an AddCategoryClickListener, which decides whether
 * the dialog closes.
 */
package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.CategoryColumns;

/**
 * The product categories. The adapter is the list's multi-choice listener (rename, hide or
 * show, delete); a menu item adds a category.
 */
public class CategoriesActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The category the name dialog renames; 0 makes the dialog add a category.
	 */
	long selectedCategoryId;
	private CategoryListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories_activity);
		setTitle(R.string.categories_activity_title);
		adapter = new CategoryListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.list);
		// MULTIPLE_MODAL starts an action mode on long press, and the adapter receives that mode's
		// callbacks.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(adapter);
		listView.setAdapter(adapter);
		// This is the only loader here, so onCreateLoader does not look at its id.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.categories_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_add_category) {
			// Resetting to 0 makes this dialog an add, even right after a rename has set the
			// field.
			selectedCategoryId = 0;
			createDialog(400).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 400: the name dialog; it renames the category selectedCategoryId, or adds one when that is
	 * 0.
	 */
	final Dialog createDialog(int id) {
		// Only id 400 builds a dialog; any other id returns null, so callers must check the
		// result.
		if (id != 400) {
			return null;
		}
		View view = getLayoutInflater().inflate(R.layout.category_name_dialog, null);
		final AddCategoryClickListener listener = new AddCategoryClickListener(this, view);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(view)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel, null);
		// A positive id puts the current title in the field and in the heading, for example
		// rename_title filled with that title. 0 or a negative id builds the add dialog with an
		// empty field.
		if (selectedCategoryId > 0) {
			String title = adapter.findTitleById(selectedCategoryId);
			((EditText) view.findViewById(R.id.item_label)).setText(title);
			builder.setTitle(getString(R.string.rename_title, title));
		} else {
			builder.setTitle(R.string.categories_dialog_add_title);
		}
		final AlertDialog dialog = builder.create();
		// OK is handled by the listener alone, so a blank name leaves the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// getButton returns the button only once the dialog is shown, which is why the
				// handler is set in onShow and not right after create.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
							}
						});
			}
		});
		return dialog;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, CategoryColumns.contentUri, CategoryColumns.fullProjection,
				null, null, "category_title ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and
		// closes it.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor on reset keeps the adapter from reading a cursor the loader is about
		// to close.
		adapter.swapCursor(null);
	}
}
