/*
 * Shows a single wheel in a popup and, on confirm, hands the last picked item and its index to
 * PickListener. The wheel's selection callback keeps selectedItem and selectedIndex current.
 * setData resets them to the first entry, and useUnits fills the wheel with a fixed list of unit
 * words and returns this for chaining.
 */
package com.weltario.components;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.weltario.components.wheelpicker.WheelPicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.Arrays;
import java.util.List;

public class SinglePicker implements View.OnClickListener, WheelPicker.OnItemSelectedListener {

	private WheelPicker wheelPicker;
	private PopupWindow popupWindow;

	/**
	 * If confirm is tapped before any data is set, the listener gets null and index 0.
	 */
	private int selectedIndex = 0;

	private Object selectedItem = null;

	private PickListener listener;

	public SinglePicker(Context context, PickListener pickListener) {
		View view = LayoutInflater.from(context).inflate(R.layout.pop_single_picker, null);
		view.findViewById(R.id.tv_pop_cancel).setOnClickListener(this);
		view.findViewById(R.id.tv_pop_sure).setOnClickListener(this);
		view.findViewById(R.id.v_pop_blank).setOnClickListener(this);
		wheelPicker = (WheelPicker) view.findViewById(R.id.wp_pop_picker);

		wheelPicker.setSelectedItemPosition(0);
		wheelPicker.setOnItemSelectedListener(this);

		this.listener = pickListener;

		popupWindow = ToastUtils.createPopupWindow(view, true);
	}


	@Override
	public void onItemSelected(WheelPicker picker, Object data, int index) {
		selectedItem = data;
		selectedIndex = index;
	}

	@SuppressWarnings("unchecked")
	public void setData(List data) {
		wheelPicker.setData(data);
		// A null or empty list leaves the previous selection unchanged.
		if (data != null && data.size() > 0) {
			selectedItem = data.get(0);
			selectedIndex = 0;
		}
	}

	public SinglePicker useUnits() {
		setData(Arrays.asList("株"
				,"棵", "丛", "袋", "芽", "杯", "盆", "把", "捆", "扎", "平方米", "平方厘米"
				, "公斤", "斤", "克"));
		return this;
	}


	public void show(View parent) {
		if (popupWindow != null && !popupWindow.isShowing()) {
			popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		// The popup closes on every click, before the listener runs. Only the sure button calls
		// the listener, and a null listener is skipped.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		if (v.getId() == R.id.tv_pop_sure) {
			if (listener != null) {
				listener.onPicked(selectedItem, selectedIndex);
			}
		}
	}


	public interface PickListener {
		public void onPicked(Object data, int index);
	}
}
