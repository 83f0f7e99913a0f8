/*
 * Backs the list shown on the widget configuration screen. Each shopping-list cursor row becomes a
 * row showing the title, a checked/total count, the due date and an alert icon. Column indices are
 * resolved once in the constructor and reused by bindView. getView makes sure a row with a
 * WidgetViewHolder tag exists, creating one through newView if needed, before bindView fills it
 * from the current cursor position. onItemClick saves the tapped list id under the widget's key,
 * redraws the widget through ShoppingListWidgetProvider and ends the configuration activity with
 * RESULT_OK.
 */
package com.midato.shopberry.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.midato.shopberry.R;
import com.midato.shopberry.util.DateFormats;
import com.midato.shopberry.ui.PositionTextView;

import java.lang.ref.WeakReference;
import java.util.Date;

final class ShoppingListAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

    /**
     * Column indices stay -1 unless the constructor receives a non-empty cursor; bindView uses
     * whatever values they hold.
     */
    private int titleColumn = -1;
    private int checkedItemsColumn = -1;
    private int totalItemsColumn = -1;
    private int expiredTimeColumn = -1;
    private int idColumn = -1;

    final ShoppingListWidgetConfigure configure;
    /**
     * Holds the constructor's context cast to ShoppingListWidgetConfigure, so the caller must pass
     * that activity; every later use casts the referent back.
     */
    private final WeakReference contextRef;

    ShoppingListAdapter(ShoppingListWidgetConfigure configure, Context context, Cursor c) {
        super(context, c);
        this.configure = configure;
        this.contextRef = new WeakReference<ShoppingListWidgetConfigure>((ShoppingListWidgetConfigure) context);
        if (c != null && c.getCount() > 0 && titleColumn == -1) {
            titleColumn = c.getColumnIndex("title");
            checkedItemsColumn = c.getColumnIndex("checked_items");
            totalItemsColumn = c.getColumnIndex("total_items");
            idColumn = c.getColumnIndex("_id");
            expiredTimeColumn = c.getColumnIndex("expired_time");
        }
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        final Cursor cursor = getCursor();
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Couldn't move cursor to position " + position);
        }
        // A recycled view without a holder tag is inflated anew, because bindView and the lines
        // below both read that tag.
        if (convertView == null || convertView.getTag() == null) {
            convertView = newView(((ShoppingListWidgetConfigure) contextRef.get()).getApplicationContext(), cursor, parent);
        }
        bindView(convertView, ((ShoppingListWidgetConfigure) contextRef.get()).getApplicationContext(), cursor);
        final WidgetViewHolder holder = (WidgetViewHolder) convertView.getTag();
        // Set after bindView so the title view carries the position of the row it now shows.
        holder.titleView.setPosition(position);
        return convertView;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        final WidgetViewHolder holder = (WidgetViewHolder) view.getTag();
        holder.titleView.setText(cursor.getString(titleColumn));
        holder.titleView.setItemId(cursor.getLong(idColumn));
        final long expiredTime = cursor.getLong(expiredTimeColumn);
        final long cur_time = System.currentTimeMillis();
        // A row is flagged when a due time is set and is either past or at most one day away. For
        // example, a due time two hours ahead is flagged and one three days ahead is not, while 0
        // means no due date.
        final boolean isExpired = expiredTime > 0 && (cur_time >= expiredTime || expiredTime - cur_time <= DateUtils.DAY_IN_MILLIS); //check if expired or due within one day
        view.setBackgroundResource(isExpired ? R.drawable.shadow_red_selector : R.drawable.shadow_green_selector);
        final String dueDate;
        if (expiredTime <= 0) {
            dueDate = ((ShoppingListWidgetConfigure) contextRef.get()).getString(R.string.no_due_date);
        } else {
            final String dueLabel = ((ShoppingListWidgetConfigure) contextRef.get()).getString(R.string.due_date);
            DateFormats.getInstance();
            dueDate = dueLabel + ": " + DateFormats.formatDateTime(new Date(expiredTime));
        }
        holder.dueDateView.setText(dueDate);
        final Resources res = ((ShoppingListWidgetConfigure) contextRef.get()).getResources();
        holder.dueDateView.setTextColor(isExpired ? res.getColor(R.color.text_time_expired) : res.getColor(R.color.text_time));
        if (isExpired) {
            holder.dueDateView.setTypeface(Typeface.DEFAULT_BOLD);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.dueDateView.setTypeface(Typeface.DEFAULT);
            holder.iconView.setVisibility(View.GONE);
        }
        // The count shows checked/total, so 2 of 5 checked gives "2/5"; when a list has no items,
        // only "0" is shown.
        final int total = cursor.getInt(totalItemsColumn);
        if (total <= 0) {
            holder.countView.setText("0");
        } else {
            holder.countView.setText((cursor.getInt(checkedItemsColumn) +
                    "/" + total));
        }
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = ((ShoppingListWidgetConfigure) contextRef.get()).getLayoutInflater().inflate(R.layout.widget_row, parent, false);
        final SharedPreferences prefs = ((ShoppingListWidgetConfigure) contextRef.get()).getSharedPreferences("shopBerry", Context.MODE_PRIVATE);
        final WidgetViewHolder holder = new WidgetViewHolder();
        holder.countView = (TextView) view.findViewById(R.id.widget_list_count);
        holder.dueDateView = (TextView) view.findViewById(R.id.widget_list_due_date);
        // Due-date visibility is read from preferences only when a row is inflated, and it
        // defaults to shown; a reused row keeps the visibility it was created with.
        holder.dueDateView.setVisibility(prefs.getBoolean("shopberry.lists.display_due_date", true) ? View.VISIBLE : View.GONE);
        holder.titleView = (PositionTextView) view.findViewById(R.id.widget_list_title);
        holder.iconView = view.findViewById(R.id.widget_list_icon);
        view.setTag(holder);
        return view;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Uses the same preferences file and "prefix_" key that getListId reads, storing the
        // tapped row's id. Because commit writes synchronously, the id is stored before the widget
        // is redrawn below.
        final SharedPreferences.Editor editor = ((ShoppingListWidgetConfigure) contextRef.get()).getSharedPreferences("com.midato.shopberry.widget.ShoppingListWidget", Context.MODE_PRIVATE).edit();
        editor.putLong("prefix_" + ((ShoppingListWidgetConfigure) contextRef.get()).appWidgetId, id);
        editor.commit();
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance((Context) contextRef.get());
        ShoppingListWidgetProvider.updateWidget((Context) contextRef.get(), appWidgetManager, configure.appWidgetId, id);
        // The result must carry the widget id; this setResult replaces the RESULT_CANCELED set in
        // onCreate.
        final Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configure.appWidgetId);
        configure.setResult(Activity.RESULT_OK, resultValue);
        configure.finish();
    }
}
