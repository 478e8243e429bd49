/*
 * Lists SearchPlant entries as rows with a name, an icon, an optional "more" marker and a divider
 * line. The icon and the marker setting apply to the whole adapter and are reapplied to every row
 * on each getView, so values changed through the setters appear once the list redraws.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.SearchPlant;
import com.weltario.miaomubao.utils.AbsAdapter;

import java.util.List;

public class SearchableAdapter extends AbsAdapter<SearchPlant> {

	/**
	 * Icon shared by every row; 0 means the row's icon is left as it is.
	 */
	private int iconResId = R.drawable.icon_history;
	private boolean moreVisible = false;

	public SearchableAdapter(Activity activity, List<SearchPlant> items) {
		super(activity, items);
		// The x30 dimension is resolved to pixels once; every divider except the last is indented
		// by it.
		itemMarginLeft = activity.getResources().getDimensionPixelOffset(R.dimen.x30);
	}

	private final int itemMarginLeft;

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		SearchableHolder holder;
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_supply_list,
					parent, false);
			holder = new SearchableHolder();
			holder.nameView = view.findViewById(R.id.item_tv_text1);
			holder.iconView = view.findViewById(R.id.item_iv_icon);
			holder.moreView = view.findViewById(R.id.item_iv_more);
			holder.lineView = view.findViewById(R.id.v_item_line);
			view.setTag(holder);
		} else {
			holder = (SearchableHolder) view.getTag();
		}
		SearchPlant item = getItem(position);
		if (item != null) {
			holder.nameView.setText(item.getName());
		}

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.lineView.getLayoutParams();
		// The last row's divider spans the full width. With 5 items, position 4 gets margin 0 and
		// positions 0 to 3 get itemMarginLeft. Both branches assign the margin so recycled rows
		// are reset.
		if (position == getCount() - 1) {
			params.leftMargin = 0;
		} else {
			params.leftMargin = itemMarginLeft;
		}
		holder.lineView.setLayoutParams(params);

		// When this is 0 nothing is set, and a recycled row keeps the icon it already showed.
		if (iconResId != 0) {
			holder.iconView.setImageResource(iconResId);
		}
		if (moreVisible) {
			holder.moreView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
			// shift.
			holder.moreView.setVisibility(View.INVISIBLE);
		}

		return view;
	}

	private static class SearchableHolder {
		private TextView nameView;
		private ImageView iconView;
		private ImageView moreView;
		private View lineView;
	}

	public void setMoreVisible(boolean moreVisible) {
		this.moreVisible = moreVisible;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}
}
