/*
 * Configuration activity for a newly placed widget. It lists every shopping list by title, and the
 * adapter's click handler records the chosen list for the widget id taken from the launching
 * intent. Its static helpers read and remove those choices in a private preferences file, keyed
 * "prefix_" plus the widget id, which ShoppingListWidgetProvider uses on update and delete.
 */
package com.midato.shopberry.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import com.midato.shopberry.R;
import com.midato.shopberry.provider.ShoppingListContract;
import com.midato.shopberry.ui.ToastHelper;

public class ShoppingListWidgetConfigure extends Activity {

    private ListView listView = null;
    private ShoppingListAdapter adapter;
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no widget id, and in that case
     * onCreate finishes at once.
     */
    int appWidgetId=AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Returns 0 for a widget with no stored choice, which updateWidget treats as nothing to draw.
     */
    static long getListId(Context context, int widgetId) {
        final SharedPreferences prefs = context.getSharedPreferences("com.midato.shopberry.widget.ShoppingListWidget", Context.MODE_PRIVATE);
        return prefs.getLong("prefix_"+widgetId, 0);
    }

    /**
     * Clears the choices of the given widgets; the other widgets keep theirs.
     */
    static void clearPreferences(Context context, int[] appWidgetIds) {
        final SharedPreferences prefs = context.getSharedPreferences("com.midato.shopberry.widget.ShoppingListWidget", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        for (int appWidgetId : appWidgetIds) editor.remove("prefix_" + appWidgetId);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_configure);

        listView = (ListView) findViewById(R.id.widget_listview);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Both early exits below leave RESULT_CANCELED in place, so the host drops the widget;
        // when no lists exist, a toast explains why.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            final Cursor cursor = managedQuery(ShoppingListContract.CONTENT_URI,
                    ShoppingListContract.PROJECTION_ALL, null, null, "title ASC");
            if (cursor == null || cursor.getCount() == 0) {
                ToastHelper.showMessage(this, R.string.no_lists);
                finish();
            } else {
                startManagingCursor(cursor);
                adapter = new ShoppingListAdapter(this, this, cursor);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(adapter);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        listView = null;
        if (adapter != null) {
            // CursorAdapter.changeCursor closes the cursor it replaces.
            adapter.changeCursor(null);
        }
        adapter = null;
    }
}
