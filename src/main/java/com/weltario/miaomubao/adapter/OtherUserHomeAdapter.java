/*
 * Renders a mixed list where each item is either a Supply, shown as a product card, or otherwise
 * treated as a Discover post with avatar, text, image grid, praise and comment counts. getView
 * inflates one layout that holds both cards and shows only the one matching the item's type. Each
 * recycled holder owns its own click listeners, and getView resets their row position on every
 * bind of a post row. Praise taps go from OnDiscoverClick to addPraise or cancelPraise, which send
 * a PUT and, when the reply's message is "OK", flip the cached Discover's praise state and count
 * and redraw the list.
 */
package com.weltario.miaomubao.adapter;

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
import com.weltario.miaomubao.activity.CreateIssueActivity;
import com.weltario.miaomubao.activity.DiscoverDetailActivity;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.ShowImageActivity;
import com.weltario.miaomubao.beans.Discover;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.MorePopTools;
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
 * Items are typed Object because the list holds both Supply and Discover instances; every item
 * that is not a Supply is cast to Discover, so any third type would throw ClassCastException when
 * bound or clicked.
 */
public class OtherUserHomeAdapter extends AbsAdapter<Object> implements MorePopTools.OnPopClick {
    /**
     * Popup helper for the row menu; onPopClick reads the target row from its getPosition().
     */
    private MorePopTools morePopTools;

