/*
 * Shows a list of strings as rows of the info_row layout, putting each string into the row's
 * built-in text1 view. On first inflation, getView stores the text view and the layout's own
 * padding in a RowHolder kept as the view's tag. Recycled rows are then restyled from that holder.
 * The last row gets the card background with side-only padding, which the constructor reads once
 * into sidePadding. Every other row gets the white background and its original padding back.
 */
package com.bosch.rrc.app.main;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bosch.tt.bosch.control.R;

import java.util.List;

public class InfoRowAdapter extends ArrayAdapter<String> {
	private int sidePadding = 0;

	public InfoRowAdapter(Context context, List<String> objects) {
		super(context, R.layout.info_row, objects);
		applyPadding();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		RowHolder holder;

		if (convertView == null) {
			convertView = super.getView(position, convertView, parent);

			holder = new RowHolder();
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			// The padding is captured before any restyling, so the holder always keeps the
			// layout's own values. A recycled view can carry last-row padding, and these values
			// are what undo it.
			holder.paddingLeft = convertView.getPaddingLeft();
			holder.paddingTop = convertView.getPaddingTop();
			holder.paddingRight = convertView.getPaddingRight();
			holder.paddingBottom = convertView.getPaddingBottom();

			convertView.setTag(holder);
		}
		holder = (RowHolder) convertView.getTag();

		holder.textView.setText(getItem(position));

		// Any recycled view can become the last row or stop being it. Both branches therefore set
		// the background and the padding every time.
		if (position == getCount() - 1) {
			convertView.setBackgroundResource(R.drawable.card_background);
			convertView.setPadding(sidePadding, 0, sidePadding, 0);
		} else {
			convertView.setBackgroundResource(R.drawable.white_background);
			convertView.setPadding(holder.paddingLeft, holder.paddingTop, holder.paddingRight,
					holder.paddingBottom);
		}
		
		return convertView;
	}

	private void applyPadding() {
		Resources resources = getContext().getResources();
		// getDimension returns pixels as a float, and the cast truncates it; for example, 16.8
		// becomes 16.
		sidePadding = (int) resources.getDimension(R.dimen.preference_item_padding_side);
	}

	private static class RowHolder {
		TextView textView;
		int paddingLeft;
		int paddingTop;
		int paddingRight;
		int paddingBottom;
	}
}
