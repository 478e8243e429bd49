/*
 * Shows EntrustRegional entries as centred single-line text cells, with one shared "add" item kept
 * at the end of the list. That item is recognised by reference. getTotalPrice and toJsonArray skip
 * the last slot whenever the add item is present, and loadFromJson inserts parsed entries just
 * before that slot. A tap on any cell hands the live item list to ChooseRangeActivity through a
 * static field and starts that activity.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.ChooseRangeActivity;
import com.weltario.miaomubao.beans.EntrustRegional;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendRangeAdapter extends AbsAdapter<EntrustRegional> implements AdapterView.OnItemClickListener {

	/**
	 * Created once and shared by every instance, so the identity checks (==, contains) match the
	 * same object in every adapter.
	 */
	public static EntrustRegional addButtonItem;

	public SendRangeAdapter(Activity activity) {
		super(activity);
		if (addButtonItem == null) {
			addButtonItem = new EntrustRegional(0, "添加");
		}
		// A new adapter starts with only the add item, so a count of 1 means no entries.
		getItems().add(addButtonItem);
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		TextView textView;
		if (view == null) {
			textView = new TextView(viewGroup.getContext());
			textView.setGravity(Gravity.CENTER);
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			textView = (TextView) view;
		}
		EntrustRegional item = getItem(i);
		if (item != null) {
			// Compared by reference: the add item is drawn green and every other entry yellow, and
			// both branches reset recycled cells.
			if (item == addButtonItem) {
				textView.setBackgroundResource(R.drawable.shape_green_corner);
				textView.setTextColor(ColorUtils.getColor(getActivity(), R.color.green_g155_main));
			} else {
				textView.setBackgroundResource(R.drawable.shape_yellow_corner);
				textView.setTextColor(ColorUtils.getColor(getActivity(), R.color.black_rgb30));
			}
			textView.setText(item.getRegional());
		}
		return textView;
	}

	public int getTotalPrice() {
		int size = getCount();
		// Assumes the add item, when present, is last. With entries priced 10 and 20 plus the add
		// item, the count is 3, size drops to 2 and the result is 30.
		if (getItems().contains(addButtonItem)) {
			size--;
		}
		int price = 0;
		for (int i = 0; i < size; i++) {
			price += getItems().get(i).getPrice();
		}
		return price;
	}

	public JSONArray toJsonArray() {
		List<EntrustRegional> items = getItems();
		int size = getCount();
		// Uses the same last-slot exclusion as getTotalPrice, so the add item is never serialised.
		if (items.contains(addButtonItem)) size--;
		JSONArray array = new JSONArray();
		for (int i = 0; i < size; i++) {
			JSONObject jsonObject = getItem(i).toJson();
			JsonUtils.appendToArray(array, jsonObject);
		}
		return array;
	}

	public void loadFromJson(String jsonString) {
		if (TextUtils.isEmpty(jsonString)) {
			return;
		}
		try {
			JSONArray array = new JSONArray(jsonString);
			if (!JsonUtils.isEmpty(array)) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = JsonUtils.getJsonObject(array, i);
					EntrustRegional item = new EntrustRegional(jsonObject);
					// Every loaded entry is marked checked before it is inserted.
					item.setChecked(true);
					int size = getItems().size();
					// Inserting at size - 1 keeps the add item last. From [A, add], a new B goes
					// to index 1 and gives [A, B, add]. An empty list simply gets an append.
					if (size > 0) {
						getItems().add(size - 1, item);
					} else {
						getItems().add(item);
					}
				}
			}
			// Runs even for an empty array. A JSONException skips the refresh and only prints the
			// stack trace.
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list object itself, add item included, is handed over through a static field rather
		// than the Intent. The clicked position is ignored, so every cell opens the same screen.
		ChooseRangeActivity.selectedRegionals = getItems();
		getActivity().startActivity(new Intent(getActivity(), ChooseRangeActivity.class));
	}
}
