/*
 * Lists favorite products in a drawer activity. A CursorLoader loads them sorted by product name
 * and feeds them into FavoritesAdapter, which also receives item clicks and multi-choice action
 * mode events. One ListDisplayHelper is shared with the fast scroll view and is resumed, shut down
 * and released along the activity lifecycle. The loader restarts on every restart, and an
 * analytics session brackets each start and stop.
 */
package com.midato.shopberry.activity;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.midato.shopberry.LoaderIds;
import com.midato.shopberry.R;
import com.midato.shopberry.provider.ProductColumns;
import com.midato.shopberry.util.ListDisplayHelper;
import com.midato.shopberry.view.FastScrollView;

public class FavoritesActivity extends BaseDrawerActivity implements LoaderManager.LoaderCallbacks {
	
	private FastScrollView fastScrollView;
	protected ListView listView;
	private View emptyView;
	private FavoritesAdapter adapter;

	ListDisplayHelper photoLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.favorites_activity);
		setupDrawer();
		
		emptyView = findViewById(R.id.list_empty);
		fastScrollView = (FastScrollView) findViewById(R.id.fast_scroll_view);
		photoLoader = new ListDisplayHelper(getApplicationContext());
		fastScrollView.setListDisplayHelper(photoLoader);
		adapter = new FavoritesAdapter(this);

		listView = (ListView) findViewById(R.id.list);
		// The list's own empty view is R.id.empty, a different view from list_empty, which
		// showList fades out.
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(adapter);
		listView.setOnItemClickListener(adapter);
		listView.setAdapter(adapter);

		getLoaderManager().initLoader(LoaderIds.FAVORITES_LOADER.getId(), null, this);
		getActionBar().setTitle(R.string.favorites_activity_title);

	}
	
	@Override
	public Loader onCreateLoader(int id, Bundle bundle) {
		return new CursorLoader(this, ProductColumns.favoritesUri,
				ProductColumns.photoProjection, null, null,
				"product.product_name ASC");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (photoLoader != null) {
			photoLoader.shutdown();
			photoLoader = null;
		}
		listView = null;
		adapter = null;
		fastScrollView = null;
		emptyView = null;
	}

	@Override
	public void onLoadFinished(Loader loader, Object object) {
		Cursor cursor = (Cursor) object;
		// Only results from the favorites loader are handled. adapter is null after onDestroy, so
		// a late delivery is dropped.
		if (loader.getId() == LoaderIds.FAVORITES_LOADER.getId()) {
			if (adapter != null) {
				adapter.swapCursor(cursor);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		if (loader.getId() == LoaderIds.FAVORITES_LOADER.getId()) {
			if (adapter != null) {
				// Swapping in null means the adapter no longer reads a cursor that the loader is
				// about to release.
				adapter.swapCursor(null);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A product edited meanwhile does not notify the favorites query, so it runs again.
		getLoaderManager().restartLoader(LoaderIds.FAVORITES_LOADER.getId(), null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		photoLoader.resume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Any Throwable from the analytics calls is swallowed, so the lifecycle continues without
		// analytics.
		try {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
			FlurryAgent.onPageView();
		} catch (Throwable ignore) {}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		photoLoader.shutdown();
		try {
			FlurryAgent.onEndSession(this);
		} catch (Throwable ignore) {}
	}
	
	final void showList() {
		// listShown makes the fade a one-time switch; later calls do nothing.
		if (!listShown) {
			listShown = true;
			emptyView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			emptyView.setVisibility(View.GONE);
			fastScrollView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			fastScrollView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Once set to true it stays true, since nothing in this class resets it.
	 */
	private boolean listShown = false;
	
}
