/*
 * Shows received entrust items in a list where each row can be swiped, deleted, accepted, opened
 * or checked, and keeps the rows in step with the server. Each action sends a PUT through
 * HttpClientManager and parses the reply as JSON. Local items change only when the reply's
 * "message" field equals "OK"; until then the list is left as it was. Edit mode is switched on by
 * a long press; while it is on, a row tap toggles the item's checked flag instead of opening its
 * detail screen. Callers learn the outcome of bulk actions through the three listener interfaces
 * set on the adapter.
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
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.ReceivedAuthorizeDetailActivity;
import com.weltario.miaomubao.activity.SessionActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Authorize;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.PhoneUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Row state such as checked and unread lives on each Authorize item, so getView rebuilds a
 * recycled row entirely from its item.
 */
public class ReceivedAuthorizeAdapter extends AbsAdapterEditable<Authorize> {

    /**
     * readListener gets markStarred outcomes, actionListener gets clearEntrusts and markAllRead
     * outcomes, and selectionListener3 is told whenever a tap changes a checked flag.
     */
    private ReadListener readListener;
    private ActionListener actionListener;
    private SelectionListener selectionListener3;
    /**
     * The drawables and colors are resolved once in the constructor, so getView reuses them on
     * every bind instead of looking up resources for each row.
     */
    private final Drawable greenDrawable;
    private final Drawable blueDrawable;
    private final Drawable orangeDrawable;
    private final Drawable grayDrawable;

    private final int greenColor;
    private final int blueColor;
    private final int orangeColor;
    private final int grayColor;
    private final int blackColor;

    public ReceivedAuthorizeAdapter(Activity activity, List<Authorize> list) {
        super(activity, list);
        greenDrawable = ColorUtils.getDrawable(activity, R.drawable.shape_green_round_alpha);
        blueDrawable = ColorUtils.getDrawable(activity, R.drawable.shape_blue_round_alpha);
        orangeDrawable = ColorUtils.getDrawable(activity, R.drawable.shape_orange_round_alpha);
        grayDrawable = ColorUtils.getDrawable(activity, R.drawable.shape_gray_round_alpha);
        greenColor = ColorUtils.getColor(activity, R.color.green_g155_main);
        blueColor = ColorUtils.getColor(activity, R.color.blue_b233);
        orangeColor = ColorUtils.getColor(activity, R.color.orange_r255g96b28);
        grayColor = ColorUtils.getColor(activity, R.color.rgb_a5a5a5);
        blackColor = ColorUtils.getColor(activity, R.color.black_rgb30);
    }

    /**
     * Deletes the items at the given positions, used by the swipe-revealed delete button; with no
     * positions it returns without sending a request.
     */
    private void deleteByPositions(int... positions) {
        if (positions == null || positions.length == 0) return;
        // The items are captured now, before the request starts, so the success callback removes
        // the same objects even if positions have shifted by then.
        final Authorize[] authorizes = new Authorize[positions.length];
        final int[] ids = new int[positions.length];
        for (int i = 0; i < positions.length; i++) {
            authorizes[i] = getItem(positions[i]);
            ids[i] = authorizes[i].getId();
        }
        HttpClientManager.getClient().put(getActivity(), ApiRequestParams.apiUrl("/user/entrust/delete"), ApiRequestParams.idListParams(ids), new EmptyCallback() {
            @Override
            public void onFailure(int code, String content) {
                ToastUtils.show(getActivity(), "删除失败！");
            }

            @Override
            public void onSuccess(int code, String content) {
                // Only a reply whose "message" equals "OK" counts as success; any other JSON reply
                // is treated like a network failure and the list is left unchanged.
                String result = JsonUtils.getString(JsonUtils.parse(content), "message");
                if ("OK".equals(result)) {
                    ToastUtils.show(getActivity(), "删除成功！");
                    // Removal uses List.remove(Object), so it matches by equals and does not
                    // depend on where the item now sits.
                    for (Authorize authorize : authorizes)
                        getItems().remove(authorize);
                    notifySelection(null);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.show(getActivity(), "删除失败！");
                }
            }
        });
    }

