/*
 * Renders a list of the user's supply listings with a selectable edit mode, and sends refresh and
 * delete requests for them. getView reuses a cached ViewHolder2 per row, then sets each row's
 * image, specs, price, view count and one of three states: published, offline or failed review.
 * Each holder owns one OnClick and one LongClick listener, and every bind resets their position so
 * clicks on a recycled row reach the current item. Refresh and delete requests update the Supply
 * objects or the backing list only on a successful response, then call notifyDataSetChanged to
 * redraw.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.UpdateSupplyActivity;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MySupplyAdapter extends AbsAdapterEditable<Supply> {
    /**
     * Drawables and colors are resolved once in the constructor so getView does not look them up
     * for every row; the refresh button switches between green, gray and orange using these.
     */
    private final Drawable greenBackground;
    private final int greenColor;
    private final Drawable grayBackground;
    private final int grayColor;
    private final Drawable orangeBackground;
    private final int orangeColor;


    public MySupplyAdapter(Activity activity, List<Supply> supplies) {
        super(activity, supplies);
        greenBackground = ColorUtils.getDrawable(activity, R.drawable.shape_green_round_alpha);
        greenColor = ColorUtils.getColor(activity, R.color.green_g155_main);
        grayBackground = ColorUtils.getDrawable(activity, R.drawable.shape_gray_round_alpha);
        grayColor = ColorUtils.getColor(activity, R.color.rgb_a5a5a5);
        orangeBackground = ColorUtils.getDrawable(activity, R.drawable.shape_orange_round_alpha);
        orangeColor = ColorUtils.getColor(activity, R.color.orange_r255g96b28);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Once the activity is gone no row is built, and null is returned instead of a view.
        if (getActivity() == null) return null;
        ViewHolder2 viewHolder;
        // Views are looked up and listeners attached only when a row is first inflated; recycled
        // rows take everything from the tag set below.
        if (convertView == null) {
            viewHolder = new ViewHolder2();
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_my_supply_list, parent, false);
            viewHolder.scroller = (LovelyScroller) convertView.findViewById(R.id.item_dsd_scroller);
            viewHolder.stateText = (TextView) convertView.findViewById(R.id.item_tv_state);
            viewHolder.dayText = (TextView) convertView.findViewById(R.id.item_tv_day);
            viewHolder.image = (RoundedImageView) convertView.findViewById(R.id.item_riv_image);
            viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.item_iv_state);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.item_tv_name);
            viewHolder.dateText = (TextView) convertView.findViewById(R.id.item_tv_date);
            viewHolder.desText = (TextView) convertView.findViewById(R.id.item_tv_des);
            viewHolder.priceText = (TextView) convertView.findViewById(R.id.item_tv_price);
            viewHolder.unitText = (TextView) convertView.findViewById(R.id.item_tv_unit);
            viewHolder.deleteText = (TextView) convertView.findViewById(R.id.item_tv_delete);
            viewHolder.refreshText = (TextView) convertView.findViewById(R.id.item_tv_refresh);
            viewHolder.restDaysText = (TextView) convertView.findViewById(R.id.item_tv_rest_days);
            viewHolder.layout = convertView.findViewById(R.id.item_ll_layout);

            // The delete, refresh and row-body views share one OnClick, which tells them apart by
            // view id. The whole scroller gets the long-click listener.
            viewHolder.deleteText.setOnClickListener(viewHolder.onClickListener);
            viewHolder.refreshText.setOnClickListener(viewHolder.onClickListener);
            viewHolder.layout.setOnClickListener(viewHolder.onClickListener);
            viewHolder.scroller.setOnLongClickListener(viewHolder.longClickListener);

            viewHolder.bind(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder2) convertView.getTag();
        }


        Supply item = getItem(position);
        // These position updates must run on every bind, not only on inflation, because a recycled
        // row keeps the listeners created for the item it showed before.
        viewHolder.updateForPosition(position);
        viewHolder.onClickListener.setPosition(position);
        viewHolder.longClickListener.setPosition(position);

        if (item != null) {
            // The selection icon is shown only in edit mode, and its image follows the item's
            // checked flag.
            if (isEditable()) {
                if (item.isChecked()) {
                    viewHolder.stateIcon.setImageResource(R.drawable.icon_select_pressed);
                } else {
                    viewHolder.stateIcon.setImageResource(R.drawable.icon_select_normal);
                }
                viewHolder.stateIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.stateIcon.setVisibility(View.GONE);
            }

            // 判断图片集 是否有图片
            List<Media_> mediaList = item.getMediaList();
            // The empty case must reset the image explicitly, or a recycled row would keep the
            // previous item's picture.
            if (mediaList.size() > 0) {
                //--- 有图片, 加载第一张图 ---
                ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(mediaList.get(0).getUrl()), viewHolder.image);
            } else {
                //--- 无图, 加载空图片 ---
                viewHolder.image.setImageResource(R.drawable.default_image);
            }

            viewHolder.nameText.setText(item.getPlant_name());

            StringBuilder builder = new StringBuilder();
            double crownRange = item.getCrown_range();
            double chestDiameter = item.getChest_diameter();
            double height = item.getHeight();
            double groundDiameter = item.getGround_diameter();
            double price = item.getPrice();

            // Each dimension is divided by 10 before formatting and appears only when positive, so
            // a stored crown range of 150 appears as 15 formatted by integerFormat. Every segment
            // except the last ends with a space. If all four values are zero the description is
            // empty.
            if (crownRange > 0) {
                builder.append("冠幅").append(AppConstants.integerFormat.format(crownRange / 10)).append(" ");
            }
            if (chestDiameter > 0) {
                builder.append("胸径").append(AppConstants.integerFormat.format(chestDiameter / 10)).append(" ");
            }
            if (height > 0) {
                builder.append("高度").append(AppConstants.integerFormat.format(height / 10)).append(" ");
            }
            if (groundDiameter > 0) {
                builder.append("地径").append(AppConstants.integerFormat.format(groundDiameter / 10));
            }

            // The stored price is divided by 100 before priceFormat is applied, so 2550 is passed
            // as 25.5.
            viewHolder.priceText.setText(AppConstants.priceFormat.format(price / 100));
            viewHolder.desText.setText(builder.toString());
            viewHolder.unitText.setText("元/" + item.getUnit());

            // A positive remaining-day count means the listing is published. Zero or less takes
            // the offline branch below.
            int day = item.calculateValid();
            int view_count = item.getView_count();
            if (day > 0) {
                viewHolder.nameText.setTextColor(ColorUtils.getColor(getActivity(), R.color.text_color_base));
                viewHolder.stateText.setText("已发布,");
                viewHolder.stateText.setTextColor(ColorUtils.getColor(getActivity(), R.color.green_g155_main));
                viewHolder.dayText.setVisibility(View.VISIBLE);
                // The offset 2 matches the two-character prefix before the number, and the length
                // is the digit count. With day = 12 the highlight covers exactly the characters
                // 12.
                viewHolder.dayText.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, "还剩" + day + "天下线", 2, String.valueOf(day).length()));
                viewHolder.stateText.setTextColor(ColorUtils.getColor(getActivity(), R.color.green_g155_main));
                if (view_count == 0) {
                    // Offset 4 is the length of the four-character prefix, so only the count
                    // digits are highlighted.
                    viewHolder.restDaysText.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, "已被查看" + 0 + "次", 4, String.valueOf(0).length()));
                } else {
                    viewHolder.restDaysText.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, "已被查看" + view_count + "次", 4, String.valueOf(view_count).length()));
                }
                viewHolder.priceText.setTextColor(orangeColor);
                viewHolder.refreshText.setText("立即刷新");
                // A listing already refreshed gets the gray button, which matches refreshSupply
                // returning early for refreshed items.
                if (item.isRefreshed()) {
                    ColorUtils.setBackground(viewHolder.refreshText, grayBackground);
                    viewHolder.refreshText.setTextColor(grayColor);
                } else {
                    ColorUtils.setBackground(viewHolder.refreshText, greenBackground);
                    viewHolder.refreshText.setTextColor(greenColor);
                }
            } else {
                // Offline rows gray the name, state and price, and offer going back online through
                // the same refresh view, drawn in orange.
                viewHolder.stateText.setText("已下线");
                viewHolder.dayText.setVisibility(View.GONE);
                int rgb250 = ColorUtils.getColor(getActivity(), R.color.grey_rgb150);
                viewHolder.nameText.setTextColor(rgb250);
                viewHolder.stateText.setTextColor(rgb250);
                viewHolder.priceText.setTextColor(rgb250);
                viewHolder.refreshText.setText("立即上线");
                ColorUtils.setBackground(viewHolder.refreshText, orangeBackground);
                viewHolder.refreshText.setTextColor(orangeColor);
                if (view_count == 0) {
                    viewHolder.restDaysText.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, "已被查看" + 0 + "次", 4, String.valueOf(0).length()));
                } else {
                    viewHolder.restDaysText.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, "已被查看" + view_count + "次", 4, String.valueOf(view_count).length()));
                }
            }

            viewHolder.dateText.setText(ToastUtils.formatTime(item.getLast_time()));

            // States 2 and 4 are checked after the day-based branch, so their failed-review text
            // and gray colors override whatever that branch set. INVISIBLE hides the refresh
            // button but keeps its space in the layout.
            if (item.getState() == 2 || item.getState() == 4) {
                viewHolder.refreshText.setVisibility(View.INVISIBLE);
                viewHolder.stateText.setText("审核失败");
                viewHolder.dayText.setVisibility(View.GONE);
                int rgb250 = ColorUtils.getColor(getActivity(), R.color.grey_rgb150);
                viewHolder.nameText.setTextColor(rgb250);
                viewHolder.stateText.setTextColor(rgb250);
                viewHolder.priceText.setTextColor(rgb250);
            } else {
                viewHolder.refreshText.setVisibility(View.VISIBLE);
            }
        }


        return convertView;
    }

    /**
     * The view references are filled once in getView, and the two listener instances live as long
     * as the recycled row.
     */
    private class ViewHolder2 extends AbsAdapter.DividerHolder {
        private LovelyScroller scroller;
        private View layout;
        private TextView stateText;
        private TextView dayText;
        private RoundedImageView image;
        private ImageView stateIcon;
        private TextView nameText;
        private TextView dateText;
        private TextView desText;
        private TextView priceText;
        private TextView unitText;
        private TextView deleteText;
        private TextView refreshText;
        private TextView restDaysText;

        private OnClick onClickListener = new OnClick();
        private LongClick longClickListener = new LongClick();
    }

    private class OnClick implements View.OnClickListener {
        /**
         * Set on every bind by getView, so it always names the item the row shows now.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The item is read when the click happens, not when the listener was created, so it
            // reflects the current list contents.
            Supply item = getItem(position);
            switch (v.getId()) {
                case R.id.item_ll_layout:
                    if (item != null) {
                        // In edit mode a tap on the row body toggles the checked flag and redraws.
                        // Otherwise the supply is passed under the extra key SUPPLY_INFO to open
                        // UpdateSupplyActivity.
                        if (isEditable()) {
                            item.setChecked(!item.isChecked());
                            notifyDataSetChanged();
                        } else {
                            getActivity().startActivity(new Intent(getActivity(), UpdateSupplyActivity.class).putExtra("SUPPLY_INFO", item));
                        }
                    }
                    break;
                case R.id.item_tv_delete:
                    // A single item goes through the same varargs path as batch deletion.
                    deleteSupplies(item);
                    break;
                case R.id.item_tv_refresh:
                    refreshSupply(item);
                    break;
            }
        }
    }

    private class LongClick implements View.OnLongClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press toggles edit mode for the whole list, not just this row.
            // notifyItemChecked then receives the pressed position and the new mode.
            boolean editable = !isEditable();
            setEditable(editable);
            notifyDataSetChanged();
            notifyItemChecked(position, editable);
            // Returning true consumes the long press, so the row's click listener does not also
            // fire.
            return true;
        }
    }

    private void refreshSupply(final Supply supply) {
        // Already refreshed listings are skipped, so a repeat tap on the gray button sends
        // nothing.
        if (supply == null) return;
        if (supply.isRefreshed()) return;

        HttpRequest client = HttpClientManager.getClient();
        // The request carries the supply's sid and current version.
        HttpRequest.RequestParams params = ApiRequestParams.sidWithVersion(supply.getSid(), supply.getVersion());
        String url = ApiRequestParams.apiUrl("/supply/lasttime/update");
        client.put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {
                ToastUtils.show(getActivity(), "更新失败");
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject jsonObject = JsonUtils.toJsonObject(responseString);
                String expire = JsonUtils.getString(jsonObject, "expire_time");
                String time = JsonUtils.getString(jsonObject, "time");
                // Success needs both expire_time and time in the response. If either is missing,
                // the update counts as failed and the supply is left unchanged.
                if (TextUtils.isEmpty(expire) || TextUtils.isEmpty(time)) {
                    ToastUtils.show(getActivity(), "更新失败");
                } else {
                    supply.setExpire_time(expire);
                    supply.setTime(time);
                    supply.setRefreshed(true);
                    // The local version is incremented so the next request for this supply carries
                    // the new value. Setting the refreshed flag makes getView draw the gray button
                    // after the redraw.
                    supply.setVersion(supply.getVersion() + 1);

                    notifyDataSetChanged();
                    ToastUtils.show(getActivity(), "更新成功");
                }
            }
        });
    }


    /**
     * Takes one or more supplies, sends all their ids in one request, and removes them from the
     * list only if the server answers with the message OK.
     */
    private void deleteSupplies(final Supply... supplys) {
        if (supplys == null) return;

        // Ids are copied in argument order, so idList[i] belongs to supplys[i].
        int[] idList = new int[supplys.length];
        for (int i = 0; i < supplys.length; i++) {
            idList[i] = supplys[i].getId();
        }

        String url = ApiRequestParams.apiUrl("/supply/delete");
        HttpRequest.RequestParams params = ApiRequestParams.idListOrNull(idList);
        LogUtils.log("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String responseString) {

            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                JSONObject object = JsonUtils.toJsonObject(responseString);
                String message = JsonUtils.getString(object, "message");
                if ("OK".equals(message)) {
                    ToastUtils.show(getActivity(), "删除成功！");
                    // Each deleted supply is removed from the backing list by object. Because
                    // deleteItems resolved all positions before the request, this removal cannot
                    // shift the indices it used.
                    for (Supply supply : supplys) {
                        getItems().remove(supply);
                    }
                    // notifySelection receives null after removal, and the list is redrawn without
                    // the deleted rows.
                    notifySelection(null);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.show(getActivity(), "删除失败！");
                }
            }
        });
    }

    @Override
    public void deleteItems(ArrayList<Integer> selectData) {
        // All selected positions are mapped to Supply objects first, so the batch delete works on
        // items rather than positions that change as rows are removed.
        Supply[] supplys = new Supply[selectData.size()];

        for (int i = 0; i < selectData.size(); i++) {
            supplys[i] = getItem(selectData.get(i));
        }

        deleteSupplies(supplys);
    }

}
