/*
 * Shows the settings screen from R.xml.preferences, kept in the shared preferences file named
 * shopBerry, and wires two of its entries to database backup and restore. Each click does its work
 * right away on the calling thread and reports the outcome in a toast.
 */
package com.midato.shopberry.activity;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.RestoreResult;
import com.midato.shopberry.provider.ShopBerryDatabaseHelper;
import com.midato.shopberry.ui.ToastHelper;
import com.midato.shopberry.util.DatabaseBackup;

/**
 * The app's settings, stored in the "shopBerry" preferences where the code reads them, and the
 * database backup and restore.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before addPreferencesFromResource, so that the inflated preferences read
		// and write the shopBerry file and not the default file.
		getPreferenceManager().setSharedPreferencesName("shopBerry");
		addPreferencesFromResource(R.xml.preferences);

		findPreference("backup_database").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// exportDatabase returns the backup's path on success and null on failure; the
				// success message includes that path.
				final String path = DatabaseBackup.exportDatabase();
				if (path != null) {
					ToastHelper.showMessage(getApplicationContext(), R.string.pref_backup_done, path);
				} else {
					ToastHelper.showError(getApplicationContext(), R.string.pref_backup_failed);
				}
				// Returning true marks the click as handled.
				return true;
			}
		});
		findPreference("restore_database").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final RestoreResult result = ShopBerryDatabaseHelper.getInstance(getApplicationContext()).restoreBackup();
				if (result.restored) {
					ToastHelper.showMessage(getApplicationContext(), R.string.pref_restore_done);
				} else {
					// A failed restore shows the error message carried in the result when there is
					// one, and the generic unable_to_restore text otherwise.
					ToastHelper.showError(getApplicationContext(),
							result.errorResId != null ? result.errorResId : R.string.unable_to_restore);
				}
				return true;
			}
		});
	}
}
