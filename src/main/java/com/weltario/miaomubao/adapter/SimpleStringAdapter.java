/*
 * Lists plain strings in inflated text rows, with each row's divider holder updated for its
 * position on every bind.
 */
package com.weltario.miaomubao.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.AbsAdapter;

import java.util.List;

public class SimpleStringAdapter extends AbsAdapter<String> {

	public SimpleStringAdapter(List<String> items) {
		super(items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		StringHolder holder;

		if (view == null) {
			holder = new StringHolder();
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_string, parent, false);
			holder.textView = view.findViewById(R.id.tv_text);
			holder.bind(view);
			view.setTag(holder);
		} else {
			holder = (StringHolder) view.getTag();
		}

		holder.updateForPosition(position);
		// Row 0 passes false. Every later row passes true, because position never reaches
		// getCount(); with 3 items, rows 1 and 2 get true.
		holder.setLineLeftMargin(position != 0 && position != getCount());

		holder.textView.setText(getItem(position));

		return view;
	}

	private static class StringHolder extends DividerHolder {
		private TextView textView;
	}
}
