/*
 * Holds the four row views found once in newView; it is stored as the row's tag so bindView can
 * reuse them.
 */
package com.midato.shopberry.widget;

import android.view.View;
import android.widget.TextView;

import com.midato.shopberry.ui.PositionTextView;

final class WidgetViewHolder {
    public PositionTextView titleView;
    public TextView countView;
    public TextView dueDateView;
    public View iconView;
}
