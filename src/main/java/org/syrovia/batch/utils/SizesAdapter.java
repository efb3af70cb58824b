/*
 * Feeds a spinner with six standard widths plus a final "Custom" row. Each row shows the width
 * next to three quarters of it, for example "800 X 600", and tags its view with that width. The
 * custom row shows the configured size only when that size is not one of the standard widths;
 * otherwise the row's tag stays -1. getItem returns -2 for the custom row. getIndex maps any
 * non-standard size to that last row.
 */
package org.syrovia.batch.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Arrays;

import org.syrovia.batch.ConfigData;

public class SizesAdapter extends BaseAdapter implements SpinnerAdapter {
	private final Context context;
	private static Integer[] stdSizes = { 400, 800, 1000, 1200, 1400, 2000 };

	public SizesAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return stdSizes.length + 1;
	}

	@Override
	public Object getItem(int index) {
		return index < stdSizes.length ? new Integer(stdSizes[index])
				: new Integer(-2);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		TextView v = convertView == null ? new TextView(context)
				: (TextView) convertView;
		Integer size = -1;
		if (index < stdSizes.length) {
			size = stdSizes[index];
			v.setText(size + " X "
					+ new Integer(size * 3 / 4).toString());
		} else {
			int s = ConfigData.getConfigData(context).getSize();
			// The int is autoboxed, and contains compares it by equals, so it matches on value.
			if (!Arrays.asList(stdSizes).contains(s)) {
				size = s;
				v.setText("Custom  = " + size + " X "
						+ new Integer(size * 3 / 4).toString());
			} else {
				v.setText("Custom");
			}
		}
		v.setTag(size);
		return v;
	}

	public int getIndex(int size) {
		int i;
		for (i = 0; i < stdSizes.length; i++) {
			// The Integer is unboxed here, so this compares values. When nothing matches, the loop
			// ends with i equal to stdSizes.length, which is the custom row.
			if (stdSizes[i] == size)
				return i;
		}
		return i;
	}
}
