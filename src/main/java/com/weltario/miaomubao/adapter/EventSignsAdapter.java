/*
 * Binds a list of event sign-up records to two row layouts: a compact list row and a map-style row
 * with a cover image, chosen per position from the event's style. getView first calls
 * getItemViewType, which picks the layout and also stores the event's cover and creator avatar
 * URLs in adapter fields. getMapItemView then reads those fields, so it has to run right after
 * getItemViewType for the same position. Both row builders follow the same flow: inflate and cache
 * a holder on first use, rebind it on recycle, then return early when the record or its event is
 * missing. List rows also carry a delete button that posts a delete request and, on success, drops
 * the item from the data.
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
import com.weltario.miaomubao.beans.EventSigns;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

public class EventSignsAdapter extends AbsAdapter<EventSigns> {

    /**
     * Status text colours, read once from resources: gray for ordinary status text, and green
     * (next field) for review-failed, disabled and live rows.
     */
    private final int grayColor;
    private final int greenColor;
    protected ImageLoader imageLoader;
    /**
     * Written by getItemViewType for the position it last handled and read by getMapItemView.
     * avatarUrl is null when the event has no creator. Both keep their previous values when
     * getItemViewType returns early for a missing record or event.
     */
    private String coverUrl, avatarUrl;

    public EventSignsAdapter(Activity context, List<EventSigns> data) {
        super(context, data);
        Resources resources = context.getResources();
        grayColor = resources.getColor(R.color.text_color_gray);
        greenColor = resources.getColor(R.color.green_64d0ab);
    }

    /**
     * Views of the compact row, kept in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private static class EventListHolder extends DividerHolder {
        private RoundedImageView iconView;
        private TextView liveTitleView;
        private TextView createUserView;
        private TextView splitView;
        private TextView enterpriseView;
        private TextView describeView;
        private TextView priceView;
        private TextView deleteView;
        private LovelyScroller scrollerView;

        /**
         * One listener per row view. Its position is reset on every bind, so a recycled row
         * deletes the record it currently shows.
         */
        private AbsAdapterOnClick deleteClick;
    }

    /**
     * Views of the map-style row, cached in the row's tag the same way as the list holder.
     */
    static class EventMapHolder extends DividerHolder {
        private TextView title;
        private ImageView mapImage, playIcon;
        private RoundedImageView avatarView;
        private TextView userView, splitView, enterpriseView, describeView;
    }


    /**
     * Must match the two values getItemViewType returns (0 for a list row, 1 for a map row). This
     * lets the list hand each builder only a convertView of its own layout, which the holder casts
     * from getTag() rely on.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A row without an event is a list row, as getView's guards leave it; without a creator
        // the map row has no avatar.
        EventSigns item = getItem(position);
        Events event = item == null ? null : item.getEvent();
        if (event == null) return 0;
        int style = event.getStyle();
        coverUrl = event.getCover();
        avatarUrl = event.getCreate_user() == null ? null : event.getCreate_user().getAvatar();
        // Only style 1 selects the map row; any other style, for example 0 or 2, uses the list
        // row.
        return (style == 1) ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Calling getItemViewType here is also what fills coverUrl and avatarUrl for this position
        // before the map builder reads them.
        if (getItemViewType(position) == 1) {
            return getMapItemView(position, convertView, parent);
        } else {
            return getListItemView(position, convertView, parent);
        }
    }

    @NonNull
    private View getListItemView(final int position, View convertView, ViewGroup parent) {
        // 使用ViewHolder进行优化
        EventListHolder holder;
        // A new row inflates the layout, stores the holder and wires its listener once; a recycled
        // row only fetches its holder from the tag.
        if (convertView == null) {
            holder = new EventListHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_events_list, parent, false);
            convertView.setTag(holder);

            holder.iconView = (RoundedImageView) convertView.findViewById(R.id.item_siv_icon);
            holder.liveTitleView = (TextView) convertView.findViewById(R.id.item_live_title);
            holder.createUserView = (TextView) convertView.findViewById(R.id.item_tv_crete_user);
            holder.splitView = (TextView) convertView.findViewById(R.id.item_tv_split);
            holder.enterpriseView = (TextView) convertView.findViewById(R.id.item_tv_create_enterprise);
            holder.describeView = (TextView) convertView.findViewById(R.id.item_tv_content_describe);
            holder.priceView = (TextView) convertView.findViewById(R.id.item_tv_event_price);
            holder.deleteView = (TextView) convertView.findViewById(R.id.item_tv_delete);
            holder.scrollerView = (LovelyScroller) convertView.findViewById(R.id.item_dsd_scroller);
            holder.scrollerView.setScrollerEnable(false);

            holder.deleteClick = new AbsAdapterOnClick() {
                @Override
                public void onClick(View v) {
                    // 使用点击器中当前绑定的位置
                    deleteEvent(getItem(this.position));
                }
            };
            holder.deleteView.setOnClickListener(holder.deleteClick);
            holder.bind(convertView);
        } else {
            holder = (EventListHolder) convertView.getTag();
        }
        holder.updateForPosition(position);

        // Updated before the guards below, so even a row with no record points its delete button
        // at the current position.
        holder.deleteClick.setPosition(position);

        // 填入数据
        EventSigns item = this.getItem(position);
        // A row with no record or no event returns showing whatever the recycled view last
        // displayed.
        if (null == item)
            return convertView;
        Events event = item.getEvent();
        if (null == event)
            return convertView;
        XUser create_user = event.getCreate_user();
        // Creator fields are written only when a creator exists. When there is no certification
        // text, the separator is made INVISIBLE rather than GONE, so it keeps its space in the
        // row.
        if (null != create_user) {
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(create_user.getAvatar()), holder.iconView);
            holder.createUserView.setText(create_user.displayNickName());
            String certified = create_user.displayCertified();
            holder.enterpriseView.setText(certified);
            holder.splitView.setVisibility(TextUtils.isEmpty(certified) ? View.INVISIBLE : View.VISIBLE);
        }
        holder.liveTitleView.setText(event.getSubject());
        int type = event.getType();
        int state = event.getState();
        // Notice start time. For type 100 it marks the end of sign-up; for a type 200 event whose
        // live state is 0, it is shown as the start time.
        Date date = ToastUtils.parseDate(event.getNotice_start_time());
        String value = "";
        // States 2 and 4 override the type-based text: 2 shows "review failed" and 4 shows
        // "disabled", both in green. Any other state picks its text by event type, and a type or
        // live state not handled below leaves the text empty.
        if (state == 2 || state == 4) {
            holder.describeView.setTextColor(greenColor);
            value = (state == 2) ? "审核失败" : "禁用";
        } else {
            holder.describeView.setTextColor(grayColor);
            // Type 100 shows the formatted notice time until it passes, then "sign-up ended". Type
            // 200 follows live_state: 0 shows the start time, 1 or 2 shows "live" in green, and 3
            // shows "ended". Type 300 shows the total length formatted from seconds.
            switch (type) {
                case 100:
                    Date now = new Date();
                    if (now.before(date)) {
                        value = ToastUtils.formatDate(date);
                    } else {
                        value = "报名已结束";
                    }
                    break;
                case 200:
                    switch (event.getLive_state()) {
                        case 0:
                            value = ToastUtils.formatDate(date);
                            break;
                        case 1:
                        case 2:
                            holder.describeView.setTextColor(greenColor);
                            value = "直播中";
                            break;
                        case 3:
                            value = "已结束";
                            break;
                    }
                    break;
                case 300:
                    value = TextUtil.formatDuration(event.getTotal_seconds());
                    break;
            }
        }
        holder.describeView.setText(value);

        // Only sign mode 3 shows a price: the yuan sign followed by TextUtil.formatCents of the
        // amount. Both branches set visibility because the row may be recycled from a priced
        // event.
        if (event.getSign() == 3) {
            holder.priceView.setVisibility(View.VISIBLE);
            holder.priceView.setText("￥" + TextUtil.formatCents(event.getAmount()));
        } else {
            holder.priceView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Status text follows the same rules as the list row. The play icon is made visible only for
     * type 300 and hidden for types 100 and 200.
     */
    @NonNull
    private View getMapItemView(final int position, View convertView, ViewGroup parent) {
        EventMapHolder holder;
        if (convertView == null) {
            holder = new EventMapHolder();
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.item_events_map, parent, false);
            convertView.setTag(holder);

            holder.title = (TextView) convertView.findViewById(R.id.tv_event_title);
            holder.mapImage = (ImageView) convertView.findViewById(R.id.iv_event_map);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.iv_event_play);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.riv_event_avatar);
            holder.userView = (TextView) convertView.findViewById(R.id.tv_event_user);
            holder.splitView = (TextView) convertView.findViewById(R.id.tv_event_split);
            holder.enterpriseView = (TextView) convertView.findViewById(R.id.tv_event_enterprise);
            holder.describeView = (TextView) convertView.findViewById(R.id.tv_event_describe);

            holder.bind(convertView);
        } else {
            holder = (EventMapHolder) convertView.getTag();
        }
        holder.updateForPosition(position);

        // 填入数据
        EventSigns item = this.getItem(position);
        if (null == item)
            return convertView;
        Events event = item.getEvent();
        if (null == event)
            return convertView;
        XUser create_user = event.getCreate_user();
        if (create_user != null) {
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(create_user.getAvatar()), holder.avatarView);
            holder.userView.setText(create_user.displayNickName());
            String certified = create_user.displayCertified();
            holder.enterpriseView.setText(certified);
            holder.splitView.setVisibility(TextUtils.isEmpty(certified) ? View.INVISIBLE : View.VISIBLE);

            // The cover and avatar load from the URLs stored by getItemViewType, not from this
            // method's event, with default drawables from ImageOptions. They are only requested
            // when the event has a creator.
            imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage(coverUrl, holder.mapImage, ImageOptions.getOptions(R.drawable.dynamic_bg_default));
            imageLoader.displayImage(avatarUrl, holder.avatarView, ImageOptions.getOptions(R.drawable.icon_head_default));
        }
        holder.title.setText(event.getSubject());
        int type = event.getType();
        int state = event.getState();
        Date date = ToastUtils.parseDate(event.getNotice_start_time());
        String value = "";
        if (state == 2 || state == 4) {
            holder.describeView.setTextColor(greenColor);
            value = (state == 2) ? "审核失败" : "禁用";
        } else {
            holder.describeView.setTextColor(grayColor);
            switch (type) {
                case 100:
                    // playIcon is touched only inside the type branches. States 2 and 4, and
                    // unknown types, leave it as the recycled row had it.
                    holder.playIcon.setVisibility(View.GONE);
                    Date now = new Date();
                    if (now.before(date)) {
                        value = ToastUtils.formatDate(date);
                    } else {
                        value = "报名已结束";
                    }
                    break;
                case 200:
                    holder.playIcon.setVisibility(View.GONE);
                    switch (event.getLive_state()) {
                        case 0:
                            value = ToastUtils.formatDate(date);
                            break;
                        case 1:
                        case 2:
                            holder.describeView.setTextColor(greenColor);
                            value = "直播中";
                            break;
                        case 3:
                            value = "已结束";
                            break;
                    }
                    break;
                case 300:
                    holder.playIcon.setVisibility(View.VISIBLE);
                    value = TextUtil.formatDuration(event.getTotal_seconds());
                    break;
            }
        }
        holder.describeView.setText(value);
        return convertView;
    }

    /**
     * Only events whose live state is 0 can be deleted. On success the item leaves the list.
     */
    private void deleteEvent(final EventSigns item) {
        // A missing record or event is ignored without a message. An event whose live_state is not
        // 0 gets a message instead of a request.
        if (item == null) return;
        Events event = item.getEvent();
        if (event == null) return;
        if (event.getLive_state() != 0) {
            ToastUtils.show(getActivity(), "只能删除未开始的活动");
            return;
        }
        // The reply body decides success through JsonUtils.isSuccess. On success, removeItem
        // changes the adapter's data and notifyDataSetChanged redraws the list. A transport
        // failure reaches onFailure, which shows nothing.
        HttpClientManager.getClient().request(getActivity(), ApiRequestParams.apiUrl("/event/delete"), ApiRequestParams.eventVersionParams(event), new EmptyCallback() {
            @Override
            public void onSuccess(int tag, String content) {
                if (JsonUtils.isSuccess(content)) {
                    ToastUtils.show(getActivity(), "删除活动成功");
                    removeItem(item);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.show(getActivity(), "删除失败，请稍候重试");
                }
            }

            @Override
            public void onFailure(int tag, String content) {
            }
        });
    }
}
