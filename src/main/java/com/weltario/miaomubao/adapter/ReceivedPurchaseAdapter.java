/*
 * Backs a list of received purchase requests. Each row shows the unread dot, quote state, days
 * remaining and a spec summary, and taps on it open follow-up screens. The delete, mark-read,
 * mark-all-read and clear actions each send a PUT request. The adapter changes local items or
 * fires a callback only when the JSON reply's "message" field equals "OK". Row checked flags, edit
 * mode and the item list come from the editable base adapter and are shared by the click handling,
 * the batch actions and the rendering.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.DuPointer;
import com.weltario.components.LovelyScroller;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MyReportPriceActivity;
import com.weltario.miaomubao.activity.PurchaseDetailActivity;
import com.weltario.miaomubao.activity.ReportDeadPriceActivity;
import com.weltario.miaomubao.activity.SendReportPriceActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest.RequestParams;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders purchases and routes row taps and button taps; callers register the callbacks and
 * listener below to learn when server actions finish or the selection changes.
 */
public class ReceivedPurchaseAdapter extends AbsAdapterEditable<Purchase> {

    private ClearCallback clearCallback;
    private ReadCallback readCallback;
    private SelectionListener selectionListener;

    /**
     * Colours and drawables are resolved once here so that getView, which runs for every visible
     * row, only picks among ready values.
     */
    private final int colorGreen;
    private final int colorGray;
    private final int colorBlack;
    private final int colorOrange;
    private final Drawable greenBackground;
    private final Drawable grayBackground;
    private final Drawable orangeBackground;

    public ReceivedPurchaseAdapter(Activity activity, List<Purchase> purchases) {
        super(activity, purchases);
        this.colorGray = ColorUtils.getColor(activity, R.color.rgb_a5a5a5);
        this.colorGreen = ColorUtils.getColor(activity, R.color.green_g155_main);
        this.colorBlack = ColorUtils.getColor(activity, R.color.black_rgb30);
        this.colorOrange = ColorUtils.getColor(activity, R.color.orange_r255g96b28);
        this.greenBackground = ColorUtils.getDrawable(activity, R.drawable.shape_green_round_alpha);
        this.grayBackground = ColorUtils.getDrawable(activity, R.drawable.shape_gray_round_alpha);
        this.orangeBackground = ColorUtils.getDrawable(activity, R.drawable.shape_orange_round_alpha);
    }

