/*
 * Lists discover notices as swipe-to-reveal rows showing the sender's avatar, name and time and
 * the source post's text. Every bind sets the row position, closes the row's scroller and binds
 * the data again. A plain tap on a closed, settled row opens the source post by its id. The
 * revealed delete button asks the server to delete the notice and, on an OK reply, drops it from
 * the list.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.DiscoverDetailActivity;
import com.weltario.miaomubao.beans.DiscoverNotice;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

/**
 * 发现通知列表
 */
public class DiscoverNewsAdapter extends AbsAdapter<DiscoverNotice> {

	private int lastPosition = 0;

	public DiscoverNewsAdapter(Activity activity, List<DiscoverNotice> list) {
		super(activity, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getActivity() == null) {
			return null;
		}
		DiscoverNewsViewHolder holder;
		if (convertView == null) {
			holder = new DiscoverNewsViewHolder();
			// Each inflated row gets its own listener, shared by the delete button and the swipe
			// container.
			holder.itemClickListener = new OnClick();
			convertView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_discover_news_list, parent, false);
			holder.icon = convertView.findViewById(R.id.item_siv_icon);
			holder.title = convertView.findViewById(R.id.item_tv_title);
			holder.time = convertView.findViewById(R.id.item_tv_time);
			holder.content = convertView.findViewById(R.id.item_tv_content);
			holder.deleteText = convertView.findViewById(R.id.item_tv_delete);
			holder.scroller = convertView.findViewById(R.id.item_dsd_scroller);
			// bind runs once per inflated row, while updateForPosition runs on every bind below.
			holder.bind(convertView);
			holder.deleteText.setOnClickListener(holder.itemClickListener);
			holder.scroller.setOnClickListener(holder.itemClickListener);
			convertView.setTag(holder);
		} else {
			holder = (DiscoverNewsViewHolder) convertView.getTag();
		}
		holder.updateForPosition(position);
		holder.itemClickListener.setPosition(position);
		// A recycled row may still be swiped open from the notice it showed before.
		holder.scroller.close();
		// The creator is read without a null check, so each notice must carry a create_user.
		ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(getItem(position).getCreate_user().getAvatar()),
				holder.icon, AppConstants.meHeadOptions);
		holder.title.setText(getItem(position).getCreate_user().displayNickName());
		holder.time.setText(ToastUtils.formatTime(getItem(position).getCreate_time()));
		// The text shown is the source post's source_wmsg, parsed for emoji.
		holder.content.setText(EmojiTextUtil.parseEmoji(parent.getContext(), getItem(position).getSource_wmsg()));
		return convertView;
	}

	private class DiscoverNewsViewHolder extends DividerHolder {

		private ImageView icon;
		private TextView title, time, content, deleteText;
        private LovelyScroller scroller;
        private OnClick itemClickListener;
	}

	/**
	 * Handles taps for the position stored on the last bind.
	 */
	private class OnClick extends AbsAdapterOnClick {

		@Override
		public void onClick(View v) {
			DiscoverNotice item = DiscoverNewsAdapter.this.getItem(position);
			switch (v.getId()) {
				case R.id.item_dsd_scroller:
					LovelyScroller scroller = (LovelyScroller) v;
					// A tap that ends a swipe, or lands on an opened or still-settling row, opens
					// nothing.
					if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
						break;
					}
					// The detail screen is opened by the source post's id alone, through
					// ID_ONLY_EXTRA.
					getActivity().startActivity(
							new Intent(getActivity(), DiscoverDetailActivity.class)
									.putExtra(DiscoverDetailActivity.ID_ONLY_EXTRA, getItem(position).getSource_id()));
					break;
				case R.id.item_tv_delete:
					// deleteNotice receives the notice object taken at tap time, so both the
					// request and the later removal use that object rather than the position.
					if (item != null) {
						deleteNotice(item);
					}
					break;
			}
		}
	}

    /**
     * Sends the notice id to the inbox-delete endpoint; a failed request or a reply whose message
     * is not OK shows a failure toast and keeps the row.
     */
    private void deleteNotice(final DiscoverNotice notice) {
        HttpClientManager.getClient().request(getActivity(), ApiRequestParams.apiUrl("/discover/inbox/delete"), ApiRequestParams.idOnlyParams(notice.getId()), new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String response) {
                ToastUtils.showToast(getActivity(), "删除失败");
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                JSONObject object = JsonUtils.parseObject(response);
                // Nothing runs once the activity is gone, and a body that is not a JSON object
                // shows no toast at all.
                if (getActivity() == null) {
                    return;
                }
                if (object == null) {
                    return;
                }
                if ("OK".equals(JsonUtils.getString(object, "message"))) {
                    ToastUtils.showToast(getActivity(), "删除成功");
                    // The list is refreshed right after the removal so the deleted row disappears.
                    DiscoverNewsAdapter.this.removeItem(notice);
                    DiscoverNewsAdapter.this.notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(getActivity(), "删除失败");
                }
            }
        });
    }
}
