package com.midato.shopberry.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

import com.midato.shopberry.R;

/**
 * Base of the screens with the navigation drawer: the action bar's home button opens the list of
 * sections, and choosing one starts it.
 */
public class BaseDrawerActivity extends Activity {

	/**
	 * The sections in the order of R.array.drawer_sections.
	 */
	private static final Class<?>[] SECTIONS = new Class<?>[] { HomeActivity.class,
			ShoppingListsActivity.class, FavoritesActivity.class, ProductsActivity.class,
			AllHistoryActivity.class, InfoActivity.class };

	/**
	 * Turns the action bar's home button into the drawer's button.
	 */
	protected final void setupDrawer() {
		// The first call makes the home button clickable; the second shows its indicator.
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setItems(R.array.drawer_sections, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index in R.array.drawer_sections, so SECTIONS must keep
							// that array's order and length.
							startActivity(new Intent(BaseDrawerActivity.this, SECTIONS[which]));
						}
					}).show();
			return true;
		}
		// Items other than home go to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
