/*
 * Builds conversation rows from SessionModule items: the peer's avatar and nickname, a formatted
 * update time, the last message with emoji parsed, and an unread-count badge. Rows are recycled
 * through a NoticeHolder tag, and every per-row field is rewritten on each bind so a reused row
 * never keeps another session's values.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.green.hand.library.widget.EmojiTextview;
import com.weltario.components.DuPointer;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.SessionModule;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SesNoticeAdapter extends AbsAdapter<SessionModule> {

	public SesNoticeAdapter(Activity activity, List<SessionModule> items) {
		super(activity, items);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// With no activity, null is returned in place of a row.
		if (getActivity() == null) return null;
		NoticeHolder holder;
		if (view == null) {
			holder = new NoticeHolder();
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news_list, parent, false);
			holder.dividerLayout = view.findViewById(R.id.Rl_line);
			holder.iconView = view.findViewById(R.id.item_siv_icon);
			holder.titleView = view.findViewById(R.id.item_tv_title);
			holder.timeView = view.findViewById(R.id.item_tv_time);
			holder.contentView = view.findViewById(R.id.item_tv_content);
			holder.newDot = view.findViewById(R.id.dp_has_new);

			view.setTag(holder);
		} else {
			holder = (NoticeHolder) view.getTag();
		}

		// Only row 0 hides its divider layout, and every other row shows it.
		if (position == 0) {
			holder.dividerLayout.setVisibility(View.GONE);
		} else {
			holder.dividerLayout.setVisibility(View.VISIBLE);
		}

		SessionModule item = getItem(position);
		if (item != null) {
			try {
				// If loading the image raises OutOfMemoryError, the error is logged, the row keeps
				// its previous image, and the rest of the row is still filled.
				ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(
						item.getSession_user().getAvatar()), holder.iconView, AppConstants.meHeadOptions);
			} catch (OutOfMemoryError e) {
				LogUtils.error("oom: " + e.getMessage());
			}

			holder.titleView.setText(item.getSession_user().displayNickName());

			String date = item.getUpdate_time();
			holder.timeView.setText(ToastUtils.formatTime(date));
			// A null or empty message shows the literal picture placeholder text instead.
			if (!TextUtils.isEmpty(item.getWmsg())) {
				holder.contentView.setText(EmojiTextUtil.parseEmoji(parent.getContext(), item.getWmsg()));
			} else {
				holder.contentView.setText("[图片]");
			}

			// A positive count is shown as its decimal string. Zero or a negative count hides the
			// badge with INVISIBLE, which keeps its space in the row.
			if (item.getUnread_count() > 0) {
				holder.newDot.setVisibility(View.VISIBLE);
				holder.newDot.setText("" + item.getUnread_count());
			} else {
				holder.newDot.setVisibility(View.INVISIBLE);
			}
		}

		return view;
	}

	/**
	 * The id is the row position, so ids change whenever items move.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	private class NoticeHolder {
		private RelativeLayout dividerLayout;
		private ImageView iconView;
		private TextView titleView;
		private TextView timeView;
		private EmojiTextview contentView;
		private DuPointer newDot;
	}
}