    /**
     * Removes the user's praise from post itemId. The Discover is fetched by position before the
     * request and captured by the callback, so the reply updates that same object even if the list
     * changes while the request is in flight.
     */
    private void cancelPraise(int itemId, int position) {
        final Discover discover = (Discover) getItem(position);
        HttpClientManager.getClient().put(getActivity(), ApiRequestParams.apiUrl("/discover/praise/delete"), ApiRequestParams.idIfNonNegativeParams(itemId),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int code, String rawData) {
                        JSONObject object = JsonUtils.parseJSONObject(rawData);
                        // The reply can arrive after the screen is gone; with no activity there is
                        // nothing to toast or redraw, so the reply is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        if (object == null) {
                            return;
                        }

                        // Success is judged by the body's message field, not the HTTP code. The
                        // state check below keeps a repeated reply from counting twice: state 1
                        // with count 5 becomes state 0 with count 4, and a second "OK" then
                        // changes nothing.
                        if ("OK".equals(JsonUtils.getString(object, "message"))) {
                            ToastUtils.showToast(getActivity(), "成功取消点赞");
                            if (discover.getPraise_state() == 1) {
                                discover.setPraise_state(0);
                                discover.setPraise_count(discover.getPraise_count() - 1);
                                notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), "取消点赞失败，请稍后再试");
                        }
                    }

                    // Transport failures are ignored, so the row keeps showing its previous praise
                    // state.
                    @Override
                    public void onFailure(int code, String rawData) {

                    }
                });
    }

    /**
     * Same flow as cancelPraise against the create endpoint.
     */
    private void addPraise(int itemId, int position) {
        final Discover discover = (Discover) getItem(position);
        HttpClientManager.getClient().put(getActivity(), ApiRequestParams.apiUrl("/discover/praise/create"), ApiRequestParams.idIfNonNegativeParams(itemId),
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int code, String rawData) {
                        JSONObject object = JsonUtils.parseJSONObject(rawData);
                        if (getActivity() == null) {
                            return;
                        }
                        if (object == null) {
                            return;
                        }

                        if ("OK".equals(JsonUtils.getString(object, "message"))) {
                            ToastUtils.showToast(getActivity(), "点赞成功");
                            // Only a not-yet-praised post is changed: state 0 with count 4 becomes
                            // state 1 with count 5, and a duplicate reply leaves it alone.
                            if (discover.getPraise_state() == 0) {
                                discover.setPraise_state(1);
                                discover.setPraise_count(discover.getPraise_count() + 1);
                                notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showToast(getActivity(), "点赞失败，请稍后再试");
                        }
                    }

                    @Override
                    public void onFailure(int code, String rawData) {

                    }
                });
    }


    /**
     * Binds one row by toggling between the supply card and the post card inside a single inflated
     * layout, then filling the visible card from the item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscoverViewHolder holder;
        // Views are looked up once per inflated row and kept in the holder stored as the view's
        // tag; recycled rows reuse both the views and the listener instances attached here.
        if (convertView == null) {
            holder = new DiscoverViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_other_user_home, parent, false);

            holder.supplyLayout = convertView.findViewById(R.id.lay_supply);
            holder.stateLayout = convertView.findViewById(R.id.lay_state);

            // These lookups start from supplyLayout so they bind to the supply card's own
            // children; ids such as item_tv_name are also looked up from the whole row for the
            // post card.
            holder.supplyState = (TextView) holder.supplyLayout.findViewById(R.id.item_tv_state);
            holder.supplyImage = (RoundedImageView) holder.supplyLayout.findViewById(R.id.item_riv_image);
            holder.supplyName = (TextView) holder.supplyLayout.findViewById(R.id.item_tv_name);
            holder.supplyDate = (TextView) holder.supplyLayout.findViewById(R.id.item_tv_date);
            holder.supplyDes = (TextView) holder.supplyLayout.findViewById(R.id.item_tv_des);
            holder.supplyPrice = (TextView) holder.supplyLayout.findViewById(R.id.item_tv_price);
            holder.supplyUnit = (TextView) holder.supplyLayout.findViewById(R.id.item_tv_unit);
            holder.supplyAddress = (TextView) holder.supplyLayout.findViewById(R.id.item_tv_address);

            holder.avatar = (RoundedImageView) convertView.findViewById(R.id.item_siv_avatar);
            holder.userName = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.time = (TextView) convertView.findViewById(R.id.item_tv_time);
            holder.content = (TextView) convertView.findViewById(R.id.item_tv_content);
            // Lets the user long-press the post text to copy it.
            TextUtil.setCopyOnLongClick(getActivity(), holder.content);
            holder.location = (TextView) convertView.findViewById(R.id.item_tv_location);
            holder.imageGrid = (DuGrid) convertView.findViewById(R.id.item_cg_images);

            holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.ll_praise_lay);
            holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment_lay);
            holder.praiseImage = (ImageView) convertView.findViewById(R.id.iv_praise_image);
            holder.praiseText = (TextView) convertView.findViewById(R.id.tv_praise_text);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment_text);

            // All four post targets share one OnDiscoverClick, which tells them apart by view id
            // in onClick.
            holder.content.setOnClickListener(holder.discoverClickListener);
            holder.praiseLayout.setOnClickListener(holder.discoverClickListener);
            holder.commentLayout.setOnClickListener(holder.discoverClickListener);
            holder.avatar.setOnClickListener(holder.discoverClickListener);

            // The grid adapter wraps this holder-owned list; binding clears and refills it in
            // place and then notifies the adapter, so the list reference itself must stay the
            // same.
            holder.imageUrls = new ArrayList<>();
            holder.imageAdapter = new ImageGridAdapter<>(getActivity(), holder.imageUrls);
            holder.imageGrid.setOnItemClickListener(holder.imageClickListener);
            holder.imageGrid.setAdapter(holder.imageAdapter);

            holder.computeChildWidthPlaceholder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (DiscoverViewHolder) convertView.getTag();
        }

        Object data = getItem(position);
        if (data instanceof Supply) {
            // Supply rows show the divider and supply card and hide the post card; the other
            // branch does the reverse, so a recycled row never shows both cards.
            holder.dividerView.setVisibility(View.VISIBLE);
            holder.supplyLayout.setVisibility(View.VISIBLE);
            holder.stateLayout.setVisibility(View.GONE);

            Supply supply = (Supply) getItem(position);
            if (supply == null) {
                return convertView;
            }
            List<Media_> mediaList = supply.getMediaList();
            // Only the first media entry is loaded as the card image; with an empty media list no
            // image request is made.
            if (mediaList.size() > 0) {
                ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(mediaList.get(0).getUrl()), holder.supplyImage);
            }

            LogUtils.debug("------------fff   " + supply.getPlant_name());
            holder.supplyName.setText(supply.getPlant_name());
            //规格描述
            StringBuilder sb = new StringBuilder();
            double crown_range = supply.getCrown_range();//冠幅
            double chest_diameter = supply.getChest_diameter();//胸径
            double height = supply.getHeight();//高度
            double ground_diameter = supply.getGround_diameter();//地径
            double price = supply.getPrice();
            // Each size appears only when positive and is divided by 10 before formatting. For
            // example, chest diameter 125 and height 3000 with the others at 0 give "胸径" with the
            // formatted 12.5, then "高度" with the formatted 300.
            if (chest_diameter > 0) {
                sb.append("胸径").append(AppConstants.integerFormat.format(chest_diameter / 10)).append(" ");
            }
            if (height > 0) {
                sb.append("高度").append(AppConstants.integerFormat.format(height / 10)).append(" ");
            }
            if (crown_range > 0) {
                sb.append("冠幅").append(AppConstants.integerFormat.format(crown_range / 10)).append(" ");
            }
            if (ground_diameter > 0) {
                sb.append("地径").append(AppConstants.integerFormat.format(ground_diameter / 10));
            }
            holder.supplyDes.setText(sb.toString());

            // The stored price is divided by 100 before formatting, so 12050 is shown as the
            // formatted 120.5, with the unit label "元/" plus the supply's unit beside it.
            holder.supplyPrice.setText(AppConstants.priceFormat.format(price / 100));
            holder.supplyUnit.setText("元/" + supply.getUnit());

            holder.supplyAddress.setText(_Province.getAbsCity2(supply.getProvince(), supply.getCity()));
            int plant_state = supply.getPlant_state();
            String stateText = "";
            // plant_state is a 1-based index into AppConstants.plantTypes: 2 shows plantTypes[1],
            // while 0, negative or too-large values leave the label blank.
            if (plant_state > 0 && plant_state <= AppConstants.plantTypes.length) {
                stateText = AppConstants.plantTypes[plant_state - 1];
            }
            holder.supplyState.setText(stateText);
            holder.supplyDate.setText(ToastUtils.formatTime(supply.getLast_time()));
        } else {
            holder.dividerView.setVisibility(View.GONE);
            holder.supplyLayout.setVisibility(View.GONE);
            holder.stateLayout.setVisibility(View.VISIBLE);

            // The listeners belong to the recycled holder, not the item, so their positions must
            // be updated on every bind or taps would act on the row's previous item.
            holder.imageClickListener.setPosition(position);
            holder.discoverClickListener.setPosition(position);
            final Discover discover = (Discover) getItem(position);
            holder.time.setText(ToastUtils.formatTime(discover.getCreate_time()));
            // 头像
            try {
                // An OutOfMemoryError from the avatar load is caught and logged so one image
                // cannot stop the list from rendering.
                String url = ToastUtils.getImageUrl(discover.getCreate_user().getAvatar());
                ImageLoader.getInstance().displayImage(url, holder.avatar, AppConstants.meHeadOptions);
            } catch (OutOfMemoryError error) {
                LogUtils.error("oom: " + error.getMessage());
            }
            //用户名
            holder.userName.setText(discover.getCreate_user().displayNickName());
            String wmsg = discover.getWmsg();
            // An empty or null message hides the text view instead of leaving an empty gap.
            if (!TextUtils.isEmpty(wmsg)) {
                holder.content.setText(wmsg);
                holder.content.setVisibility(View.VISIBLE);
            } else {
                holder.content.setVisibility(View.GONE);
            }

            //点赞状态
            if (discover.getPraise_state() == 1) {
                holder.praiseImage.setImageResource(R.drawable.dynamic_praise_green);
            } else {
                holder.praiseImage.setImageResource(R.drawable.dynamic_praise_normal);
            }
            //点赞数
            holder.praiseText.setText("赞 " + discover.getPraise_count());
            //评论数
            holder.commentText.setText("评论 " + discover.getComment_count());

            //图片
            String media = discover.getMedia();
            // A missing media string leaves array null, and an unparsable one is only logged and
            // also leaves it null.
            JSONArray array = null;
            try {
                LogUtils.debug("---" + media);
                if (!TextUtils.isEmpty(media)) {
                    array = new JSONArray(media);
                }
            } catch (Exception e) {
                LogUtils.error("Media Error: " + e.getMessage());
            }
            if (!JsonUtils.isArrayEmpty(array)) {
                holder.imageGrid.setVisibility(View.VISIBLE);
                // The shared url list is cleared before refilling so urls from the row's previous
                // post do not remain; each element's url field is added in array order.
                holder.imageUrls.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = JsonUtils.getJSONObjectAt(array, i);
                    holder.imageUrls.add(JsonUtils.getString(object, "url"));
                }
                holder.imageAdapter.notifyDataSetChanged();
            } else {
                holder.imageGrid.setVisibility(View.GONE);
            }

            //地址

            String address = discover.getAddress();
            // Posts with no address hide the location line entirely.
            if (TextUtils.isEmpty(address)) {
                holder.location.setVisibility(View.GONE);
            } else {
                holder.location.setVisibility(View.VISIBLE);
                holder.location.setText(address);
            }
        }
        return convertView;
    }

    /**
     * Only the report entry is handled. It opens CreateIssueActivity for the post at the popup's
     * position, passing the post id as a string and source type 5.
     */
    @Override
    public void onPopClick(View view) {
        switch (view.getId()) {
            case R.id.ll_more_pop_report:
                Discover discover = (Discover) getItem(morePopTools.getPosition());
                if (discover != null) {
                    getActivity().startActivity(new Intent(getActivity(), CreateIssueActivity.class)
                            .putExtra("SOURCE_ID_WITH_TYPE", "" + discover.getId())
                            .putExtra("SOURCE_TYPE", 5));
                }
                break;
        }
    }

    /**
     * Handles taps in a post's image grid. It re-parses the post's media JSON into a url list,
     * hands the list over through the static MyApp.tokenStore field, and opens ShowImageActivity
     * at the tapped index.
     */
    private class ImageClickListener implements DuGrid.OnItemClickListener {
        /**
         * Row position set by getView on each bind; distinct from position1, which is the tapped
         * image's index within the grid.
         */
        private int position;

        @Override
        public void onItemClick(int position1, View view) {
            Discover discover = (Discover) getItem(position);
            //图片
            List list = new ArrayList();
            String media = discover.getMedia();
            JSONArray array = null;
            try {
                if (!TextUtils.isEmpty(media)) {
                    array = new JSONArray(media);
                }
            } catch (Exception e) {
                LogUtils.error("Media Error: " + e.getMessage());
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = JsonUtils.getJSONObjectAt(array, i);
                list.add(JsonUtils.getString(object, "url"));
            }

            MyApp.tokenStore = list;
            // position1 is the index within the url list just built, so the viewer opens on the
            // tapped image.
            getActivity().startActivity(new Intent(getActivity(), ShowImageActivity.class).putExtra(ShowImageActivity.EXTRA_POSITION, position1));
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Dispatches taps on the post card by view id, using the Discover at the position set during
     * the last bind.
     */
    private class OnDiscoverClick implements View.OnClickListener {
        private int position = 0;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Discover discover = (Discover) getItem(position);
            switch (v.getId()) {
                case R.id.item_siv_avatar:
                    // Tapping the avatar opens the author's home page with the creator object as
                    // USER_INFO.
                    getActivity().startActivity(new Intent(getActivity(), OtherUserHomeActivity.class).putExtra("USER_INFO", discover.getCreate_user()));
                    break;
                case R.id.item_tv_content:
                case R.id.ll_comment_lay:
                    // Text and comment taps both open the detail screen; DIRECT_COMMENT_EXTRA is
                    // true only for the comment area.
                    getActivity().startActivity(new Intent(getActivity(), DiscoverDetailActivity.class)
                            .putExtra(DiscoverDetailActivity.DISCOVER_INFO_EXTRA, discover)
                            .putExtra(DiscoverDetailActivity.DIRECT_COMMENT_EXTRA, v.getId() == R.id.ll_comment_lay));
                    break;
                case R.id.ll_praise_lay:
                    // The cached praise state picks the request: 0 sends create, any other value
                    // sends delete.
                    if (discover.getPraise_state() == 0) {
                        addPraise(discover.getId(), position);
                    } else {
                        cancelPraise(discover.getId(), position);
                    }
                    break;
            }
        }

    }

    /**
     * One per inflated row, kept as its tag. It holds both cards' views plus the row's own
     * listener instances; dividerView comes from DividerHolder.
     */
    private class DiscoverViewHolder extends AbsAdapter.DividerHolder {
        private View supplyLayout;
        private View stateLayout;
        private RoundedImageView supplyImage;
        private TextView supplyName;
        private TextView supplyPrice;
        private TextView supplyUnit;
        private TextView supplyState;
        private TextView supplyDate;
        private TextView supplyDes;
        private TextView supplyAddress;

        private RoundedImageView avatar;
        private TextView userName;
        private TextView time;
        private TextView content;
        private TextView location;
        private DuGrid imageGrid;
        private List<String> imageUrls;
        private ImageGridAdapter imageAdapter;
        private ImageView praiseImage;
        private TextView praiseText;
        private TextView commentText;
        private LinearLayout praiseLayout;
        private LinearLayout commentLayout;

        private ImageClickListener imageClickListener = new ImageClickListener();
        private OnDiscoverClick discoverClickListener = new OnDiscoverClick();
    }
}
