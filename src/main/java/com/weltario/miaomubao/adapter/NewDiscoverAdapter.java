/*
 * Binds each Discover post to a recycled list row showing the avatar, name, time, text, image
 * grid, location and praise and comment counts. getView inflates a row once and caches its views
 * and two listeners in a holder kept in the view's tag. On every bind it resets the listeners'
 * position and refills the views from the item at that position. OnClick routes taps on the row:
 * the praise area calls addPraise or cancelPraise, which post to the server and, on an "OK" reply,
 * flip the item's praise state and count and refresh the list. Image taps rebuild the URL list
 * from the item's media JSON, store it in MyApp.tokenStore and open the image viewer at the tapped
 * index.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.green.hand.library.widget.EmojiTextview;
import com.weltario.components.grid.DuGrid;
import com.weltario.components.grid.ImageGridAdapter;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.DiscoverDetailActivity;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.ShowImageActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.Discover;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态 list adapter
 */
public class NewDiscoverAdapter extends AbsAdapter<Discover> {


    public NewDiscoverAdapter(Activity activity, List<Discover> items) {
        super(activity, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Listeners, toasts and intents below all rely on getActivity(), so nothing is bound once
        // it returns null.
        if (getActivity() == null) {
            return null;
        }

        NewDiscoverViewHolder holder;
        // Views, listeners and the grid adapter are created only when a row is freshly inflated,
        // and a recycled row gets them back through the tag. Anything set inside this branch must
        // therefore not depend on the position.
        if (convertView == null) {
            holder = new NewDiscoverViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_users_state2, parent, false);

            // 初始化UI控件
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_siv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_tv_time);
            holder.contentView = (EmojiTextview) convertView.findViewById(R.id.item_tv_content);
            // The long-press copy behaviour is attached once per content view and stays with it
            // through recycling.
            TextUtil.setCopyOnLongClick(getActivity(), holder.contentView);
            holder.locationView = (TextView) convertView.findViewById(R.id.item_tv_location);
            holder.imageGrid = (DuGrid) convertView.findViewById(R.id.item_cg_images);
            holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.ll_praise_lay);
            holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment_lay);
            holder.stateLayout = (LinearLayout) convertView.findViewById(R.id.item_ll_state);
            holder.praiseImage = (ImageView) convertView.findViewById(R.id.iv_praise_image);
            holder.praiseTextView = (TextView) convertView.findViewById(R.id.tv_praise_text);
            holder.commentTextView = (TextView) convertView.findViewById(R.id.tv_comment_text);
            holder.dividerView = convertView.findViewById(R.id.v_first_item_divider);

            // 注册点击监听
            holder.contentView.setOnClickListener(holder.itemClickListener);
            holder.praiseLayout.setOnClickListener(holder.itemClickListener);
            holder.commentLayout.setOnClickListener(holder.itemClickListener);
            holder.avatarView.setOnClickListener(holder.itemClickListener);
            holder.stateLayout.setOnClickListener(holder.itemClickListener);

            // 初始化网格图像
            holder.imageUrls = new ArrayList<>();
            holder.imageGridAdapter = new ImageGridAdapter<>(getActivity(), holder.imageUrls);
            holder.imageGrid.setOnItemClickListener(holder.imageClickListener);
            holder.imageGrid.setAdapter(holder.imageGridAdapter);
            convertView.setTag(holder);
        } else {
            holder = (NewDiscoverViewHolder) convertView.getTag();
        }
        // The divider is hidden only above the first row.
        holder.dividerView.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
        // A holder's listener objects serve whichever item the row shows at the moment. Their
        // position must be reset on every bind, before any click reads it.
        holder.imageClickListener.setPosition(position);
        holder.itemClickListener.setPosition(position);

        Discover discover = getItem(position);
        holder.timeView.setText(ToastUtils.formatTime(discover.getCreate_time()));
        // An OutOfMemoryError while loading the avatar is caught and logged, so the rest of the
        // row still binds.
        try {
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(discover.getCreate_user().getAvatar()), holder.avatarView,
                    AppConstants.meHeadOptions);
        } catch (OutOfMemoryError error) {
            LogUtils.error("oom: " + error.getMessage());
        }
        holder.nameView.setText(discover.getCreate_user().displayNickName());
        String wmsg = discover.getWmsg();
        if (!TextUtils.isEmpty(wmsg)) {
            holder.contentView.setText(wmsg);
            holder.contentView.setVisibility(View.VISIBLE);
        } else {
            holder.contentView.setVisibility(View.GONE);
        }
        // Only praise state 1 shows the green icon, and every other value shows the normal one.
        if (discover.getPraise_state() == 1) {
            holder.praiseImage.setImageResource(R.drawable.dynamic_praise_green);
        } else {
            holder.praiseImage.setImageResource(R.drawable.dynamic_praise_normal);
        }
        // A praise count of 5 gives the label "赞 5", and the comment label is built the same way.
        holder.praiseTextView.setText("赞 " + discover.getPraise_count());
        holder.commentTextView.setText("评论 " + discover.getComment_count());

        // images stays null when media is empty or fails to parse as a JSON array. A parse error
        // is only logged, and the row is then shown without images.
        JSONArray images = null;
        String media = discover.getMedia();
        try {
            LogUtils.debug("---" + media);
            if (!TextUtils.isEmpty(media)) {
                images = new JSONArray(media);
            }
        } catch (Exception e) {
            LogUtils.error("Media Error: " + e.getMessage());
        }

        // Each array element is read as an object with a "url" key. For example, three elements
        // give three URLs and a 3-column grid, while one or two elements give 2 columns.
        if (!JsonUtils.isEmpty(images)) {
            holder.imageGrid.setVisibility(View.VISIBLE);
            // The list must be cleared because the holder may still hold URLs from the item this
            // row showed before.
            holder.imageUrls.clear();
            for (int i = 0; i < images.length(); i++) {
                JSONObject object = JsonUtils.getJSONObject(images, i);
                String url = JsonUtils.getString(object, "url");
                holder.imageUrls.add(url);
            }
            if (images.length() > 2) {
                holder.imageGrid.setGridColumn(3);
            } else {
                holder.imageGrid.setGridColumn(2);
            }
            holder.imageGridAdapter.notifyDataSetChanged();
        } else {
            holder.imageGrid.setVisibility(View.GONE);
        }
        // The location line is shown only when the address is non-empty.
        if (TextUtils.isEmpty(discover.getAddress())) {
            holder.locationView.setVisibility(View.GONE);
        } else {
            holder.locationView.setVisibility(View.VISIBLE);
            holder.locationView.setText(discover.getAddress());
        }
        return convertView;
    }


    /**
     * Caches one row's views, its image URL list and grid adapter, and its own pair of listeners,
     * all stored in the row view's tag.
     */
    private class NewDiscoverViewHolder {
        private RoundedImageView avatarView;
        private TextView nameView;
        private TextView timeView;
        private EmojiTextview contentView;
        private DuGrid imageGrid;
        private List<String> imageUrls;
        private ImageGridAdapter imageGridAdapter;
        private LinearLayout praiseLayout;
        private LinearLayout commentLayout;
        private LinearLayout stateLayout;
        private TextView locationView;

        private ImageView praiseImage;
        private TextView praiseTextView;
        private TextView commentTextView;
        private View dividerView;

        private ImageClickListener imageClickListener = new ImageClickListener();
        private OnClick itemClickListener = new OnClick();
    }

    /**
     * position comes from AbsAdapterOnClick and is set in getView. The item is looked up when the
     * click happens, so the tap acts on the item currently bound to the row.
     */
    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View v) {
            final Discover discover = getItem(position);
            switch (v.getId()) {
                case R.id.ll_praise_lay://点赞
                    // Praise state 0 sends a create request, and any other state sends a delete
                    // request.
                    if (discover.getPraise_state() == 0) {
                        addPraise(discover.getId(), position);
                    } else {
                        cancelPraise(discover.getId(), position);
                    }
                    break;
                case R.id.item_tv_content:
                case R.id.item_ll_state:
                    // The row position is passed as the request code, so the result of the detail
                    // screen comes back tagged with that position.
                    getActivity().startActivityForResult(new Intent(getActivity(), DiscoverDetailActivity.class)
                            .putExtra(DiscoverDetailActivity.DISCOVER_INFO_EXTRA, discover), position);
                    break;
                case R.id.item_siv_avatar://头像
                    getActivity().startActivity(new Intent(getActivity(), OtherUserHomeActivity.class)
                            .putExtra("USER_INFO", discover.getCreate_user()));
                    break;
                case R.id.ll_comment_lay://评论
                    // This opens the same detail screen as a content tap, with the direct-comment
                    // flag also set to true.
                    getActivity().startActivityForResult(new Intent(getActivity(),
                            DiscoverDetailActivity.class)
                            .putExtra(DiscoverDetailActivity.DISCOVER_INFO_EXTRA,
                                    discover).putExtra(DiscoverDetailActivity.DIRECT_COMMENT_EXTRA, true), position);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 取消点赞
     */
    private void cancelPraise(int id, final int position) {
        // The item is taken now, so a list changed before the reply still updates this item.
        final Discover discover = getItem(position);
        // The post id is sent to the praise-delete endpoint, and the reply is handled on the
        // callback below.
        HttpClientManager.getClient().request(getActivity(), ApiRequestParams.apiUrl
                ("/discover/praise/delete"), ApiRequestParams.idIfNonNegativeParams(id),
                new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String result) {
                        // A reply that does not parse gives a null object and is ignored without a
                        // toast.
                        JSONObject object = JsonUtils.parseObject(result);
                        if (getActivity() == null) {
                            return;
                        }
                        if (object == null) {
                            return;
                        }
                        String message = JsonUtils.getString(object, "message");
                        if ("OK".equals(message)) {
                            ToastUtils.showToast(getActivity(), "成功取消点赞");
                            // The state check keeps a repeated reply from counting twice. For
                            // example, state 1 with count 4 becomes state 0 with count 3, and a
                            // later "OK" on state 0 changes nothing.
                            if (discover.getPraise_state() == 1) {
                                discover.setPraise_state(0);
                                discover.setPraise_count(discover.getPraise_count() - 1);
                                // notifyDataSetChanged rebinds the visible rows, so the icon and
                                // label pick up the new state and count.
                                NewDiscoverAdapter.this.notifyDataSetChanged();
                            }
                        } else {
                            // Any message other than "OK" shows a failure toast and leaves the
                            // item unchanged.
                            ToastUtils.showToast(getActivity(), "取消点赞失败，请稍后再试");
                        }
                    }

                    // On a failed request the item, the row and the toasts are all left untouched.
                    @Override
                    public void onFailure(int statusCode, String result) {

                    }
                });
    }

    /**
     * 添加点赞
     */
    private void addPraise(int id, final int position) {
        // The item is taken now, so a list changed before the reply still updates this item.
        final Discover discover = getItem(position);
        // The post id is sent to the praise-create endpoint, the mirror of cancelPraise.
        HttpClientManager.getClient().request(getActivity(), ApiRequestParams.apiUrl
                ("/discover/praise/create"), ApiRequestParams.idIfNonNegativeParams(id),
                new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String result) {
                        JSONObject object = JsonUtils.parseObject(result);
                        if (getActivity() == null) {
                            return;
                        }
                        if (object == null) {
                            return;
                        }
                        String message = JsonUtils.getString(object, "message");
                        if ("OK".equals(message)) {
                            ToastUtils.showToast(getActivity(), "点赞成功");
                            // For example, state 0 with count 4 becomes state 1 with count 5. If
                            // the item is already praised, nothing changes.
                            if (discover.getPraise_state() == 0) {
                                discover.setPraise_state(1);
                                discover.setPraise_count(discover.getPraise_count() + 1);
                                NewDiscoverAdapter.this.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), "点赞失败，请稍后再试");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String result) {

                    }
                });
    }

    /**
     * 查看网格大图的点击监听
     */
    private class ImageClickListener implements DuGrid.OnItemClickListener {
        /**
         * This is the position of the Discover item in the list, set by getView. The index passed
         * to onItemClick is the image's place inside the grid.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onItemClick(int position, View view) {
            // The URL list is rebuilt from the item's media string instead of reading the holder's
            // list.
            List<String> images = new ArrayList<>();
            Discover info = getItem(this.position);
            JSONArray arr = null;
            String media = info.getMedia();
            try {
                if (!TextUtils.isEmpty(media)) {
                    arr = new JSONArray(media);
                }
            } catch (Exception e) {
                LogUtils.error("Media Error: " + e.getMessage());
            }
            // URLs are added in array order, so the tapped grid index points at the same image in
            // the list.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject object = JsonUtils.getJSONObject(arr, i);
                String url = JsonUtils.getString(object, "url");
                images.add(url);
            }
            // The viewer receives the URL list through the shared MyApp.tokenStore field, and only
            // the tapped index travels as an intent extra. The field must therefore be set before
            // the activity starts.
            MyApp.tokenStore = images;
            getActivity().startActivity(
                    new Intent(getActivity(), ShowImageActivity.class)
                            .putExtra(ShowImageActivity.EXTRA_POSITION, position));
        }
    }
}
