/*
 * Shows the current user's price quotes as list rows and sends star, read and delete changes for
 * them to the server. getView fills one recycled row per quote through a QuoteViewHolder, and each
 * holder's OnClick listener carries the row position and routes taps to chat, phone call, the
 * quoting user's page, the quote detail screen, the "more" callback or deleteQuote. Batch actions
 * take positions from the caller, build a quote array and issue an HTTP PUT; on an "OK" message
 * the local items change, checks are cleared and the matching listener gets the result. Selection
 * state lives on each PQuote (isChecked) and is read back through getCheckedPositions from
 * AbsAdapterEditable.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.DuPointer;
import com.weltario.components.LovelyScroller;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.activity.ReportPriceDetail2Activity;
import com.weltario.miaomubao.activity.SessionActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest.RequestParams;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.PhoneUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of PQuote; rows show a check icon only while the inherited editable flag is
 * on, and tapping a row then toggles its check instead of opening the detail.
 */
public class MyQuoteAdapter extends AbsAdapterEditable<PQuote> {

    /**
     * Told whether a starQuotes request came back with an "OK" message; stays null until
     * setStarListener is called, and the null checks skip it then.
     */
    private StarListener starListener;
    /**
     * Receives the outcome of markAllRead; set through setAllReadListener.
     */
    private AllReadListener allReadListener;
    /**
     * Receives the outcome of markQuotesRead, which readSelected starts; set through
     * setReadListener.
     */
    private ReadListener readListener;
    /**
     * Called with the tapped view and row position when the row's "more" area is clicked.
     */
    private OnItemMoreListener moreListener;
    /**
     * Called after each check toggle in edit mode, so the caller can refresh counts or buttons.
     */
    private SelectionListener selectionListener2;

    public MyQuoteAdapter(Activity activity, List<PQuote> list) {
        super(activity, list);
    }

    /**
     * Result callback for a star request: true when the reply's message field is "OK", false for
     * any other message.
     */
    public interface StarListener{
        void onResult(boolean success);
    }

    /**
     * Result callback for the mark-all-read request, with the same "OK" rule as the other
     * listeners.
     */
    public interface AllReadListener{
        void onResult(boolean success);
    }

    /**
     * Result callback for marking chosen quotes read.
     */
    public interface ReadListener{
        void onResult(boolean success);
    }

    /**
     * Notified when a row's checked state flips in edit mode.
     */
    public interface SelectionListener{
        void onChanged();
    }

