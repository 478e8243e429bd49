/*
 * Lists events the user created in a ListView, reusing row views through a holder kept as the
 * view's tag; rows can be swiped open to a delete button. Each bind sets the creator's avatar,
 * nickname and certified enterprise, the subject, and a state label coloured by the event state.
 * It also enables swiping only for some states. A single listener per row passes a row tap on to
 * the ListView as an item click and sends a delete tap to deleteEvent. deleteEvent PUTs to
 * /event/delete and removes the item only when the reply is ok.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyCreateEventAdapter extends AbsAdapter<Events> {

    /**
     * Resolved once in the constructor; getView only picks among them.
     */
    private final int redColor;
    private final int greenColor;
    private final int greyColor;

    public MyCreateEventAdapter(Activity activity, List<Events> eventList) {
        super(activity, eventList);
        Resources resources = activity.getResources();
        greyColor = resources.getColor(R.color.text_color_gray);
        redColor = resources.getColor(R.color.red_r230);
        greenColor = resources.getColor(R.color.green_g155_main);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventHolder holder;
        if(convertView == null){
            holder = new EventHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_events_list, parent, false);
            // The tag is set before the views are found, which works because it is the same holder
            // object filled in below.
            convertView.setTag(holder);

            holder.iconView = (RoundedImageView) convertView.findViewById(R.id.item_siv_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_live_title);
            holder.creatorView = (TextView) convertView.findViewById(R.id.item_tv_crete_user);
            holder.splitView = (TextView) convertView.findViewById(R.id.item_tv_split);
            holder.enterpriseView = (TextView) convertView.findViewById(R.id.item_tv_create_enterprise);
            holder.describeView = (TextView) convertView.findViewById(R.id.item_tv_content_describe);
            // Hidden once at inflation. Nothing in getView shows it again, so it stays hidden on
            // every recycled row.
            convertView.findViewById(R.id.item_tv_event_price).setVisibility(View.GONE);

            holder.deleteView = (TextView) convertView.findViewById(R.id.item_tv_delete);
            holder.scroller = (LovelyScroller) convertView.findViewById(R.id.item_dsd_scroller);
            // Created once per inflated view. Only its position changes on later binds. It serves
            // both the delete button and the row, whose scroller takes the row's touches.
            holder.deleteClickListener = new AbsAdapterOnClick() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.item_dsd_scroller) {
                        LovelyScroller scroller = (LovelyScroller) view;
                        // A tap that ends a swipe, or lands on an opened or still-settling row,
                        // opens nothing; any other is the list's item click.
                        if (!scroller.isDragging() && !scroller.isOpened() && scroller.isScrollFinished()) {
                            // The parent must be a ListView, or this cast throws. The position is
                            // looked up at tap time, so it follows the row's current item, and the
                            // list's OnItemClickListener handles the tap.
                            ListView list = (ListView) parent;
                            list.performItemClick(view, list.getPositionForView(view), 0);
                        }
                        return;
                    }
                    // uses the position last set on this listener, not the one captured at creation
                    deleteEvent(getItem(this.position));
                }
            };
            holder.deleteView.setOnClickListener(holder.deleteClickListener);
            holder.scroller.setOnClickListener(holder.deleteClickListener);

            holder.bind(convertView);
        }else {
            holder = (EventHolder) convertView.getTag();
        }

        holder.updateForPosition(position);
        // Must run on every bind, because the delete tap resolves its item from this position.
        holder.deleteClickListener.setPosition(position);
        // A recycled row may still be swiped open from the item it showed before.
        holder.scroller.close();
        Events events = getItem(position);
        // A null item returns after the row has been closed, without binding any content.
        if (events == null) {
            return convertView;
        }
        int liveState = events.getState();
        // Swiping is allowed only for states 2, 4 and 6, the ones labelled 审核失败, 禁止使用 and 活动取消
        // below.
        holder.scroller.setScrollerEnable(liveState == 2
                || liveState == 4
                || liveState == 6);
        XUser user = events.getCreate_user();
        if (user != null) {
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(user.getAvatar()), holder.iconView);
            holder.creatorView.setText(user.displayNickName());
            String enterprise = user.displayCertified();
            // The split mark shows only when there is an enterprise name; INVISIBLE keeps its
            // space.
            holder.splitView.setVisibility(TextUtils.isEmpty(enterprise) ? View.INVISIBLE : View.VISIBLE);
            holder.enterpriseView.setText(enterprise);
        }
        holder.titleView.setText(events.getSubject());
        String stateText = "";
        // Grey is reset on each bind so a recycled row does not keep red or green. State 1 turns
        // green, 2 and 4 turn red, and states outside 0 to 6 leave the label empty.
        holder.describeView.setTextColor(greyColor);
        if (liveState == 0 || liveState == 3) {
            stateText = "等待审核";
        } else if (liveState == 1) {
            stateText = "审核通过";
            holder.describeView.setTextColor(greenColor);
        } else if (liveState == 2) {
            stateText = "审核失败";
            holder.describeView.setTextColor(redColor);
        } else if (liveState == 4) {
            stateText = "禁止使用";
            holder.describeView.setTextColor(redColor);
        } else if (liveState == 5) {
            stateText = "活动关闭";
        } else if (liveState == 6) {
            stateText = "活动取消";
        }
        holder.describeView.setText(stateText);
        return convertView;
    }

    private void deleteEvent(final Events event) {
        if (event != null) {
            // The gate reads getLive_state, not getState, which drives the label and swiping. A
            // row can therefore be swiped open yet refused here with a toast; only live state 0
            // reaches the request.
            if (event.getLive_state() != 0) {
                ToastUtils.showToast(getActivity(), "只能删除未开始的活动");
                return;
            }
            String api = ApiRequestParams.apiUrl("/event/delete");
            HttpRequest.RequestParams params = ApiRequestParams.eventVersionParams(event);
            HttpClientManager.getClient().put(getActivity(), api, params, new EmptyCallback() {
                @Override
                public void onSuccess(int statusCode, String responseString) {
                    // On an ok reply the event leaves the adapter's list through removeItem and
                    // the list redraws; otherwise a retry toast shows.
                    if (JsonUtils.isResultOk(responseString)) {
                        ToastUtils.showToast(getActivity(), "删除活动成功");
                        removeItem(event);
                        notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast(getActivity(), "删除失败，请稍候重试");
                    }
                }

                @Override
                public void onFailure(int statusCode, String responseString) {

                }
            });
        }
    }

    /**
     * Static, so it holds no adapter reference. deleteClickListener is assigned in getView when
     * the row is first inflated.
     */
    private static class EventHolder extends DividerHolder {
        private RoundedImageView iconView;
        private TextView titleView;
        private TextView creatorView;
        private TextView splitView;
        private TextView enterpriseView;
        private TextView describeView;
        private LovelyScroller scroller;
        private TextView deleteView;
        private AbsAdapterOnClick deleteClickListener;
    }
}
