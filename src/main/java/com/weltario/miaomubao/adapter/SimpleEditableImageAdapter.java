/*
 * Shows editable image cells whose items are Bitmaps, Integer drawable ids, or any other object
 * whose toString gives an image path. Each row's delete icon has its own OnClick, whose position
 * is refreshed on every bind; it passes delete taps with that position to the listener set through
 * setDeleteListener. deletable and lastItemDeletable decide which cells show the icon. Tapping a
 * cell puts the list into MyApp.tokenStore and opens ShowImageActivity at that position.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.ShowImageActivity;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SimpleEditableImageAdapter<T>
		extends AbsAdapter<T> implements AdapterView.OnItemClickListener {

	private boolean deletable = false;
	/**
	 * When false, the last cell shows no delete icon even with deletable on.
	 */
	private boolean lastItemDeletable = false;
	private OnItemMoreListener deleteListener;
	private Context context;

	public SimpleEditableImageAdapter(Activity activity, List<T> items) {
		super(activity, items);
		context = activity;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (getActivity() == null) return null;
		EditableImageHolder holder;
		if (view == null) {
			holder = new EditableImageHolder();
			view = LayoutInflater.from(getActivity()).inflate(R.layout.item_rec_image,
					parent, false);
			holder.imageView = view.findViewById(R.id.item_rec_riv_image);
			holder.deleteView = view.findViewById(R.id.item_rec_iv_delete);
			holder.deleteView.setImageResource(R.drawable.dynamic_delete_image);
			// The listener is attached once at inflation, and only its position field changes when
			// the view is reused.
			holder.deleteView.setOnClickListener(holder.clickHandler);
			view.setTag(holder);
		} else {
			holder = (EditableImageHolder) view.getTag();
		}

		// Without this update, a recycled view would report the position it was first bound to
		// when its delete icon is tapped.
		holder.clickHandler.position = position;
		// With 4 items and deletable on, positions 0 to 2 show the icon, and position 3 shows it
		// only if lastItemDeletable is set.
		if (deletable && (position < getCount() - 1 || lastItemDeletable)) {
			holder.deleteView.setVisibility(View.VISIBLE);
		} else {
			holder.deleteView.setVisibility(View.INVISIBLE);
		}

		T object = getItem(position);
		LogUtils.debug("---------------   now fuck " + position + "   " + object);
		if (object instanceof Bitmap) {
			holder.imageView.setImageBitmap((Bitmap) object);
		} else if (object instanceof Integer) {
			// A resource id that throws is logged and replaced with default_image.
			try {
				holder.imageView.setImageResource((Integer) object);
			} catch (Exception e) {
				LogUtils.error("Image Resource Error: " + e.getMessage());
				holder.imageView.setImageResource(R.drawable.default_image);
			}
		} else if (object != null) {
			// Any other object is read as a URI through toString. A non-empty value is expanded
			// with toFullUrl, and an empty one is passed on unchanged. A null item sets nothing,
			// so a recycled cell keeps its old image.
			String uri = object.toString();
			if (!TextUtils.isEmpty(uri)) {
				uri = ToastUtils.toFullUrl(uri);
			}
			ImageLoader.getInstance().displayImage(uri, holder.imageView);
		}

		return view;
	}

	public void setLastItemDeletable(boolean deletable) {
		this.lastItemDeletable = deletable;
	}

	private class OnClick implements View.OnClickListener {
		int position;

		@Override
		public void onClick(View view) {
			if (deleteListener != null)
				deleteListener.onItemMore(view, position);
		}
	}

	private class EditableImageHolder {
		private RoundedImageView imageView;
		private ImageView deleteView;
		private OnClick clickHandler = new OnClick();
	}

	public void setDeleteListener(OnItemMoreListener listener) {
		this.deleteListener = listener;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list goes through the static MyApp.tokenStore field rather than the Intent, and only
		// the position is sent as an extra.
		MyApp.tokenStore = getItems();
		getActivity().startActivity(new Intent(getActivity(), ShowImageActivity.class)
				.putExtra(ShowImageActivity.EXTRA_POSITION, position));
	}
}
