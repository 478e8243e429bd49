/*
 * Shows images from a list of Bitmaps, Integer drawable ids, or objects whose toString gives an
 * image path or URL, each in a RoundedImageView built in code with ratio 1.0. Tapping a cell puts
 * the whole list into MyApp.tokenStore and starts ShowImageActivity with the tapped position as an
 * extra.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.ShowImageActivity;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 一个简单的图片适配器<br>
 * <p>
 * 支持传入url字符串，图片资源id或者加载出来的Bitmap。<br>
 * 图片资源id加载出错时使用默认图片。
 */
public class SimpleImageAdapter<T> extends AbsAdapter<T> implements AdapterView.OnItemClickListener {

	/**
	 * Read only when a cell view is first created, so a recycled cell keeps the scale type it was
	 * built with.
	 */
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

	public SimpleImageAdapter(Activity activity) {
		super(activity);
	}

	public SimpleImageAdapter(Activity activity, List<T> items) {
		super(activity, items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// With no activity there is no context to build the image view, so null is returned.
		if (getActivity() == null) return null;
		RoundedImageView imagePic;
		if (view == null) {
			imagePic = new RoundedImageView(getActivity());
			imagePic.setAdjustViewBounds(true);
			imagePic.setScaleType(scaleType);
			imagePic.setRatio(1.0f);
			view = imagePic;
		} else {
			imagePic = (RoundedImageView) view;
		}

		T object = getItem(position);
		// Bitmaps are set directly. An Integer is used as a drawable id, and if that throws, the
		// id is logged and replaced with icon_head_default.
		if (object instanceof Bitmap) {
			imagePic.setImageBitmap((Bitmap) object);
		} else if (object instanceof Integer) {
			try {
				imagePic.setImageResource((Integer) object);
			} catch (Exception e) {
				LogUtils.error("Image Resource Error: " + e.getMessage());
				imagePic.setImageResource(R.drawable.icon_head_default);
			}
		} else if (object != null) {
			// Other objects are read through toString. Only a non-empty string is expanded with
			// toFullUrl. A null item sets nothing, so a recycled cell keeps its previous image.
			String uri = object.toString();
			if (!TextUtils.isEmpty(uri)) {
				uri = ToastUtils.toFullUrl(uri);
			}
			ImageLoader.getInstance().displayImage(uri, imagePic);
		}

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MyApp.tokenStore = getItems();
		getActivity().startActivity(new Intent(getActivity(), ShowImageActivity.class)
				.putExtra(ShowImageActivity.EXTRA_POSITION, position));
	}
}
