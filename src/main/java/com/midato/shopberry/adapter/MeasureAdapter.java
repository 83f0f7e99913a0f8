/*
 * Lists the labels of MeasureParser's measures as single choice rows, reading the parser's list on
 * every call, so the rows follow whatever that list holds.
 */
package com.midato.shopberry.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midato.shopberry.util.Measure;
import com.midato.shopberry.util.MeasureParser;

/**
 * The labels of the measures MeasureParser loaded, as single choice rows.
 */
public final class MeasureAdapter extends BaseAdapter {

	private final LayoutInflater inflater;

	public MeasureAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	@Override
	public final int getCount() {
		return MeasureParser.getMeasures().size();
	}

	@Override
	public final Object getItem(int position) {
		return MeasureParser.getMeasures().get(position);
	}

	@Override
	public final long getItemId(int position) {
		// No stable ids: a row's id is its position.
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused; only its text is set again.
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_single_choice,
					parent, false);
		}
		((TextView) convertView).setText(((Measure) getItem(position)).getLabel());
		return convertView;
	}
}