    /**
     * Same delete request as deleteByPositions, but it starts from items; an empty array is not
     * rejected, so it still sends a request with no ids, and only null returns early.
     */
    private void deleteAuthorizes(Authorize... selected) {
        if (selected == null) return;
        int[] ids = new int[selected.length];
        for (int i = 0; i < selected.length; i++)
            ids[i] = selected[i].getId();
        String url = ApiRequestParams.apiUrl("/user/entrust/delete");
        HttpRequest.RequestParams params = ApiRequestParams.idListParams(ids);
        LogUtils.debug("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String content) {
                ToastUtils.show(getActivity(), "删除失败！");
            }

            @Override
            public void onSuccess(int code, String content) {
                String result = JsonUtils.getString(JsonUtils.parse(content), "message");
                if ("OK".equals(result)) {
                    ToastUtils.show(getActivity(), "删除成功！");
                    for (Authorize authorize : selected)
                        getItems().remove(authorize);
                    notifySelection(null);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.show(getActivity(), "删除失败！");
                }
            }
        });
    }

    /**
     * Sends every selected id with the chosen star value; when selected is null or empty, only the
     * star parameter is sent.
     */
    private void markStarred(Authorize[] selected, final int star) {
        String url = ApiRequestParams.apiUrl("/entrust/mark/id/read");
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        if (selected != null && selected.length > 0)
            for (int i = 0; i < selected.length; i++)
                params.put("id", selected[i].getId());
        params.put("star", star);
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            // A network failure shows nothing and does not call readListener, so the caller gets a
            // result only when a reply arrives.
            @Override
            public void onFailure(int code, String content) {
            }

            @Override
            public void onSuccess(int code, String content) {
                String result = JsonUtils.getString(JsonUtils.parse(content), "message");
                if ("OK".equals(result)) {
                    ToastUtils.show(getActivity(), "成功！");
                    // On success the star value is written into the unread flag of the items
                    // checked now, which are looked up again rather than taken from the array that
                    // was sent.
                    setUnreadForChecked(star);
                    if (readListener != null) {
                        readListener.onResult(true);
                    }
                } else {
                    if (readListener != null) {
                        readListener.onResult(false);
                    }
                    ToastUtils.show(getActivity(), "失败！");
                }
            }
        });
    }

    /**
     * Called when a row is opened; the detail screen starts at once, and the unread dot is cleared
     * only after the server confirms.
     */
    private void markRead(final Authorize authorize) {
        String url = ApiRequestParams.apiUrl("/entrust/mark/read");
        HttpRequest.RequestParams params = ApiRequestParams.sidQueryParams(authorize.getSid());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String content) {
            }

            @Override
            public void onSuccess(int code, String content) {
                String result = JsonUtils.getString(JsonUtils.parse(content), "message");
                if ("OK".equals(result)) {
                    authorize.setUnread(0);
                    notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Applies one unread value to every item checked at this moment and redraws; positions that
     * now return no item are skipped.
     */
    private void setUnreadForChecked(int unread) {
        List<Integer> checkedPos = getCheckedPositions();
        for (Integer pos : checkedPos) {
            Authorize authorize = getItem(pos);
            if (authorize != null) {
                authorize.setUnread(unread);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Accepts one entrust, identified by its sid; a null item returns without sending anything.
     */
    private void acceptEntrust(final Authorize authorize) {
        if (authorize == null) return;
        String url = ApiRequestParams.apiUrl("/entrust/accept/create");
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        params.put("sid", authorize.getSid());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String content) {
            }

            @Override
            public void onSuccess(int code, String content) {
                String result = JsonUtils.getString(JsonUtils.parse(content), "message");
                if ("OK".equals(result)) {
                    // Setting accept_state to 1 makes the next bind show the row as accepted, with
                    // message and phone buttons in place of the accept button.
                    authorize.setAccept_state(1);
                    notifyDataSetChanged();
                    ToastUtils.show(getActivity(), "接受成功！可以开始询价");
                } else {
                    ToastUtils.show(getActivity(), "接受失败！");
                }
            }
        });
    }

    /**
     * Maps the base class's checked positions to items first, so the delete works on items and not
     * on indexes that might change.
     */
    @Override
    public void deleteItems(ArrayList<Integer> items) {
        Authorize[] selected = new Authorize[items.size()];
        for (int i = 0; i < items.size(); i++)
            selected[i] = getItem(items.get(i));
        deleteAuthorizes(selected);
    }

    /**
     * Asks the server to empty the received entrusts. The local list is not touched here;
     * actionListener is told the result, and a failed network call only shows a toast.
     */
    public void clearEntrusts() {
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        HttpClientManager.getClient().put(getActivity(), ApiRequestParams.apiUrl("/user/entrust/empty"), params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String content) {
                ToastUtils.show(getActivity(), "清除失败！");
            }

            @Override
            public void onSuccess(int code, String content) {
                String result = JsonUtils.getString(JsonUtils.parse(content), "message");
                if ("OK".equals(result)) {
                    ToastUtils.show(getActivity(), "成功！");
                    if (actionListener != null) {
                        actionListener.onResult(true);
                    }
                } else {
                    if (actionListener != null) {
                        actionListener.onResult(false);
                    }
                    ToastUtils.show(getActivity(), "失败！");
                }
            }
        });
    }

    /**
     * Marks every received entrust on the server with the given star value. Local items are not
     * updated here, so actionListener must reload or refresh the list.
     */
    public void markAllRead(final int star) {
        String url = ApiRequestParams.apiUrl("/entrust/mark/all/read");
        HttpRequest.RequestParams params = HttpClientManager.newRequestWithParam("star",star);
        LogUtils.debug("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String content) {
            }

            @Override
            public void onSuccess(int code, String content) {
                String result = JsonUtils.getString(JsonUtils.parse(content), "message");
                if ("OK".equals(result)) {
                    ToastUtils.show(getActivity(), "成功！");
                    if (actionListener != null) {
                        actionListener.onResult(true);
                    }
                } else {
                    if (actionListener != null) {
                        actionListener.onResult(false);
                    }
                    ToastUtils.show(getActivity(), "失败！");
                }
            }
        });
    }

    /**
     * Turns the checked positions into items and passes them on to markStarred; an empty list
     * still sends a request with only the star value.
     */
    public void markStarredByPositions(ArrayList<Integer> checkedPositions, int star) {
        Authorize[] authorizes = new Authorize[checkedPositions.size()];
        for (int i = 0; i < checkedPositions.size(); i++)
            authorizes[i] = getItem(checkedPositions.get(i));
        markStarred(authorizes, star);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setReadListener(ReadListener readListener) {
        this.readListener = readListener;
    }

    /**
     * Public name for the base class's editable flag; the rows take the change only on the next
     * notifyDataSetChanged.
     */
    public void setEditMode(boolean editMode) {
        setEditable(editMode);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener3 = listener;
    }

    /**
     * Returns null when the adapter no longer has an activity; otherwise it reuses the row's
     * holder through the view tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getActivity() == null) return null;
        ItemViewHolder holder;
        View view;
        // Views are looked up and listeners attached only when a row is first inflated; recycled
        // rows keep them and only rebind data below.
        if (convertView == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_received_authorize_list, parent, false);
            holder = new ItemViewHolder();
            holder.notReadDot = (DuPointer) view.findViewById(R.id.item_dp_not_read);
            holder.scroller = (LovelyScroller) view.findViewById(R.id.item_dsd_scroller);
            holder.image = (RoundedImageView) view.findViewById(R.id.item_riv_image);

            holder.nameView = (TextView) view.findViewById(R.id.item_tv_name);
            holder.dateView = (TextView) view.findViewById(R.id.item_tv_date);
            holder.priceView = (TextView) view.findViewById(R.id.item_tv_price);
            holder.unitView = (TextView) view.findViewById(R.id.item_tv_unit);
            holder.limitTimeView = (TextView) view.findViewById(R.id.item_tv_limit_time);
            holder.percentView = (TextView) view.findViewById(R.id.item_tv_percent);
            holder.deleteView = (TextView) view.findViewById(R.id.item_tv_delete);
            holder.stateIcon = (ImageView) view.findViewById(R.id.item_iv_state);
            holder.countView = (TextView) view.findViewById(R.id.item_tv_count);
            holder.reportStateView = (TextView) view.findViewById(R.id.item_tv_report_state);
            holder.doItNowFirstView = (TextView) view.findViewById(R.id.item_tv_do_it_now0);
            holder.doItNowSecondView = (TextView) view.findViewById(R.id.item_tv_do_it_now1);
            holder.contentView = (TextView) view.findViewById(R.id.item_tv_content);

            holder.scroller.setScrollerEnable(true);
            holder.deleteView.setOnClickListener(holder.clickListener);
            holder.scroller.setOnLongClickListener(holder.longClickListener);
            holder.scroller.setOnClickListener(holder.clickListener);
            holder.doItNowFirstView.setOnClickListener(holder.clickListener);
            holder.doItNowSecondView.setOnClickListener(holder.clickListener);

            holder.bind(view);
            holder.setVisible(true);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ItemViewHolder) convertView.getTag();
        }

        final Authorize item = getItem(position);
        // Each holder has one click and one long-click listener, so their position must be reset
        // on every bind or a recycled row would act on its old item.
        holder.clickListener.setPosition(position);
        holder.longClickListener.setPosition(position);
        if (item != null) {

            // The check icon appears only in edit mode, and it shows the item's own checked flag,
            // so it needs no separate selection list.
            if (isEditable()) {
                if (item.isChecked()) {
                    holder.stateIcon.setImageResource(R.drawable.icon_select_pressed);
                } else {
                    holder.stateIcon.setImageResource(R.drawable.icon_select_normal);
                }
                holder.stateIcon.setVisibility(View.VISIBLE);
            } else {
                holder.stateIcon.setVisibility(View.GONE);
            }

            List<Media_> list = item.getMediaList();
            // With no media the image view is cleared, so a recycled row does not keep showing the
            // previous item's picture.
            if (list.size() > 0) {
                // Only the first media entry is shown, with its url made absolute by
                // ToastUtils.toFullUrl before loading.
                Media_ media_ = list.get(0);
                ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(media_.getUrl()), holder.image);
            } else {
                ImageLoader.getInstance().cancelDisplayTask(holder.image);
                holder.image.setImageDrawable(null);
            }

            holder.nameView.setText(item.getPlant_name());
            // A missing unit falls back to a fixed default word, so the price suffix and the count
            // suffix are never "null".
            String unit = item.getUnit();
            if (unit==null){
                unit = "棵";
            }
            StringBuilder sb = new StringBuilder();
            double crown_range = item.getCrown_range();
            double chest_diameter = item.getChest_diameter();
            double height = item.getHeight();
            double ground_diameter = item.getGround_diameter();
            double price = item.getPrice();
            // Each size is divided by 10 before formatting and is skipped when zero or negative;
            // for example, a crown_range of 350 is formatted from 35.0, and a row with only height
            // set shows just that one part.
            if (crown_range>0) {
                sb.append("冠幅").append(AppConstants.integerFormat.format(crown_range/10)).append(" ");
            }
            if (chest_diameter>0){
                sb.append("胸径").append(AppConstants.integerFormat.format(chest_diameter/10)).append(" ");
            }
            if (height>0) {
                sb.append("高度").append(AppConstants.integerFormat.format(height/10)).append(" ");
            }
            if (ground_diameter>0){
                sb.append("地径").append(AppConstants.integerFormat.format(ground_diameter/10));
            }
            // The price is divided by 100 before formatting, so a stored 12345 is passed to
            // priceFormat as 123.45.
            holder.priceView.setText(AppConstants.priceFormat.format(price/100));
            holder.contentView.setText(sb.toString());
            holder.unitView.setText("元/"+unit);

            // colorMang and drawableMang style the first button, colorA the state label, and
            // drawableB and colorC the second button; each branch below sets them according to the
            // accept state and whether the item has expired.
            int colorMang = blueColor;
            Drawable drawableMang = blueDrawable;
            int colorA;
            Drawable drawableB;
            int colorC;
            // Not yet accepted: the first button is hidden and the second one offers to accept,
            // both in green.
            if (item.getAccept_state() == 0) {
                holder.reportStateView.setText("未接受");
                colorA = greenColor;
                holder.doItNowFirstView.setVisibility(View.GONE);
                drawableB = greenDrawable;
                colorC = greenColor;
                holder.doItNowSecondView.setText("接受委托");
            } else {
                holder.reportStateView.setText("已接受");
                colorA = grayColor;
                drawableB = orangeDrawable;
                colorC = orangeColor;
                holder.doItNowFirstView.setVisibility(View.VISIBLE);
                holder.doItNowFirstView.setText("私信询价");
                holder.doItNowSecondView.setText("电话咨询");
            }

            holder.dateView.setText(ToastUtils.formatDate(item.getDeliver_time()));
            holder.percentView.setText(item.getCommission() + "%");

            int valid;
            // calculateValid is read once; a value above zero means days remain, and zero or less
            // means the item has ended.
            if ((valid = item.calculateValid()) > 0) {
                holder.nameView.setTextColor(blackColor);
                // For valid 5 the text is 还剩5天; the 2 passed in is the length of the two-character
                // prefix, and the offsets go to TextUtil.highlightRange as they stand.
                holder.limitTimeView.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, "还剩" + valid + "天", 2, -1));
                // The end offset is the negative length of the unit, so it follows custom units as
                // well as the default one.
                holder.countView.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, item.getQuantity() + " " + unit, 0, -unit.length()));
            } else {
                // An expired item that was never accepted turns fully gray, while an expired
                // accepted item keeps its orange second button so the phone action still looks
                // available.
                if (item.getAccept_state() == 0) {
                    colorMang = grayColor;
                    drawableMang = grayDrawable;
                    colorA = colorMang;
                    colorC = colorMang;
                    drawableB = drawableMang;
                }else {
                    colorA = grayColor;
                    drawableB = orangeDrawable;
                    colorC = orangeColor;
                }
                holder.countView.setText(item.getQuantity() + " " + unit);
                holder.limitTimeView.setText("已结束");
                holder.nameView.setTextColor(grayColor);
                holder.percentView.setTextColor(grayColor);
                holder.priceView.setTextColor(grayColor);
                holder.reportStateView.setTextColor(grayColor);
            }
            // These calls run after both branches, so the colors picked above always decide the
            // final state-label and button styling.
            holder.reportStateView.setTextColor(colorA);
            holder.doItNowFirstView.setTextColor(colorMang);
            holder.doItNowSecondView.setTextColor(colorC);
            ColorUtils.setBackground(holder.doItNowFirstView, drawableMang);
            ColorUtils.setBackground(holder.doItNowSecondView, drawableB);

            // Only an unread value of exactly 1 shows the dot; INVISIBLE keeps its space, so the
            // row layout does not shift.
            if (item.getUnread() == 1) {
                holder.notReadDot.setVisibility(View.VISIBLE);
            } else {
                holder.notReadDot.setVisibility(View.INVISIBLE);
            }
        }
        return view;

    }

    /**
     * Called after a tap in edit mode flips an item's checked flag.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }

    /**
     * Result of clearEntrusts or markAllRead; true only when the server replied "OK".
     */
    public interface ActionListener {
        void onResult(boolean success);
    }

    /**
     * Result of markStarred; true only when the server replied "OK".
     */
    public interface ReadListener {
        void onResult(boolean success);
    }

    /**
     * Caches one row's views so a recycled row needs no findViewById calls.
     */
    private class ItemViewHolder extends AbsAdapter.DividerHolder {
        private DuPointer notReadDot;
        private LovelyScroller scroller;
        private RoundedImageView image;
        private TextView nameView;
        private TextView priceView;
        private TextView dateView;
        private TextView unitView;
        private TextView limitTimeView;
        private TextView percentView;
        private TextView deleteView;
        private ImageView stateIcon;
        private TextView countView;
        private TextView reportStateView;
        private TextView doItNowFirstView;
        private TextView doItNowSecondView;
        private TextView contentView;

        /**
         * Created once for each holder and shared by all of that row's clickable views; onClick
         * tells them apart by view id.
         */
        private OnClick clickListener = new OnClick();
        private LongClick longClickListener = new LongClick();
    }

    /**
     * A long press on a row switches edit mode on or off for the whole list.
     */
    private class LongClick implements View.OnLongClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // The new mode is applied and every row redrawn first; then the pressed position and
            // mode are passed to notifyItemChecked.
            boolean mode = !isEditable();
            setEditable(mode);
            notifyDataSetChanged();
            notifyItemChecked(position, mode);
            // Returning true consumes the long press, so the scroller's normal click does not also
            // fire.
            return true;
        }
    }

    /**
     * Handles delete, both action buttons and row taps for the position set at the last bind.
     */
    private class OnClick implements View.OnClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The item is looked up at click time from the stored position, so it reflects the
            // list as it is now.
            Authorize authorize = getItem(position);
            Intent intent;
            switch (v.getId()) {
                case R.id.item_tv_delete:
                    if (authorize != null) {
                        deleteByPositions(position);
                    }
                    break;
                case R.id.item_tv_do_it_now0:
                    if (authorize != null) {
                        intent = new Intent(getActivity(), SessionActivity.class);
                        intent.putExtra("CURRENT_TALKING_USER", authorize.getCreate_user());
                        getActivity().startActivity(intent);
                    }
                    break;
                // Accepts only when the item is unaccepted and still valid; otherwise it phones
                // the creator, but only for an accepted item with a creator. An unaccepted expired
                // item does nothing.
                case R.id.item_tv_do_it_now1:
                    if (authorize != null) {
                        if (authorize.getAccept_state() == 0 && authorize.calculateValid() > 0) {
                            acceptEntrust(authorize);
                        } else {
                            if (authorize.getCreate_user() != null) {
                                if (authorize.getAccept_state()==1) {
                                    PhoneUtils.call(getActivity(), authorize.getCreate_user().getTelephone());
                                }
                            }
                        }
                    }
                    break;
                // A tap on the row body itself, as opposed to one of its buttons.
                case R.id.item_dsd_scroller:
                    LovelyScroller scroller = (LovelyScroller) v;
                    // A tap that ends a swipe, or lands on an opened or still-settling row, neither
                    // toggles nor opens it.
                    if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                        break;
                    }
                    // In edit mode the tap toggles the check and redraws, and it does not open the
                    // detail screen.
                    if (isEditable()) {
                        authorize.setChecked(!authorize.isChecked());
                        notifyDataSetChanged();
                        if (selectionListener3 != null)
                            selectionListener3.onSelectionChanged();
                    } else {
                        // The read request is sent without waiting, and the detail screen opens
                        // right away with the item as an extra.
                        markRead(authorize);
                        intent = new Intent(getActivity(), ReceivedAuthorizeDetailActivity.class)
                                .putExtra("AUTHORIZE_INFO", authorize);
                        // The row position is passed as the request code, so the returning result
                        // can be matched to this row.
                        getActivity().startActivityForResult(intent, position);
                    }
                    break;
            }
        }
    }

}
