/*
 * Renders one row per ReportUser: getView inflates a new row or reuses a recycled one, keeps its
 * child views in a ReportedPriceUserHolder stored as the view tag, then fills the avatar, nickname
 * and three badges from the item's XUser. Each badge's visibility is set in both branches on every
 * call, because a recycled row still shows whatever the previous user had.
 */
package com.weltario.miaomubao.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.ReportUser;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ReportedPriceUserAdapter extends AbsAdapter<ReportUser> {

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// With no activity there is no context to inflate from, so null is returned instead of a
		// row.
		if (getActivity() == null) return null;
		ReportedPriceUserHolder holder;
		if (view == null) {
			holder = new ReportedPriceUserHolder();
			view = LayoutInflater.from(getActivity()).inflate(R.layout.item_reported_price_user_list, parent, false);
			holder.avatarView = view.findViewById(R.id.siv_user_head);
			holder.nameView = view.findViewById(R.id.tv_user_name);
			holder.vipView = view.findViewById(R.id.tv_cer_vip);
			holder.certNameView = view.findViewById(R.id.tv_cer_name);
			holder.enterpriseView = view.findViewById(R.id.tv_cer_enterprise);

			// bind runs once per newly inflated row, while updateForPosition below runs on every
			// call, recycled rows included.
			holder.bind(view);
			view.setTag(holder);
		} else {
			holder = (ReportedPriceUserHolder) view.getTag();
		}

		holder.updateForPosition(position);

		ReportUser item = getItem(position);
		if (item != null) {
			XUser user = item.getUser();
			ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(user.getAvatar()),
					holder.avatarView, AppConstants.meHeadOptions);
			holder.nameView.setText(user.displayNickName());

			// 企业认证
			if (1 == user.getCer_enterprise()) {
				holder.enterpriseView.setVisibility(View.VISIBLE);
			} else {
				holder.enterpriseView.setVisibility(View.GONE);
			}
			// 实名认证
			if (1 == user.getCer_id()) {
				holder.certNameView.setVisibility(View.VISIBLE);
			} else {
				holder.certNameView.setVisibility(View.GONE);
			}
			// vip
			if (user.getLevel() > 0) {
				holder.vipView.setVisibility(View.VISIBLE);
			} else {
				holder.vipView.setVisibility(View.GONE);
			}
		}
		return view;
	}

	/**
	 * Caches the looked-up child views so a recycled row skips findViewById.
	 */
	private class ReportedPriceUserHolder extends DividerHolder {
		private RoundedImageView avatarView;
		private TextView nameView;
		private TextView vipView;
		private TextView certNameView;
		private TextView enterpriseView;
	}
}
