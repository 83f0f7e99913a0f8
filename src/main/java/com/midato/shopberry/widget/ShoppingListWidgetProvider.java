/*
 * Draws each shopping-list widget from the list id that the configuration screen saved for it.
 * updateWidget loads that single list row, fills a RemoteViews with the title, count and icon,
 * attaches a tap action that opens the list, and pushes the result to the widget. It is also
 * called directly once a list is chosen. onUpdate redraws each given widget from its stored id,
 * and onDeleted removes the stored ids of deleted widgets.
 */
package com.midato.shopberry.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.midato.shopberry.R;
import com.midato.shopberry.ShopBerryApplication;
import com.midato.shopberry.activity.CurrentListActivity;
import com.midato.shopberry.activity.HomeActivity;
import com.midato.shopberry.provider.ShoppingListContract;

public class ShoppingListWidgetProvider extends AppWidgetProvider {

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, long listId) {
        // Ids of 0 or less, such as the 0 that getListId returns for an unconfigured widget, leave
        // the widget untouched; so does a list id with no matching row.
        if (listId > 0) {
            final ContentResolver resolver = ShopBerryApplication.getResolver();
            Cursor cursor = null;
            try {
                final Uri uri = ContentUris.withAppendedId(ShoppingListContract.CONTENT_URI, listId);
                cursor = resolver.query(uri, ShoppingListContract.PROJECTION_ALL, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                    views.setTextViewText(R.id.widget_list_title, cursor.getString(cursor.getColumnIndex("title")));
                    final int totalItemCount = cursor.getInt(cursor.getColumnIndex("total_items"));
                    if (totalItemCount <= 0) {
                        views.setTextViewText(R.id.widget_list_count, "0");
                    } else {
                        views.setTextViewText(R.id.widget_list_count, cursor.getInt(cursor.getColumnIndex("checked_items")) +
                                "/" + totalItemCount);
                    }
                    final long expiredTime = cursor.getLong(cursor.getColumnIndex("expired_time"));
                    final long cur_time = System.currentTimeMillis();
                    // Uses the same rule as the configuration rows: a due time is set and is past
                    // or due within a day.
                    final boolean isExpired = expiredTime > 0 && (cur_time >= expiredTime || expiredTime - cur_time <= DateUtils.DAY_IN_MILLIS); //check if expired or due within one day
                    if (isExpired) {
                        views.setImageViewResource(R.id.widget_img, R.drawable.shopping_list);
                    } else {
                        // A list that is not due soon gets an icon picked by its id; for example,
                        // id 7 with five icons gives index 2.
                        views.setImageViewResource(R.id.widget_img, HomeActivity.ICONS[(int) (listId % HomeActivity.ICONS.length)]);
                    }
                    final Intent i = new Intent(context, CurrentListActivity.class);
                    i.putExtra("shopping_list", listId);
                    // Extras are ignored when PendingIntents are matched, so a varying request
                    // code keeps FLAG_UPDATE_CURRENT from rewriting the list id in another
                    // widget's intent.
                    final PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.widget_list, pendingIntent);

                    appWidgetManager.updateAppWidget(appWidgetId, views);
                }
            } finally {
                // Closed on every path, including when the row is missing or building the views
                // throws.
                if (cursor != null) cursor.close();
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        ShoppingListWidgetConfigure.clearPreferences(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds)
            updateWidget(context, appWidgetManager, appWidgetId, ShoppingListWidgetConfigure.getListId(context, appWidgetId));
    }
}