    /**
     * Deletes on the server first and removes the rows locally only after an "OK" reply; a null
     * array returns without any request, while an empty array still sends one with no ids.
     */
    private void deletePurchases(final Purchase... purchases) {
        if (purchases == null) {
            return;
        }
        // Ids are copied in the same order as the array, so purchases with ids 5 and 9 give {5, 9}
        // for the id-array parameters.
        int[] ids = new int[purchases.length];
        for (int i = 0; i < purchases.length; i++) {
            ids[i] = purchases[i].getId();
        }
        String url = ApiRequestParams.apiUrl("/purchase/delete");
        RequestParams params = ApiRequestParams.idArrayParams(ids);
        LogUtils.debug("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                String message = JsonUtils.getString(JsonUtils.toJsonObject(content), "message");
                if ("OK".equals(message)) {
                    ToastUtils.show(getActivity(), "删除成功！");
                    // The same objects that were sent are removed from the item list, so positions
                    // that were checked before the delete are not reused.
                    for (Purchase purchase : purchases) {
                        getItems().remove(purchase);
                    }
                    // Selection is reported as reset before the list redraws, so an observer sees
                    // the new state together with the shorter list.
                    notifySelection(null);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.show(getActivity(), "删除失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    /**
     * Sends one "id" entry per purchase plus the target star value; with a null or empty array
     * only "star" is sent.
     */
    private void markAsRead(Purchase[] purchases, final int star) {
        String url = ApiRequestParams.apiUrl("/purchase/mark/read");
        RequestParams params = HttpClientManager.newRequest();
        if (purchases != null && purchases.length > 0) {
            for (int i = 0; i < purchases.length; i++) {
                params.put("id", purchases[i].getId());
            }
        }
        params.put("star", star);
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                String message = JsonUtils.getString(JsonUtils.toJsonObject(content), "message");
                if ("OK".equals(message)) {
                    ToastUtils.show(getActivity(), "成功！");
                    // The local update walks the currently checked positions, not the array that
                    // was sent, so it marks the rows that are checked when the reply arrives.
                    setUnreadState(star);
                    if (readCallback != null)
                        readCallback.onReadFinished(true);
                } else {
                    if (readCallback != null)
                        readCallback.onReadFinished(false);
                    ToastUtils.show(getActivity(), "失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {
            }
        });
    }

    /**
     * Copies the star value into each checked item's unread field; getView shows the unread dot
     * only when that field is 1, so star 0 hides it and star 1 shows it.
     */
    private void setUnreadState(int star) {
        for (Integer pos : getCheckedPositions()) {
            Purchase purchase = getItem(pos);
            if (purchase != null) {
                purchase.setUnread(star);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Asks the server to empty all purchases without touching the local list; the owner learns the
     * outcome through the clear callback and must reload or clear rows itself.
     */
    public void clearPurchases() {
        RequestParams params = HttpClientManager.newRequest();
        HttpClientManager.getClient().put(getActivity(),
                ApiRequestParams.apiUrl("/purchase/empty"), params, new EmptyCallback() {
                    @Override
                    public void onFailure(int statusCode, String content) {
                        ToastUtils.show(getActivity(), "清除采购单失败！");
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        String message = JsonUtils.getString(JsonUtils.toJsonObject(content), "message");
                        if ("OK".equals(message)) {
                            ToastUtils.show(getActivity(), "成功！");
                            if (clearCallback != null)
                                clearCallback.onClearFinished(true);
                        } else {
                            if (clearCallback != null)
                                clearCallback.onClearFinished(false);
                            ToastUtils.show(getActivity(), "失败！");
                        }
                    }
                });
    }

    /**
     * Marks every purchase on the server with the given star value and leaves local items
     * unchanged; the result is reported through the clear callback, not the read callback.
     */
    public void markAllRead(int star) {
        String url = ApiRequestParams.apiUrl("/purchase/mark/all/read");
        RequestParams params = HttpClientManager.newRequestWithParam("star", star);
        LogUtils.debug("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String content) {

            }

            @Override
            public void onSuccess(int statusCode, String content) {
                String message = JsonUtils.getString(JsonUtils.toJsonObject(content), "message");
                if ("OK".equals(message)) {
                    ToastUtils.show(getActivity(), "成功！");
                    ToastUtils.show(getActivity(), "成功！");
                    if (clearCallback != null)
                        clearCallback.onClearFinished(true);
                } else {
                    if (clearCallback != null)
                        clearCallback.onClearFinished(false);
                    ToastUtils.show(getActivity(), "失败！");
                }
            }
        });
    }

    /**
     * Turns checked list positions into items via getItem before the request, so positions must
     * still match the current list order.
     */
    public void markSelectedRead(ArrayList<Integer> checked, int star) {
        Purchase[] items = new Purchase[checked.size()];
        for (int i = 0; i < checked.size(); i++) {
            items[i] = getItem(checked.get(i));
        }
        markAsRead(items, star);
    }

    public void setClearCallback(ClearCallback clearCallback) {
        this.clearCallback = clearCallback;
    }

    public void setReadCallback(ReadCallback readCallback) {
        this.readCallback = readCallback;
    }

    /**
     * Edit mode is the base adapter's editable flag; getView and the row click both read it to
     * switch between selecting and opening rows.
     */
    public void setEditMode(boolean editMode) {
        setEditable(editMode);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Called by the base adapter with selected positions; they are resolved to items before the
     * asynchronous delete so that later list changes do not shift them.
     */
    @Override
    public void deleteItems(ArrayList<Integer> items) {
        Purchase[] purchases = new Purchase[items.size()];
        for (int i = 0; i < items.size(); i++) {
            purchases[i] = getItem(items.get(i));
        }
        deletePurchases(purchases);
    }

    /**
     * Binds one row; returns null when the adapter has no activity, since both inflation and
     * highlighting need it as a context.
     */
    @Override
    public View getView(final int position, View view, ViewGroup group) {
        if (getActivity() == null) {
            return null;
        }
        // 判断convertView的状态来提高ListView运行速度
        ViewHolder2 holder;
        // A new row is inflated and wired only once; recycled views reuse the holder stored in
        // their tag, so the listeners are attached only once per view.
        if (view == null) {
            holder = new ViewHolder2();
            // 获得ViewHolder对象
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_purchase_list, group, false);
            holder.scroller = (LovelyScroller) view.findViewById(R.id.item_dsd_scroller);
            holder.stateIcon = (ImageView) view.findViewById(R.id.item_iv_state);
            holder.notReadPointer = (DuPointer) view.findViewById(R.id.item_dp_not_read);
            holder.nameView = (TextView) view.findViewById(R.id.item_tv_name);
            holder.dateView = (TextView) view.findViewById(R.id.item_tv_date);
            holder.contentView = (TextView) view.findViewById(R.id.item_tv_content);
            holder.limitTimeView = (TextView) view.findViewById(R.id.item_tv_limit_time);
            holder.reportStateView = (TextView) view.findViewById(R.id.item_tv_report_state);
            holder.deleteView = (TextView) view.findViewById(R.id.item_tv_delete);
            holder.countView = (TextView) view.findViewById(R.id.item_tv_count);
            holder.doItNowView = (TextView) view.findViewById(R.id.item_tv_do_it_now);
            // The swipe container, the delete button and the action button share one listener,
            // which tells them apart by view id.
            holder.scroller.setOnClickListener(holder.clickListener);
            holder.deleteView.setOnClickListener(holder.clickListener);
            holder.doItNowView.setOnClickListener(holder.clickListener);

            holder.bind(view);
            holder.setVisible(true);
            view.setTag(holder);
        } else {
            holder = (ViewHolder2) view.getTag();
        }
        // Recycled rows may still be swiped open from their previous item, so each bind closes the
        // scroller first.
        holder.scroller.close();
        // The shared listener is re-pointed at this position on every bind; without this a tap
        // would act on the item the view showed before.
        holder.clickListener.setPosition(position);

        Purchase data = getItem(position);
        if (data != null) {
            // The selection icon appears only in edit mode, with its image showing the item's
            // checked flag.
            if (isEditable()) {
                if (data.isChecked()) {
                    holder.stateIcon.setImageResource(R.drawable.icon_select_pressed);
                } else {
                    holder.stateIcon.setImageResource(R.drawable.icon_select_normal);
                }
                holder.stateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.stateIcon.setVisibility(View.GONE);
            }
            if (data.getUnread() == 1) {
                holder.notReadPointer.setVisibility(View.VISIBLE);
            } else {
                holder.notReadPointer.setVisibility(View.INVISIBLE);
            }
            int currentTextColor;
            Drawable currentBackground;
            int currentButtonTextColor;
            // Quote state sets the defaults: no quotes gives green text and a green "quote now"
            // button, any quote gives gray status text and an orange "view quote" button.
            if (data.getQuote_count() == 0) {
                currentTextColor = colorGreen;
                holder.reportStateView.setText("未报价");
                holder.doItNowView.setText("立即报价");
                currentButtonTextColor = colorGreen;
                currentBackground = greenBackground;
            } else {
                currentTextColor = colorGray;
                holder.reportStateView.setText("已报价");
                holder.doItNowView.setText("查看报价");
                currentButtonTextColor = colorOrange;
                currentBackground = orangeBackground;
            }

            // A positive day count keeps the quote-state colours and shows the remaining days;
            // zero or less overrides every colour to gray and the label to ended, whatever the
            // quote state.
            int intervalTime = data.calculateIntervalTime();
            if (intervalTime > 0) {
                // For 5 days left this builds "还剩 5 天" before the highlight range is applied.
                String mTime = "还剩 " + intervalTime + " 天";
                holder.limitTimeView.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, mTime, 3, -2));

                int quantity = data.getQuantity();
                String unit = data.getUnit();
                // A null unit becomes empty so that its length can give the highlight offsets;
                // with unit "株" and quantity 20 the text is "20 株" and the offsets are -1 and 1.
                if (unit == null) {
                    unit = "";
                }
                holder.countView.setTextColor(colorGreen);
                holder.countView.setText(TextUtil.highlightRange(getActivity(), R.color.rgb_a5a5a5, quantity + " " + unit, -unit.length(), unit.length()));
                holder.nameView.setTextColor(colorBlack);
            } else {
                currentButtonTextColor = currentTextColor = colorGray;
                currentBackground = grayBackground;

                holder.limitTimeView.setText("已结束");
                holder.limitTimeView.setTextColor(currentTextColor);
                holder.countView.setText(data.getQuantity() + " " + data.getUnit());
                holder.countView.setTextColor(currentTextColor);
                holder.nameView.setTextColor(currentTextColor);
            }

            holder.nameView.setText(data.getPlant_name());

            // These run after both branches, so the colour the expiry branch picked wins over the
            // quote-state colour.
            holder.reportStateView.setTextColor(currentTextColor);
            holder.doItNowView.setTextColor(currentButtonTextColor);
            ColorUtils.setBackground(holder.doItNowView, currentBackground);

            // Builds the content line from plant type, chest diameter, height, crown range and
            // ground diameter in that order; each part that is zero or less, or out of range, is
            // skipped.
            StringBuilder builder = new StringBuilder();
            double crownRange = data.getCrown_range();
            double chestDiameter = data.getChest_diameter();
            double height = data.getHeight();
            double groundDiameter = data.getGround_diameter();
            int plantState = data.getPlant_state();
            // plantState is 1-based into plantTypes: 1 selects plantTypes[0], while 0, negatives
            // or values past the array length add nothing.
            if ((plantState > 0) && (plantState <= AppConstants.plantTypes.length)) {
                builder.append(AppConstants.plantTypes[plantState - 1]);
                builder.append(" ");
            }
            if (chestDiameter > 0) {
                builder.append("胸径");
                // Stored measurements are divided by ten before formatting, so a stored 125 is
                // passed to the formatter as 12.5.
                builder.append(AppConstants.integerFormat.format(chestDiameter / 10.0));
                builder.append(" ");
            }
            if (height > 0) {
                builder.append("高度");
                builder.append(AppConstants.integerFormat.format(height / 10.0));
                builder.append(" ");
            }
            if (crownRange > 0) {
                builder.append("冠幅");
                builder.append(AppConstants.integerFormat.format(crownRange / 10.0));
                builder.append(" ");
            }
            if (groundDiameter > 0) {
                builder.append("地径");
                builder.append(AppConstants.integerFormat.format(groundDiameter / 10.0));
                builder.append(" ");
            }

            // The remark comes last, after the trailing space of the last spec part.
            builder.append(data.getRemark());

            holder.dateView.setText(ToastUtils.formatDate(data.getDeliver_time()));
            holder.contentView.setText(builder);
        }

        return view;
    }

    /**
     * Row view cache; each holder owns its own click listener, so recycled rows keep one listener
     * whose position is updated on bind.
     */
    private class ViewHolder2 extends AbsAdapter.DividerHolder {
        private LovelyScroller scroller;
        private ImageView stateIcon;
        private DuPointer notReadPointer;
        private TextView nameView;
        private TextView dateView;
        private TextView contentView;
        private TextView limitTimeView;
        private TextView reportStateView;
        private TextView deleteView;
        private OnClick clickListener = new OnClick();
        private TextView countView;
        private TextView doItNowView;
    }

    /**
     * Row click handler whose position is updated from getView; it looks up the item again at
     * click time, so it acts on the current list contents.
     */
    private class OnClick implements View.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            Purchase data = getItem(position);
            switch (view.getId()) {
                case R.id.item_dsd_scroller:
                    LovelyScroller scroller = (LovelyScroller) view;
                    // A tap that ends a swipe, or lands on an opened or still-settling row, neither
                    // toggles nor opens it.
                    if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                        break;
                    }
                    // In edit mode a tap flips the checked flag, redraws and notifies the
                    // selection listener so the owner can update selection-dependent controls.
                    if (isEditable()) {
                        data.setChecked(!data.isChecked());
                        notifyDataSetChanged();
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged();
                        }
                    } else {
                        // Opening the detail clears the unread flag only locally, with no server
                        // request here; the list position is both an extra and the request code,
                        // so the result can be matched to its row.
                        data.setUnread(0);
                        notifyDataSetChanged();
                        getActivity().startActivityForResult(new Intent(getActivity(), PurchaseDetailActivity.class)
                                .putExtra("PURCHASE_INFO", data)
                                .putExtra("LIST_POS", position), position);
                    }
                    break;
                case R.id.item_tv_do_it_now: {
                    if (data == null) {
                        break;
                    }
                    // A quote count of zero or less chooses by time left: positive days open the
                    // quote form with the list position, and expired items open the expired-price
                    // screen; items that already have quotes open the user's quote view.
                    if (data.getQuote_count() <= 0) {
                        int intervalTime = data.calculateIntervalTime();
                        if (intervalTime > 0) {
                            getActivity().startActivity(new Intent(getActivity(),
                                    SendReportPriceActivity.class)
                                    .putExtra("PURCHASE_INFO", data)
                                    .putExtra("LIST_POS", position));
                        } else {
                            getActivity().startActivity(new Intent(getActivity(),
                                    ReportDeadPriceActivity.class)
                                    .putExtra("PURCHASE_INFO", data));
                        }
                    } else {
                        getActivity().startActivity(new Intent(getActivity(),
                                MyReportPriceActivity.class)
                                .putExtra("PURCHASE_INFO", data));
                    }
                }
                break;
                // The swipe-revealed delete removes just this row's item through the same
                // server-first delete path.
                case R.id.item_tv_delete:
                    deletePurchases(data);
                    break;
            }
        }

    }

    /**
     * Receives whether a mark-as-read request got an "OK" reply; nothing is called when the
     * request fails at the network level.
     */
    public interface ReadCallback {
        void onReadFinished(boolean success);
    }

    /**
     * Receives the outcome of the clear request and of mark-all-read, both of which report here.
     */
    public interface ClearCallback {
        void onClearFinished(boolean success);
    }

    /**
     * Called after each checked-flag toggle in edit mode, with no arguments; the receiver reads
     * the selection state itself.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }
}