    /**
     * Sends a delete for one quote by id; only after the server answers "OK" is the same quote
     * object removed from the items and the list redrawn, so a rejected delete leaves the row in
     * place with a failure toast.
     */
    private void deleteQuote(final PQuote quote){
        if (quote == null) return;
        String url = ApiRequestParams.apiUrl("/purchase/quote/delete");
        RequestParams params = ApiRequestParams.idValueParams(quote.getId());
        LogUtils.log("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // Parses the body as JSON and compares its "message" field with "OK"; any other
                // value, missing field included, counts as failure.
                if ("OK".equals(JsonUtils.getString(JsonUtils.parseObject(content), "message"))) {
                    ToastUtils.showToast(getActivity(), "删除成功！");
                    // Removes by object identity from the backing list, so the position of the
                    // tapped row does not matter by the time the reply arrives.
                    getItems().remove(quote);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(getActivity(), "删除失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

    /**
     * Posts the star value for a set of quotes; the request gets one "id" entry per quote, in
     * array order, and a null or empty array sends only the star value.
     */
    private void starQuotes(PQuote[] quotes, final int star){
        String url = ApiRequestParams.apiUrl("/purchase/quote/star");
        RequestParams params = HttpClientManager.newRequest();
        if (quotes != null && quotes.length>0){
            for (int i=0; i<quotes.length; i++){
                params.put("id", quotes[i].getId());
            }
        }

        // The star value is added after the ids, whatever the array held.
        params.put("star", star);
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // On "OK" the star value is written into the rows that are checked at reply time,
                // through updateStar, not into the quotes in the array.
                if ("OK".equals(JsonUtils.getString(JsonUtils.parseObject(content), "message"))) {
                    ToastUtils.showToast(getActivity(), "成功！");
                    updateStar(star);
                    if (null != starListener) {
                        starListener.onResult(true);
                    }

                } else {
                    if (null != starListener) {
                        starListener.onResult(false);
                    }
                    ToastUtils.showToast(getActivity(), "失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {
            }
        });
    }

    /**
     * Marks a set of quotes read through the per-id read endpoint, building the request the same
     * way as starQuotes: one "id" entry per quote plus the star value.
     */
    private void markQuotesRead(PQuote[] quotes, final int star){
        String url = ApiRequestParams.apiUrl("/purchase/quote/id/read");
        RequestParams params = HttpClientManager.newRequest();
        if (quotes != null && quotes.length>0){
            for (int i=0; i<quotes.length; i++){
                params.put("id", quotes[i].getId());
            }
        }

        params.put("star", star);
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if ("OK".equals(JsonUtils.getString(JsonUtils.parseObject(content), "message"))) {
                    ToastUtils.showToast(getActivity(), "成功！");
                    // On success the value goes into the unread field of the rows checked at reply
                    // time, and then all checks are cleared.
                    updateUnread(star);
                    if (null != readListener) {
                        readListener.onResult(true);
                    }

                } else {
                    if (null != readListener) {
                        readListener.onResult(false);
                    }
                    ToastUtils.showToast(getActivity(), "失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String content) {
            }
        });
    }

    /**
     * Writes value into the star field of every currently checked item, skipping positions whose
     * getItem returns null, then unchecks all rows and redraws.
     */
    private void updateStar(int value){
        ArrayList<Integer> list = getCheckedPositions();
        for (Integer i : list){
            PQuote f = getItem(i);
            if (f != null) f.setStar(value);
        }
        // Clearing the checks here ends the batch, so the next selection starts empty.
        setAllChecked(false);
        this.notifyDataSetChanged();
    }

    /**
     * Same pass as updateStar but sets the unread field; a value of 1 makes getView show the
     * not-read dot, and any other value hides it.
     */
    private void updateUnread(int value){
        ArrayList<Integer> list = getCheckedPositions();
        for (Integer i : list){
            PQuote f = getItem(i);
            if (f != null) f.setUnread(value);
        }
        setAllChecked(false);
        this.notifyDataSetChanged();
    }

    /**
     * Asks the server to mark every quote read, sending only the star parameter; it changes no
     * local item, so the caller has to reload or redraw after allReadListener reports true.
     */
    public void markAllRead(final int star){
        String url = ApiRequestParams.apiUrl("/purchase/quote/all/read");
        RequestParams params = HttpClientManager.newRequestWithParam("star", star);
        LogUtils.log("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                if ("OK".equals(JsonUtils.getString(JsonUtils.parseObject(content), "message"))) {
                    ToastUtils.showToast(getActivity(), "成功！");
                    ToastUtils.showToast(getActivity(), "成功！");
                    if (null != allReadListener) {
                        allReadListener.onResult(true);
                    }

                } else {
                    if (null != allReadListener) {
                        allReadListener.onResult(false);
                    }
                    ToastUtils.showToast(getActivity(), "失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String error) {

            }
        });
    }

    /**
     * Turns list positions into quotes in the same order, for example positions [3, 0] give the
     * array {item 3, item 0}, then hands them to markQuotesRead.
     */
    public void readSelected(List<Integer> positions, final int star){
        PQuote[] tempArray = new PQuote[positions.size()];
        for (int i=0; i<positions.size(); i++){
            tempArray[i] = getItem(positions.get(i));
        }
        markQuotesRead(tempArray, star);
    }

    public void setAllReadListener(AllReadListener listener){
        this.allReadListener = listener;
    }

    /**
     * Builds the quote array from positions just as readSelected does, then calls starQuotes with
     * the given star value.
     */
    public void starSelected(List<Integer> positions, final int star){
        PQuote[] tempArray = new PQuote[positions.size()];
        for (int i=0; i<positions.size(); i++){
            tempArray[i] = getItem(positions.get(i));
        }
        starQuotes(tempArray, star);
    }

    public void setStarListener(StarListener listener){
        this.starListener = listener;
    }

    public void setReadListener(ReadListener listener){
        this.readListener = listener;
    }

    /**
     * Public switch for edit mode; it forwards to the inherited setEditable, which getView and the
     * row tap read through isEditable.
     */
    public void setEditing(boolean value){
        setEditable(value);
    }

    /**
     * Declared for the editable base class; deletions from this adapter go through the per-row
     * delete button and deleteQuote.
     */
    @Override
    public void deleteItems(ArrayList<Integer> positions) {

    }

    /**
     * Builds or reuses a row: a new row is inflated and its views and click wiring are set up
     * once, and every call then rebinds the click position and all the data fields from the quote
     * at that position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Without an activity no layout can be inflated, so no view is returned.
        if (getActivity() == null){
            return null;
        }

        final QuoteViewHolder holder;
        // Click listeners are attached only when a row is first created; later rebinds change the
        // listener's position instead of attaching new ones.
        if (convertView == null) {
            holder = new QuoteViewHolder();
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_my_quote, parent,
                    false);
            holder.scroller = (LovelyScroller) convertView.findViewById(R.id.item_dsd_scroller);
            holder.notReadDot = (DuPointer) convertView.findViewById(R.id.item_dp_not_read);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.hasImageView = (ImageView) convertView.findViewById(R.id.item_iv_has_image);
            holder.dateView = (TextView) convertView.findViewById(R.id.item_tv_date);
            holder.contentView = (TextView) convertView.findViewById(R.id.item_tv_content);
            holder.deleteView = (TextView) convertView.findViewById(R.id.item_tv_delete);
            holder.countView = (TextView) convertView.findViewById(R.id.item_tv_count);
            holder.priceView = (TextView) convertView.findViewById(R.id.item_tv_price);
            holder.unitView = (TextView) convertView.findViewById(R.id.item_tv_unit);
            holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.ll_quote_check);
            holder.stateView = (ImageView) convertView.findViewById(R.id.item_iv_state);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_riv_avatar);
            holder.vipView = (ImageView) convertView.findViewById(R.id.item_iv_vip);
            holder.staredView = (ImageView) convertView.findViewById(R.id.item_iv_stared);
            holder.userNameView = (TextView) convertView.findViewById(R.id.item_tv_user_name);
            holder.enterpriseView = (TextView) convertView.findViewById(R.id.item_tv_enterprise);
            holder.callView = (TextView) convertView.findViewById(R.id.item_tv_call);
            holder.messageView = (TextView) convertView.findViewById(R.id.item_tv_message);

            View clickView = convertView.findViewById(R.id.item_ll_more);
            // showMoreButton is read only when a row is inflated, so a recycled row keeps the
            // visibility of the "more" area it was created with.
            if (this.showMoreButton){
                clickView.setOnClickListener(holder.clickListener);
            }else {
                clickView.setVisibility(View.GONE);
            }

            holder.avatarView.setOnClickListener(holder.clickListener);
            holder.callView.setOnClickListener(holder.clickListener);
            holder.messageView.setOnClickListener(holder.clickListener);
            holder.checkLayout.setOnClickListener(holder.clickListener);
            holder.deleteView.setOnClickListener(holder.clickListener);
            holder.scroller.setOnClickListener(holder.clickListener);
            holder.bind(convertView);
            holder.setVisible(true);
            convertView.setTag(holder);

        } else {
            // The holder stored in the tag holds the view references and the row's single OnClick
            // instance.
            holder = (QuoteViewHolder) convertView.getTag();
        }

        // Must run on every bind: the OnClick object is shared by all clickable views of this row
        // and would otherwise act on the quote the row showed before.
        holder.clickListener.setPosition(position);
        // A recycled row may still be swiped open from the quote it showed before.
        holder.scroller.close();

        PQuote info = getItem(position);
        // A missing item leaves the row with whatever it showed last, apart from the position and
        // scroller reset above.
        if (info == null) return convertView;

        // The check icon follows the quote's own checked flag, so selection survives scrolling and
        // recycling.
        if (isEditable()) {
            if (info.isChecked()) {
                holder.stateView.setImageResource(R.drawable.icon_select_pressed);
            } else {
                holder.stateView.setImageResource(R.drawable.icon_select_normal);
            }
            holder.stateView.setVisibility(View.VISIBLE);
        }else {
            holder.stateView.setVisibility(View.GONE);
        }

        // Only an unread value of exactly 1 shows the dot; INVISIBLE keeps its space so the row
        // layout does not shift.
        if (info.getUnread() == 1) {
            holder.notReadDot.setVisibility(View.VISIBLE);
        } else {
            holder.notReadDot.setVisibility(View.INVISIBLE);
        }

        // Collects the non-zero size fields into one spec line; each value is divided by 10 before
        // formatting, so a chest value of 250 is shown as 25, and a zero or negative field is left
        // out.
        StringBuilder sb = new StringBuilder();

        String unit = null;
        // With no purchase the name, image marker and spec line keep their earlier contents except
        // that the spec text becomes empty, and the unit stays null.
        Purchase p = info.getPurchase();
        if (p != null) {
            holder.nameView.setText(p.getPlant_name());
            unit = p.getUnit();
            if (p.getMedia_s().size() == 0){
                holder.hasImageView.setVisibility(View.GONE);
            }else {
                holder.hasImageView.setVisibility(View.VISIBLE);
            }

            double crown = p.getCrown_range();
            double chest = p.getChest_diameter();
            double height = p.getHeight();
            double ground = p.getGround_diameter();

            if (chest > 0){
                sb.append("胸径");
                sb.append(AppConstants.integerFormat.format(chest / 10));
                sb.append(" ");
            }

            if (height > 0){
                sb.append("高度");
                sb.append(AppConstants.integerFormat.format(height / 10));
                sb.append(" ");
            }

            if (crown > 0){
                sb.append("冠幅");
                sb.append(AppConstants.integerFormat.format(crown / 10));
                sb.append(" ");
            }

            if (ground > 0){
                sb.append("地径");
                sb.append(AppConstants.integerFormat.format(ground / 10));
                sb.append(" ");
            }
        }

        XUser user = info.getCreate_user();
        if (user != null) {
            ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(user.getAvatar()), holder.avatarView, AppConstants.meHeadOptions);
            holder.userNameView.setText(user.displayNickName());
            holder.enterpriseView.setText(user.displayCertified());
            // The VIP badge shows when either the enterprise or the identity certification flag
            // equals 1.
            if (1 == user.getCer_enterprise() || 1 == user.getCer_id()) {
                holder.vipView.setVisibility(View.VISIBLE);
            } else {
                holder.vipView.setVisibility(View.GONE);
            }
        }

        // The star marker is always hidden, whatever the quote's star value.
        holder.staredView.setVisibility(View.INVISIBLE);

        holder.contentView.setText(sb);

        // A null unit becomes empty so the count, highlight range and unit label below still
        // build, for example "12 " and " 元/".
        if (null == unit){
            unit = "";
        }

        // The count text is quantity, a space and the unit; the highlight range is given 0 and the
        // negative length of the unit.
        holder.countView.setText(TextUtil.highlightRange(getActivity(), R.color.grey_rgb150, info.getQuantity() + " " + unit, 0, -unit.length()));

        // The price is stored in hundredths and divided by 100 before formatting, so 1234 is
        // formatted from 12.34.
        String priceStr = AppConstants.priceFormat.format(info.getPrice() / 100.0f);

        holder.priceView.setText(priceStr);

        holder.unitView.setText(" 元/" + unit);

        holder.dateView.setText(ToastUtils.formatTime(info.getCreate_time()));

        return convertView;
    }

    public void setMoreListener(OnItemMoreListener listener) {
        this.moreListener = listener;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener2 = listener;
    }

    /**
     * Per-row click handler; position is the only state, rewritten on every getView, and every tap
     * looks the quote up again from that position.
     */
    private class OnClick implements View.OnClickListener{
        private int position;
        public void setPosition(int position){
            this.position = position;
        }
        @Override
        public void onClick(View v){
            // info may be null; most branches check it before use.
            PQuote info = getItem(position);
            switch (v.getId()){
                case R.id.item_tv_message:
                    if (info != null && info.getCreate_user() != null){
                        Intent intent = new Intent(getActivity(), SessionActivity.class);
                        intent.putExtra("CURRENT_TALKING_USER", info.getCreate_user());
                        getActivity().startActivity(intent);
                    }
                    break;

                case R.id.item_tv_call:
                    if (info != null && info.getCreate_user() != null){
                        PhoneUtils.call(getActivity(), info.getCreate_user().getTelephone());
                    }
                    break;

                case R.id.item_riv_avatar:
                    if (info != null && info.getCreate_user() != null){
                        Intent intent = new Intent(getActivity(), OtherUserHomeActivity.class);
                        intent.putExtra("USER_INFO", info.getCreate_user());
                        getActivity().startActivity(intent);
                    }
                    break;

                case R.id.item_dsd_scroller:
                case R.id.ll_quote_check:
                    // A tap that ends a swipe on the row, or lands on an opened or still-settling row,
                    // neither toggles nor opens it.
                    if (v instanceof LovelyScroller) {
                        LovelyScroller scroller = (LovelyScroller) v;
                        if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                            break;
                        }
                    }
                    // In edit mode a tap only flips the check, redraws and notifies the selection
                    // listener, then stops before the detail screen is opened.
                    if (isEditable()){
                        info.setChecked(!info.isChecked());
                        notifyDataSetChanged();
                        if (selectionListener2 != null){
                            selectionListener2.onChanged();
                        }
                        break;
                    }

                    // Outside edit mode the tap opens the quote detail, passing the purchase unit,
                    // which may be null, and the quote itself.
                    if (info != null){
                        String unit = null;
                        if (info.getPurchase() != null){
                            unit = info.getPurchase().getUnit();
                        }

                        // The unread flag is cleared locally before the detail opens, so the dot
                        // is gone when the user returns; no read request is sent from here.
                        info.setUnread(0);
                        notifyDataSetChanged();
                        getActivity().startActivity(new Intent(getActivity(), ReportPriceDetail2Activity.class)
                                .putExtra("STRING_UNIT", unit)
                                .putExtra("QUOTE_INFO", info));
                    }
                    break;

                // Only reachable when the row was inflated with showMoreButton on, since otherwise
                // this view has no listener.
                case R.id.item_ll_more:
                    if (moreListener != null){
                        moreListener.onItemMore(v, position);
                    }
                    break;

                // The delete button sits in the row's swipe area; the quote leaves the list only
                // after the server confirms.
                case R.id.item_tv_delete:
                    deleteQuote(info);
                    break;
            }
        }
    }

    /**
     * Holds the looked-up child views of one row, so getView does not search the layout again on
     * reuse.
     */
    private class QuoteViewHolder extends AbsAdapter.DividerHolder{
        private LovelyScroller scroller;
        private TextView nameView;
        private TextView dateView;
        private TextView contentView;
        private TextView deleteView;
        private TextView countView;
        private TextView priceView;
        private TextView unitView;
        private ImageView hasImageView;
        private DuPointer notReadDot;
        private RoundedImageView avatarView;
        private ImageView vipView;
        private ImageView staredView;
        private TextView userNameView;
        private TextView enterpriseView;
        private TextView callView;
        private TextView messageView;
        private LinearLayout checkLayout;
        private ImageView stateView;
        /**
         * Created once per holder and reused for every quote the row shows.
         */
        private OnClick clickListener = new OnClick();
    }

    /**
     * Decides, when a row is inflated, whether the "more" area is wired up or hidden; nothing in
     * the adapter changes it.
     */
    private boolean showMoreButton = true;
}
