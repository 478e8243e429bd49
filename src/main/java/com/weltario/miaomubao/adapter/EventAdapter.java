/*
 * Shows a list of Events in one of two layouts: rows whose style is 1 use a map-style card with a
 * cover image, and all others use a list row with a price and a delete label. getView first calls
 * getItemViewType, which picks the layout and also stores the row's cover and creator avatar URLs
 * in the coverUrl and avatarUrl fields; buildMapItem then reads those fields, so the two calls
 * must stay in that order. Both builders work out the same status text from state, type and live
 * state. The list row's delete label calls deleteEvent, which asks the server to delete the event
 * and drops it from the adapter on success.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltario.components.LovelyScroller;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

public class EventAdapter extends AbsAdapter<Events> {

    /**
     * Resolved once from the activity's resources: gray is the normal status color, and red marks
     * failed, disabled or live rows.
     */
    private final int grayTextColor;
    private final int redColor;
    /**
     * Assigned on each map-row bind; the list builder calls ImageLoader.getInstance() directly
     * instead.
     */
    protected ImageLoader imageLoader;

    public EventAdapter(Activity activity, List<Events> items) {
        super(activity, items);

        Resources resources = activity.getResources();
        grayTextColor = resources.getColor(R.color.text_color_gray);
        redColor = resources.getColor(R.color.red_r230);
    }

    @NonNull
    private View buildMapItem(int position, View convertView, ViewGroup parent) {
        MapHolder holder;
        View contentView;
        // A new row is inflated and its views are cached in the holder; a recycled row reuses the
        // holder from its tag. Map rows are only recycled into map rows because getItemViewType
        // keeps the two layouts apart.
        if (convertView == null) {
            holder = new MapHolder();
            contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_events_map, parent, false);
            contentView.setTag(holder);
            holder.titleView = (TextView) contentView.findViewById(R.id.tv_event_title);
            holder.mapImageView = (ImageView) contentView.findViewById(R.id.iv_event_map);
            holder.playIconView = (ImageView) contentView.findViewById(R.id.iv_event_play);
            holder.avatarView = (RoundedImageView) contentView.findViewById(R.id.riv_event_avatar);
            holder.userNameView = (TextView) contentView.findViewById(R.id.tv_event_user);
            holder.splitView = (TextView) contentView.findViewById(R.id.tv_event_split);
            holder.enterpriseView = (TextView) contentView.findViewById(R.id.tv_event_enterprise);
            holder.describeView = (TextView) contentView.findViewById(R.id.tv_event_describe);
            holder.bind(contentView);
        } else {
            contentView = convertView;
            holder = ((MapHolder) contentView.getTag());
        }
        holder.updateForPosition(position);

        Events item = getItem(position);
        if (item != null) {
            XUser create_user = item.getCreate_user();
            if (create_user != null) {
                ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(create_user.getAvatar()), holder.avatarView);
                holder.userNameView.setText(create_user.displayNickName());
                String enterprise = create_user.displayCertified();
                holder.enterpriseView.setText(enterprise);
                // The split marker before the enterprise text is made INVISIBLE rather than GONE,
                // so it still takes its space when there is no certified name.
                holder.splitView.setVisibility(TextUtils.isEmpty(enterprise) ? View.INVISIBLE : View.VISIBLE);
            }

            holder.titleView.setText(item.getSubject());

            // coverUrl and avatarUrl were set by getItemViewType for this same position just
            // before getView chose this builder; calling buildMapItem without that step would show
            // another row's images.
            imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(coverUrl, holder.mapImageView, ImageOptions.getOptions(R.drawable.dynamic_bg_default));
            imageLoader.displayImage(avatarUrl, holder.avatarView, ImageOptions.getOptions(R.drawable.icon_head_default));

            int type = item.getType();
            int state = item.getState();
            // The notice start time is parsed once and used by both the type 100 text and the type
            // 200 not-started text.
            Date startTime = ToastUtils.parseDate(item.getNotice_start_time());
            String describe = "";
            // States 2 and 4 override everything else: the text turns red and reads review failed
            // for 2 or disabled for 4, and the type is not looked at.
            if (state == 2 || state == 4) {
                holder.describeView.setTextColor(redColor);
                describe = state == 2 ? "审核失败" : "禁用";
            } else {
                holder.describeView.setTextColor(grayTextColor);
                // Other states are drawn gray and described by type; an unknown type, or an
                // unknown live state under type 200, leaves the text empty.
                switch (type) {
                    case 100:
                        holder.playIconView.setVisibility(View.GONE);
                        // Type 100 shows the formatted start time while now is before it, and
                        // otherwise the registration-ended text; for example, a start one hour
                        // ahead shows the formatted time, and a start one hour past shows the
                        // ended text.
                        describe = new Date().before(startTime) ? ToastUtils.formatStartTime(startTime) : "报名已结束";
                        break;
                    case 200:
                        holder.playIconView.setVisibility(View.GONE);
                        // Live states 1 and 2 both show the red live text, 0 shows the start time
                        // and 3 shows the ended text.
                        switch (item.getLive_state()) {
                            case 0:
                                describe = ToastUtils.formatStartTime(startTime);
                                break;
                            case 1:
                            case 2:
                                holder.describeView.setTextColor(redColor);
                                describe = "直播中";
                                break;
                            case 3:
                                describe = "已结束";
                                break;
                        }
                        break;
                    case 300:
                        // Only type 300 shows the play icon, and its text is the total seconds
                        // formatted by TextUtil.formatDuration.
                        holder.playIconView.setVisibility(View.VISIBLE);
                        describe = TextUtil.formatDuration(item.getTotal_seconds());
                        break;
                }
            }
            holder.describeView.setText(describe);
        }
        return contentView;
    }

    @NonNull
    private View buildListItem(int position, View convertView, ViewGroup parent) {
        ListHolder holder;
        View view;
        if (convertView == null) {
            holder = new ListHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_events_list, parent, false);
            view.setTag(holder);
            holder.avatarView = (RoundedImageView) view.findViewById(R.id.item_siv_icon);
            holder.titleView = (TextView) view.findViewById(R.id.item_live_title);
            holder.creatorView = (TextView) view.findViewById(R.id.item_tv_crete_user);
            holder.splitView = (TextView) view.findViewById(R.id.item_tv_split);
            holder.enterpriseView = (TextView) view.findViewById(R.id.item_tv_create_enterprise);
            holder.describeView = (TextView) view.findViewById(R.id.item_tv_content_describe);
            holder.priceView = (TextView) view.findViewById(R.id.item_tv_event_price);
            holder.deleteView = (TextView) view.findViewById(R.id.item_tv_delete);
            holder.scroller = (LovelyScroller) view.findViewById(R.id.item_dsd_scroller);
            holder.scroller.setScrollerEnable(false);
            // Created once per inflated row; setPosition on each bind keeps the position it passes
            // to getItem current.
            holder.deleteClickListener = new AbsAdapterOnClick() {
                @Override
                public void onClick(View v) {
                    deleteEvent(getItem(position));
                }
            };
            holder.deleteView.setOnClickListener(holder.deleteClickListener);
            holder.bind(view);
        } else {
            view = convertView;
            holder = (ListHolder) convertView.getTag();
        }
        holder.updateForPosition(position);
        holder.deleteClickListener.setPosition(position);

        Events item = getItem(position);
        if (item != null) {
            XUser create_user = item.getCreate_user();
            if (create_user != null) {
                ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(create_user.getAvatar()), holder.avatarView, AppConstants.meHeadOptions);
                holder.creatorView.setText(create_user.displayNickName());
                String enterprise = create_user.displayCertified();
                holder.enterpriseView.setText(enterprise);
                holder.splitView.setVisibility(TextUtils.isEmpty(enterprise) ? View.INVISIBLE : View.VISIBLE);
            }

            holder.titleView.setText(item.getSubject());

            int type = item.getType();
            int state = item.getState();
            Date startTime = ToastUtils.parseDate(item.getNotice_start_time());
            String describe = "";
            // Same status rules as the map row, except that there is no play icon to show or hide.
            if (state == 2 || state == 4) {
                holder.describeView.setTextColor(redColor);
                describe = state == 2 ? "审核失败" : "禁用";
            } else {
                holder.describeView.setTextColor(grayTextColor);
                switch (type) {
                    case 100:
                        describe = new Date().before(startTime) ? ToastUtils.formatStartTime(startTime) : "报名已结束";
                        break;
                    case 200:
                        switch (item.getLive_state()) {
                            case 0:
                                describe = ToastUtils.formatStartTime(startTime);
                                break;
                            case 1:
                            case 2:
                                holder.describeView.setTextColor(redColor);
                                describe = "直播中";
                                break;
                            case 3:
                                describe = "已结束";
                                break;
                        }
                        break;
                    case 300:
                        describe = TextUtil.formatDuration(item.getTotal_seconds());
                        break;
                }
            }
            holder.describeView.setText(describe);
            // Only rows whose sign is 3 show a price, made of the ￥ sign and the amount formatted
            // by TextUtil.formatCents; all other signs hide the label.
            if (item.getSign() == 3) {
                holder.priceView.setVisibility(View.VISIBLE);
                holder.priceView.setText("￥" + TextUtil.formatCents(item.getAmount()));
            } else {
                holder.priceView.setVisibility(View.GONE);
            }

        }
        return view;
    }

    /**
     * 删除活动
     */
    private void deleteEvent(final Events events) {
        // Null events are ignored, and only events whose live state is 0 may be deleted; any other
        // state shows a toast and sends no request.
        if (events != null) {
            if (events.getLive_state() != 0) {
                ToastUtils.showToast(getActivity(), "只能删除未开始的活动");
                return;
            }
            // The request carries the event through ApiRequestParams.eventVersionParams; the
            // success callback still checks the JSON body, so a reply that is not a success shows
            // the retry toast and keeps the row.
            HttpClientManager.getClient().request(getActivity(), ApiRequestParams.apiUrl("/event/delete"), ApiRequestParams.eventVersionParams(events), new EmptyCallback() {
                        @Override
                        public void onSuccess(int statusCode, String rawJsonResponse) {
                            boolean deleted = JsonUtils.isSuccess(rawJsonResponse);
                            String message = deleted ? "删除活动成功" : "删除失败，请稍候重试";
                            ToastUtils.showToast(getActivity(), message);
                            // The list is refreshed only when the server confirms the delete and
                            // the event was still in the adapter, so a second reply for an event
                            // already removed changes nothing.
                            if (deleted && removeItem(events)) notifyDataSetChanged();
                        }

                        // A failed request shows no message and leaves the list as it is.
                        @Override
                        public void onFailure(int statusCode, String rawJsonResponse) {

                        }
                    }
            );

        }
    }

    /**
     * Per-row values written by getItemViewType and read by buildMapItem; they only hold the last
     * position that was asked about.
     */
    private String coverUrl;
    private String avatarUrl;

    @Override
    public int getViewTypeCount() {
        // Two layouts, so ListView keeps separate recycle pools and never hands a list row to the
        // map builder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the item straight from the backing list; an out-of-range position throws instead
        // of returning null.
        List<Events> items = getItems();
        Events item = items.get(position);
        int showStyle = item.getStyle();
        coverUrl = items.get(position).getCover();
        Events events = getItem(position);
        // getCreate_user() may be null here, as in the builders.
        XUser creator = events.getCreate_user();
        avatarUrl = creator != null ? ToastUtils.toFullUrl(creator.getAvatar()) : null;
        // Style 1 selects the map layout as type 1; every other style, including unknown ones,
        // falls back to the list layout as type 0.
        return showStyle == 1 ? 1 : 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This call must come first, because besides choosing the layout it fills coverUrl and
        // avatarUrl for buildMapItem.
        int viewType = getItemViewType(position);

        return viewType == 1 ? buildMapItem(position, convertView, parent) : buildListItem(position, convertView, parent);
    }

    /**
     * Cached views of a map row; DividerHolder supplies the bind and updateForPosition used by
     * both builders.
     */
    private static class MapHolder extends DividerHolder {
        private TextView titleView;
        private ImageView mapImageView;
        private ImageView playIconView;
        private RoundedImageView avatarView;
        private TextView userNameView;
        private TextView splitView;
        private TextView enterpriseView;
        private TextView describeView;

    }

    /**
     * Cached views of a list row, plus its one delete listener that is reused across binds.
     */
    private static class ListHolder extends DividerHolder {
        private RoundedImageView avatarView;
        private TextView titleView;
        private TextView creatorView;
        private TextView splitView;
        private TextView enterpriseView;
        private TextView describeView;
        private TextView priceView;
        private TextView deleteView;
        private LovelyScroller scroller;
        private AbsAdapterOnClick deleteClickListener;
    }
}
