/*
 * Renders a feed of discover posts (author avatar and name, time, text, an image grid, location,
 * and praise and comment counts) and turns taps into navigation or praise requests. Each inflated
 * row owns one image-click listener and one general click listener, both created with its holder
 * and pointed at the current position on every bind. Taps on the text or the row open the detail
 * screen, the avatar opens the author's home, the comment area opens the detail with comment
 * input, and the praise area sends a create or delete request. A successful request finds the post
 * again by id and updates its praise state and count in place before refreshing the list.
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

import com.weltario.components.grid.DuGrid;
import com.weltario.components.grid.ImageGridAdapter;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.DiscoverDetailActivity;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.ShowImageActivity;
import com.weltario.miaomubao.beans.Discover;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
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

public class DiscoverAdapter extends AbsAdapter<Discover> {

    public DiscoverAdapter(Activity activity, List<Discover> list) {
        super(activity, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without an activity nothing can be inflated or started, so getView returns null.
        if (getActivity() == null) {
            return null;
        }
        DiscoverViewHolder holder;
        // Views are looked up and listeners attached only once per inflated row; later binds reuse
        // the holder stored as the tag.
        if (convertView == null) {
            holder = new DiscoverViewHolder();
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_listview_users_state, parent, false);

            holder.avatar = convertView.findViewById(R.id.item_siv_avatar);
            holder.nickname = convertView.findViewById(R.id.item_tv_name);
            holder.time = convertView.findViewById(R.id.item_tv_time);
            holder.content = convertView.findViewById(R.id.item_tv_content);
            TextUtil.setCopyOnLongClick(getActivity(), holder.content);
            holder.location = convertView.findViewById(R.id.item_tv_location);

            holder.gridImages = convertView.findViewById(R.id.item_cg_images);
            holder.praiseLayout = convertView.findViewById(R.id.ll_praise_lay);
            holder.commentLayout = convertView.findViewById(R.id.ll_comment_lay);
            holder.stateLayout = convertView.findViewById(R.id.item_ll_state);
            holder.praiseImage = convertView.findViewById(R.id.iv_praise_image);
            holder.praiseText = convertView.findViewById(R.id.tv_praise_text);
            holder.commentText = convertView.findViewById(R.id.tv_comment_text);

            // Five views share one listener, which tells them apart by view id in onClick.
            holder.content.setOnClickListener(holder.itemClickListener);
            holder.praiseLayout.setOnClickListener(holder.itemClickListener);
            holder.commentLayout.setOnClickListener(holder.itemClickListener);
            holder.avatar.setOnClickListener(holder.itemClickListener);
            holder.stateLayout.setOnClickListener(holder.itemClickListener);
            // The grid adapter is built on this holder's own URL list, which each bind with images
            // clears and refills.
            holder.imageUrls = new ArrayList<>();
            holder.imageAdapter = new ImageGridAdapter<>(getActivity(), holder.imageUrls);
            holder.gridImages.setOnItemClickListener(holder.imageClickListener);
            holder.gridImages.setAdapter(holder.imageAdapter);
            convertView.setTag(holder);
        } else {
            holder = (DiscoverViewHolder) convertView.getTag();
        }
        // Recycled rows keep their listeners, so both must be given the new position before a tap
        // can resolve the right post.
        holder.imageClickListener.setPosition(position);
        holder.itemClickListener.setPosition(position);
        Discover item = getItem(position);
        holder.time.setText((ToastUtils.formatTime(item.getCreate_time())));
        // An OutOfMemoryError while loading the avatar is only logged, so the rest of the row
        // still binds.
        try {
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(item.getCreate_user().getAvatar()), holder.avatar, AppConstants.meHeadOptions);
        } catch (OutOfMemoryError e) {
            LogUtils.error("oom: " + e.getMessage());
        }
        holder.nickname.setText(item.getCreate_user().displayNickName());
        String wmsg = item.getWmsg();
        // Empty or null text hides the text view so it takes no space.
        if (!TextUtils.isEmpty(wmsg)) {
            holder.content.setText(wmsg);
            holder.content.setVisibility(View.VISIBLE);
        } else {
            holder.content.setVisibility(View.GONE);
        }
        // praise_state 1 shows the green icon; any other value shows the normal one.
        if (item.getPraise_state() == 1) {
            holder.praiseImage.setImageResource(R.drawable.dynamic_praise_green);
        } else {
            holder.praiseImage.setImageResource(R.drawable.dynamic_praise_normal);
        }
        holder.praiseText.setText("赞 " + item.getPraise_count());
        holder.commentText.setText("评论 " + item.getComment_count());

        // The media field holds a JSON array string; text that fails to parse is logged and
        // treated as having no images.
        String media = item.getMedia();
        JSONArray mediaArray = null;
        try {
            LogUtils.debug("---" + media);
            if (!TextUtils.isEmpty(media)) {
                mediaArray = new JSONArray(media);
            }
        } catch (Exception e) {
            LogUtils.error("Media Error: " + e.getMessage());
        }

        // Each array element's url field becomes one grid entry, e.g. three elements give three
        // URLs.
        if (!JsonUtils.isEmpty(mediaArray)) {
            holder.gridImages.setVisibility(View.VISIBLE);
            holder.imageUrls.clear();
            for (int i = 0; i < mediaArray.length(); i++) {
                JSONObject object = JsonUtils.getObject(mediaArray, i);
                holder.imageUrls.add(JsonUtils.getString(object, "url"));
            }

            // More than two images use three columns, so 3 or 4 images lay out in rows of three
            // while 1 or 2 use two columns.
            if (mediaArray.length() > 2) {
                holder.gridImages.setGridColumn(3);
            } else {
                holder.gridImages.setGridColumn(2);
            }
            holder.imageAdapter.notifyDataSetChanged();
        } else {
            // Without images the grid is hidden; the old URLs stay in the list until a later bind
            // with images refills it.
            holder.gridImages.setVisibility(View.GONE);
        }
        // The location line shows only when the post has an address.
        if (TextUtils.isEmpty(item.getAddress())) {
            holder.location.setVisibility(View.GONE);
        } else {
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(item.getAddress());
        }
        return convertView;
    }

    /**
     * Holds one row's views together with its own listeners and grid data, so recycled rows never
     * share click state.
     */
    private class DiscoverViewHolder {
        private TextView nickname, content, location, time, praiseText, commentText;
        private RoundedImageView avatar;
        private DuGrid gridImages;
        private LinearLayout praiseLayout, commentLayout, stateLayout;
        private ImageView praiseImage;
        private List<String> imageUrls;
        private ImageGridAdapter imageAdapter;

        private ImageClickListener imageClickListener = new ImageClickListener();
        private OnClick itemClickListener = new OnClick();
    }

    /**
     * Opens the image viewer at the tapped grid index for the post at the position set on the last
     * bind.
     */
    private class ImageClickListener implements DuGrid.OnItemClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onItemClick(int index, View view) {
            // The URL list is rebuilt from the post's media string at tap time rather than taken
            // from the row's grid data.
            List<String> temp = new ArrayList<>();
            String media = DiscoverAdapter.this.getItem(position).getMedia();
            JSONArray mediaArray = null;
            try {
                if (!TextUtils.isEmpty(media)) {
                    mediaArray = new JSONArray(media);
                }
            } catch (Exception e) {
                LogUtils.error("Media Error: " + e.getMessage());
            }
            for (int i = 0; i < mediaArray.length(); i++) {
                JSONObject object = JsonUtils.getObject(mediaArray, i);
                temp.add(JsonUtils.getString(object, "url"));
            }
            // The URL list travels through the static MyApp.tokenStore field; only the tapped
            // index goes into the intent.
            MyApp.tokenStore = temp;
            DiscoverAdapter.this.getActivity().startActivity(
                    new Intent(DiscoverAdapter.this.getActivity(), ShowImageActivity.class)
                            .putExtra(ShowImageActivity.EXTRA_POSITION, index));
        }
    }

    /**
     * Dispatches the row's clickable views by id, using the position set on the last bind.
     */
    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {
            Discover item = DiscoverAdapter.this.getItem(position);
            switch (v.getId()) {
                case R.id.item_tv_content:
                case R.id.item_ll_state:
                    // The row position serves as the request code, so the result of this launch
                    // comes back tagged with it.
                    DiscoverAdapter.this.getActivity().startActivityForResult(
                            new Intent(DiscoverAdapter.this.getActivity(), DiscoverDetailActivity.class)
                                    .putExtra(DiscoverDetailActivity.DISCOVER_INFO_EXTRA, item),
                            position);
                    break;
                case R.id.item_siv_avatar:
                    DiscoverAdapter.this.getActivity().startActivity(
                            new Intent(DiscoverAdapter.this.getActivity(), OtherUserHomeActivity.class)
                                    .putExtra("USER_INFO", item.getCreate_user())
                    );
                    break;
                case R.id.ll_praise_lay:
                    // praise_state 0 sends a praise and any other state sends a cancel, so the
                    // praise area toggles.
                    if (item.getPraise_state() == 0) {
                        praise(item.getId(), position);
                    } else {
                        cancelPraise(item.getId(), position);
                    }
                    break;
                case R.id.ll_comment_lay:
                    // Opens the same detail screen as a text tap, with DIRECT_COMMENT_EXTRA set to
                    // true.
                    DiscoverAdapter.this.getActivity().startActivityForResult(
                            new Intent(DiscoverAdapter.this.getActivity(), DiscoverDetailActivity.class)
                                    .putExtra(DiscoverDetailActivity.DISCOVER_INFO_EXTRA, item)
                                    .putExtra(DiscoverDetailActivity.DIRECT_COMMENT_EXTRA, true)
                            , position);
                    break;
            }
        }
    }

    /**
     * Linear scan over the current items that returns the first post with the given id, or null
     * when none matches.
     */
    private Discover findItemById(int id) {
        for (int i = 0; i < getCount(); i++) {
            Discover item = getItem(i);
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Posts the id to the praise-create endpoint; on an OK reply the callback marks the local post
     * as praised and raises its count.
     */
    private void praise(final int id, final int position) {
        HttpClientManager.getClient().request(
                getActivity(),
                ApiRequestParams.apiUrl("/discover/praise/create"),
                ApiRequestParams.idIfNonNegativeParams(id),
                new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // The response is parsed before the activity check, but nothing is touched
                        // once the activity is gone or the body is not a JSON object.
                        JSONObject object = JsonUtils.parseObject(response);
                        if (getActivity() == null) {
                            return;
                        }
                        if (object == null) {
                            return;
                        }
                        if ("OK".equals(JsonUtils.getString(object, "message"))) {
                            // The item is looked up by id when the response arrives, so a list
                            // changed in between still updates the item that was praised.
                            Discover item = findItemById(id);
                            ToastUtils.showToast(getActivity(), "点赞成功");
                            // Only a post still marked unpraised is changed, e.g. state 0 with 5
                            // praises becomes state 1 with 6; a second OK for the same post leaves
                            // it alone.
                            if (item != null && item.getPraise_state() == 0) {
                                item.setPraise_state(1);
                                item.setPraise_count(item.getPraise_count() + 1);
                                notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), "点赞失败，请稍后再试");
                        }
                    }

                    // A failed request shows nothing and leaves the post unchanged.
                    @Override
                    public void onFailure(int statusCode, String response) {
                    }
                });
    }

    /**
     * Mirror of praise against the delete endpoint, lowering the count instead of raising it.
     */
    private void cancelPraise(final int id, final int position) {
        HttpClientManager.getClient().request(
                getActivity(),
                ApiRequestParams.apiUrl("/discover/praise/delete"),
                ApiRequestParams.idIfNonNegativeParams(id),
                new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        JSONObject object = JsonUtils.parseObject(response);
                        if (getActivity() == null) {
                            return;
                        }
                        if (object == null) {
                            return;
                        }
                        if ("OK".equals(JsonUtils.getString(object, "message"))) {
                            Discover item = findItemById(id);
                            ToastUtils.showToast(getActivity(), "成功取消点赞");
                            // Only a post still marked praised is changed, e.g. state 1 with 6
                            // praises becomes state 0 with 5.
                            if (item != null && item.getPraise_state() == 1) {
                                item.setPraise_state(0);
                                item.setPraise_count(item.getPraise_count() - 1);
                                notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), "取消点赞失败，请稍后再试");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response) {
                    }
                });
    }
}
