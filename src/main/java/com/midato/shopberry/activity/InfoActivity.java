package com.midato.shopberry.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.util.ShareLinks;

/**
 * Shows the app's name and version and leads to the settings, the categories and a link that
 * shares the app.
 */
public class InfoActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		// Up is handled in onOptionsItemSelected, not by a parent activity.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		try {
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always installed
		}
		findViewById(R.id.about_settings).setOnClickListener(this);
		findViewById(R.id.about_categories).setOnClickListener(this);
		findViewById(R.id.about_share).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_settings:
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		case R.id.about_categories:
			startActivity(new Intent(this, CategoriesActivity.class));
			break;
		case R.id.about_share:
			// startActivity throws ActivityNotFoundException if no installed app can view the
			// link.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ShareLinks.shareUrl)));
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home finishes itself when it starts this screen, so up goes back to a new Home.
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
