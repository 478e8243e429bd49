/*
 * Lists the user's authorize records in a ListView whose rows sit in a LovelyScroller that can be
 * swiped to reveal a delete button. getView binds the first picture, plant name, a size summary,
 * price, unit, quantity, state, date and commission. It also gives state 603 a green state colour
 * plus an acceptance count. One OnClick per holder serves both the row and the delete button. A
 * row tap opens a detail screen with request code 1026, while delete sends a PUT to
 * /entrust/delete and drops the item only when the reply's message is "OK".
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.BeAuthorizedUserActivity;
import com.weltario.miaomubao.activity.MyAuthorizeDetailActivity;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyAuthorizeAdapter extends AbsAdapter<Authorize> {

    /**
     * Resolved once in the constructor, so each bind only switches the state text between them.
     */
    private final int greenColor;
    private final int greyColor;

    public MyAuthorizeAdapter(Activity activity, List<Authorize> mItems) {
        super(activity, mItems);
        greenColor = ColorUtils.getColor(activity, R.color.green_g155_main);
        greyColor = ColorUtils.getColor(activity, R.color.grey_rgb150);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AuthorizeHolder holder;
        if (convertView == null) {
            holder = new AuthorizeHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_my_authorize_list, parent, false);
            holder.scroller = (LovelyScroller) convertView.findViewById(R.id.item_dsd_scroller);
            holder.stateView = (TextView) convertView.findViewById(R.id.item_tv_state);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_riv_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.item_tv_date);
            holder.descView = (TextView) convertView.findViewById(R.id.item_tv_des);
            holder.priceView = (TextView) convertView.findViewById(R.id.item_tv_price);
            holder.unitView = (TextView) convertView.findViewById(R.id.item_tv_unit);
            holder.acceptCountView = (TextView) convertView.findViewById(R.id.item_tv_accept_count);
            holder.countView = (TextView) convertView.findViewById(R.id.item_tv_count);
            holder.percentView = (TextView) convertView.findViewById(R.id.item_tv_percent);
            holder.deleteView = (TextView) convertView.findViewById(R.id.item_tv_delete);
            holder.lineView = convertView.findViewById(R.id.item_v_line0);
            // Only an initial value: every bind with a non-null item sets it again from the item's
            // state.
            holder.scroller.setScrollerEnable(true);
            // The same listener serves both views and tells them apart by view id in onClick.
            holder.deleteView.setOnClickListener(holder.clickListener);
            holder.scroller.setOnClickListener(holder.clickListener);
            holder.bind(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AuthorizeHolder) convertView.getTag();
        }
        holder.updateForPosition(position);
        Authorize authorize = getItem(position);
        // Re-pointing the holder's listener at this position keeps taps on a recycled row aimed at
        // the item it now shows.
        holder.clickListener.setPosition(position);
        // A recycled row may still be swiped open from the item it showed before; closed before
        // the state below may disable its swipe, after which close() does nothing.
        holder.scroller.close();
        if (authorize != null) {
            int state = authorize.getState();
            // Only these five states let the row be swiped open to its delete button; any other
            // state locks it.
            if (state == 100
                    || state == 50
                    || state == 304
                    || state == 505
                    || state == 603) {
                holder.scroller.setScrollerEnable(true);
            } else {
                holder.scroller.setScrollerEnable(false);
            }

            List<Media_> listMedia = authorize.getMediaList();
            // The first media entry's URL becomes the row picture. With no media, displaying null
            // replaces any picture a recycled row still holds.
            if (listMedia.size() > 0) {
                ImageLoader imageLoader = ImageLoader.getInstance();
                String imageUrl = ToastUtils.getImageUrl(listMedia.get(0).getUrl());
                imageLoader.displayImage(imageUrl, holder.avatarView);
            } else {
                ImageLoader.getInstance().displayImage(null, holder.avatarView);
            }
            holder.nameView.setText(authorize.getPlant_name());
            StringBuilder stringBuilder = new StringBuilder();
            double crown_range = authorize.getCrown_range();
            double chest_diameter = authorize.getChest_diameter();
            double height = authorize.getHeight();
            double ground_diameter = authorize.getGround_diameter();
            double price = authorize.getPrice();
            // Each size above zero adds its label and the value divided by 10; zero or negative
            // sizes are left out. A space follows every part except the ground diameter. For
            // example, crown_range 350 and height 1200 with the others 0 give the crown-width
            // label with 35, then the height label with 120, each formatted by
            // AppConstants.integerFormat.
            if (crown_range > 0f) {
                stringBuilder.append("冠幅");
                stringBuilder.append(AppConstants.integerFormat.format(crown_range / 10f));
                stringBuilder.append(" ");
            }
            if (chest_diameter > 0f) {
                stringBuilder.append("胸径");
                stringBuilder.append(AppConstants.integerFormat.format(chest_diameter / 10f));
                stringBuilder.append(" ");
            }
            if (height > 0f) {
                stringBuilder.append("高度");
                stringBuilder.append(AppConstants.integerFormat.format(height / 10f));
                stringBuilder.append(" ");
            }
            if (ground_diameter > 0f) {
                stringBuilder.append("地径");
                stringBuilder.append(AppConstants.integerFormat.format(ground_diameter / 10f));
            }
            // The price is divided by 100 before formatting, so 12345 becomes 123.45.
            holder.priceView.setText(AppConstants.priceFormat.format(price / 100));
            holder.descView.setText(stringBuilder.toString());
            String u = authorize.getUnit();
            // A missing unit becomes empty, which gives "元/" and a count with nothing after the
            // space. It also keeps u.length() below from throwing on null.
            if (u == null) {
                u = "";
            }
            holder.unitView.setText("元/" + u);
            // The count text is the quantity, a space and the unit, so quantity 20 with unit "m"
            // gives "20 m".
            StringBuilder countStr = new StringBuilder();
            countStr.append(authorize.getQuantity());
            countStr.append(" ");
            countStr.append(u);
            holder.countView.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, countStr.toString(), 0, -u.length()));
            holder.stateView.setText(authorize.getStateStr());
            holder.dateView.setText(ToastUtils.formatDate(authorize.getCreate_time()));
            holder.percentView.setText(authorize.getCommission() + "%");
            // Only state 603 shows the acceptance count and its divider line and colours the state
            // green. Other states hide both and use grey, which also resets a recycled row.
            if (authorize.getState() == 603) {
                holder.acceptCountView.setVisibility(View.VISIBLE);
                holder.lineView.setVisibility(View.VISIBLE);
                holder.stateView.setTextColor(greenColor);
                int acceptCount = authorize.getAccept_count();
                if (acceptCount > 0) {
                    StringBuilder acceptCountStr = new StringBuilder();
                    acceptCountStr.append(acceptCount).append(" 接受");
                    holder.acceptCountView.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, acceptCountStr.toString(), 0, -3));
                } else {
                    // A char plus a String concatenates as text, so this shows "0 接受" without the
                    // highlight used for positive counts.
                    holder.acceptCountView.setText('0' + " 接受");
                }
            } else {
                holder.stateView.setTextColor(greyColor);
                holder.acceptCountView.setVisibility(View.GONE);
                holder.lineView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * Ignores a null item. Success means the reply's JSON message equals "OK", in which case the
     * item is removed from the adapter's list and the list redraws. Any other message only shows
     * the failure toast.
     */
    private void deleteAuthorize(final Authorize authorize) {
        if (authorize != null) {
            String url = ApiRequestParams.apiUrl("/entrust/delete");
            HttpRequest.RequestParams rp = ApiRequestParams.sidParams(authorize.getSid());
            // Logs the full request, URL and parameters, at debug level.
            LogUtils.debug("-------------    " + url + "?" + rp);
            HttpClientManager.getClient().put(getActivity(), url, rp, new EmptyCallback() {
                @Override
                public void onSuccess(int statusCode, String responseString) {
                    if ("OK".equals(JsonUtils.getString(JsonUtils.parseJSONObject(responseString), "message"))) {
                        ToastUtils.showToast(getActivity(), "删除成功！");
                        getItems().remove(authorize);
                        notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast(getActivity(), "删除失败！");
                    }
                }

                @Override
                public void onFailure(int statusCode, String responseString) {

                }
            });
        }
    }

    private class AuthorizeHolder extends DividerHolder {
        private LovelyScroller scroller;
        private RoundedImageView avatarView;
        private TextView nameView;
        private TextView stateView;
        private TextView dateView;
        private TextView descView;
        private TextView priceView;
        private TextView unitView;
        private TextView acceptCountView;
        private TextView countView;
        private View lineView;
        private TextView percentView;
        private TextView deleteView;
        private OnClick clickListener;

        private AuthorizeHolder() {
            clickListener = new OnClick();
        }

    }

    /**
     * Shared by the row and its delete button. The position is rewritten on every bind and read
     * only when tapped.
     */
    private class OnClick implements View.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Authorize authorize = getItem(position);
            switch (view.getId()) {
                case R.id.item_dsd_scroller: {
                    LovelyScroller scroller = (LovelyScroller) view;
                    // A tap that ends a swipe, or lands on an opened or still-settling row, opens
                    // nothing.
                    if (authorize == null || scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                        return;
                    }
                    Intent intent;
                    // State 603 opens BeAuthorizedUserActivity and every other state opens
                    // MyAuthorizeDetailActivity. Both receive the item under AUTHORIZE_INFO and
                    // report back with request code 1026.
                    if (authorize.getState() == 603) {
                        intent = new Intent(getActivity(), BeAuthorizedUserActivity.class);
                        intent.putExtra("AUTHORIZE_INFO", authorize);
                    } else {
                        intent = new Intent(getActivity(), MyAuthorizeDetailActivity.class);
                        intent.putExtra("AUTHORIZE_INFO", authorize);
                    }
                    getActivity().startActivityForResult(intent, 1026);
                }
                break;
                case R.id.item_tv_delete: {
                    // Delete is not gated on the swipe state, and deleteAuthorize ignores a null
                    // item.
                    deleteAuthorize(authorize);
                }
                break;
            }

        }
    }
}
