/*
 * Renders the quotes received on purchases as swipeable list rows, and sends per-quote actions to
 * the server. Each row shows the purchase's plant name, its size specs, the quoted quantity and
 * price in the purchase's unit, and the quoting user's avatar, name and certification marks. In
 * edit mode a check icon shows each quote's checked flag. A single OnClick per row view, moved to
 * the current position on every bind, sends taps to the more-menu callback, the user's home, a
 * phone call, a chat, the detail screen or the check toggle, and delete. The bulk star and
 * mark-read requests PUT the chosen ids, and on an "OK" message they update the checked quotes
 * locally, clear every check and report through the listeners the screen has set.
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
import com.weltario.miaomubao.activity.ReportPriceDetailActivity;
import com.weltario.miaomubao.activity.SessionActivity;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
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
 * The item list, the per-quote checked flags, edit mode and the activity all come from
 * AbsAdapterEditable. This class only adds the row binding, the click routing and the server
 * requests.
 */
public class ReceivedQuoteAdapter extends AbsAdapterEditable<PQuote> {
    /**
     * Called after a tap in edit mode flips one quote's checked flag, so the screen can refresh
     * its selection state.
     */
    private OnCheckChangeListener checkChangeListener;

    public interface OnCheckChangeListener {
        void onChecked();
    }

    /**
     * Defaults to true. The three-argument constructor can set it to false, which hides the row's
     * more area, so that area then never gets the click listener.
     */
    private boolean showMoreButton = true;

    public ReceivedQuoteAdapter(Activity activity, List<PQuote> pQuoteList2) {
        super(activity, pQuoteList2);
    }

    public ReceivedQuoteAdapter(Activity activity, List<PQuote> pQuoteList2, boolean showMoreButton) {
        super(activity, pQuoteList2);
        this.showMoreButton = showMoreButton;
    }


    /**
     * Deletes one quote with a PUT that carries only its id. The quote leaves the local list only
     * after the response has "OK" as its message, so a refused delete leaves the row in place and
     * shows a failure toast.
     */
    private void deleteQuote(final PQuote pQuote) {
        if (null == pQuote) return;
        String url = ApiRequestParams.apiUrl("/purchase/quote/delete");
        HttpRequest.RequestParams params = ApiRequestParams.idOnlyParams(pQuote.getId());
        LogUtils.debug("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int code, String response) {
                String message = JsonUtils.getString(JsonUtils.parseObject(response), "message");
                if ("OK".equals(message)) {
                    ToastUtils.showToast(getActivity(), "删除成功！");
                    // The quote is removed by object rather than by position, so the right row
                    // goes even if positions shifted while the request was in flight.
                    getItems().remove(pQuote);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(getActivity(), "删除失败！");
                }
            }

            @Override
            public void onFailure(int code, String response) {

            }
        });
    }

    public interface OnReadAllListener {
        void onResult(boolean flag);
    }

    public interface OnStarListener {
        void onResult(boolean flag);
    }

    public interface OnMarkReadListener {
        void onResult(boolean flag);
    }

    /**
     * Sends the star flag for the given quotes. The shared request is the same as in
     * markQuotesRead: every quote's id is put under the key "id", then the flag is added, and the
     * result is judged only by the response's "message" field.
     */
    private void starQuotes(PQuote[] pQuotes, final int starFlag) {
        String url = ApiRequestParams.apiUrl("/purchase/quote/star");

        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        if (null != pQuotes && pQuotes.length > 0) {
            for (int i = 0; i < pQuotes.length; i++) {
                params.put("id", pQuotes[i].getId());
            }
        }
        params.put("star", starFlag);

        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int code, String response) {
                String message = JsonUtils.getString(JsonUtils.parseObject(response), "message");
                if ("OK".equals(message)) {
                    ToastUtils.showToast(getActivity(), "成功！");
                    // updateStar applies the flag to the positions that are checked when the
                    // response arrives, not to the pQuotes array that was sent. The local result
                    // is right only if the checked set has not changed since the request.
                    updateStar(starFlag);

                    // The listener hears true only after the local items were updated and the
                    // checks cleared, so a screen that reacts here sees the new state.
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
            public void onFailure(int code, String response) {

            }
        });
    }

    /**
     * Marks the given quotes read or unread on the server. On success, updateUnread changes the
     * currently checked quotes the same way updateStar does for stars.
     */
    private void markQuotesRead(PQuote[] pQuotes, final int readFlag) {
        String url = ApiRequestParams.apiUrl("/purchase/quote/id/read");

        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        if (null != pQuotes && pQuotes.length > 0) {
            for (int i = 0; i < pQuotes.length; i++) {
                params.put("id", pQuotes[i].getId());
            }
        }
        params.put("star", readFlag);
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int code, String response) {
                String message = JsonUtils.getString(JsonUtils.parseObject(response), "message");
                if ("OK".equals(message)) {
                    ToastUtils.showToast(getActivity(), "成功！");
                    updateUnread(readFlag);

                    if (null != markReadListener) {
                        markReadListener.onResult(true);
                    }
                } else {
                    if (null != markReadListener) {
                        markReadListener.onResult(false);
                    }
                    ToastUtils.showToast(getActivity(), "失败！");
                }
            }

            @Override
            public void onFailure(int code, String response) {

            }
        });
    }

    /**
     * Writes starFlag into every checked quote, skipping positions whose getItem returns null. It
     * then unchecks all and redraws, so the selection never outlives a successful bulk action.
     */
    private void updateStar(int starFlag) {
        for (Integer position : getCheckedPositions()) {
            PQuote pQuote = getItem(position);
            if (null != pQuote) {
                pQuote.setStar(starFlag);
            }
        }
        // The checks are cleared only after the loop, because getCheckedPositions is what the loop
        // reads.
        setAllChecked(false);
        notifyDataSetChanged();
    }

    /**
     * Does for the unread flag what updateStar does for the star flag: each checked quote gets
     * readFlag, then all are unchecked and the list is redrawn.
     */
    private void updateUnread(int readFlag) {
        for (Integer position : getCheckedPositions()) {
            PQuote pQuote = getItem(position);
            if (null != pQuote) {
                pQuote.setUnread(readFlag);
            }
        }
        setAllChecked(false);
        notifyDataSetChanged();
    }

    /**
     * Asks the server to apply readFlag to all received quotes; the request carries only that
     * flag. No local quote is changed here, so the caller learns the outcome only through
     * readAllListener and must reload the list to show it.
     */
    public void markAllRead(final int readFlag) {
        String url = ApiRequestParams.apiUrl("/purchase/quote/all/read");
        HttpRequest.RequestParams params = HttpClientManager.newRequestWithParam("star", readFlag);
        LogUtils.debug("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int code, String response) {
                String message = JsonUtils.getString(JsonUtils.parseObject(response), "message");
                if ("OK".equals(message)) {
                    ToastUtils.showToast(getActivity(), "成功！");
                    ToastUtils.showToast(getActivity(), "成功！");

                    if (null != readAllListener) {
                        readAllListener.onResult(true);
                    }
                } else {
                    if (null != readAllListener) {
                        readAllListener.onResult(false);
                    }
                    ToastUtils.showToast(getActivity(), "失败！");
                }
            }

            @Override
            public void onFailure(int code, String response) {

            }
        });
    }

    /**
     * Turns list positions into quotes through getItem, in order. For example, positions [0, 3]
     * send the quotes at rows 0 and 3. An empty list still sends a request that carries only the
     * flag.
     */
    public void markSelectedRead(ArrayList<Integer> positions, int readFlag) {
        PQuote[] pQuotes = new PQuote[positions.size()];
        for (int i = 0; i < (positions.size()); i++) {
            pQuotes[i] = getItem(positions.get(i));
        }
        markQuotesRead(pQuotes, readFlag);
    }

    /**
     * Builds the quote array from the positions in the same way as markSelectedRead, then passes
     * the flag on as the star value.
     */
    public void starSelected(ArrayList<Integer> positions, int readFlag) {
        PQuote[] pQuotes = new PQuote[positions.size()];
        for (int i = 0; i < (positions.size()); i++) {
            pQuotes[i] = getItem(positions.get(i));
        }
        starQuotes(pQuotes, readFlag);
    }

    private OnReadAllListener readAllListener;
    private OnStarListener starListener;
    private OnMarkReadListener markReadListener;

    public void setOnReadAllListener(OnReadAllListener readAllListener) {
        this.readAllListener = readAllListener;
    }

    public void setOnStarListener(OnStarListener starListener) {
        this.starListener = starListener;
    }

    public void setOnMarkReadListener(OnMarkReadListener markReadListener) {
        this.markReadListener = markReadListener;
    }


    /**
     * Public delegate to the base class's setEditable. Toggling edit mode changes whether rows
     * show the check icon and whether a tap checks the quote or opens it.
     */
    public void setEditable2(boolean editable) {
        setEditable(editable);
    }

    private OnItemMoreListener moreClickListener;

    public void setOnMoreClickListener(OnItemMoreListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    public void setOnCheckChangeListener(OnCheckChangeListener checkChangeListener) {
        this.checkChangeListener = checkChangeListener;
    }

    @Override
    public void deleteItems(ArrayList<Integer> positions) {

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Returns no view while the adapter has no activity, because inflating and starting
        // screens both need it.
        if (null == getActivity()) return null;

        ViewHolder2 viewHolder;
        // A new row inflates the layout, caches every child view in the holder and wires all
        // clickable children to the holder's one OnClick. After that, a recycled row only rebinds
        // data.
        if (null == convertView) {
            viewHolder = new ViewHolder2();
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_received_quote, parent, false);
            viewHolder.scroller = (LovelyScroller) convertView.findViewById(R.id.item_dsd_scroller);

            viewHolder.notReadDot = (DuPointer) convertView.findViewById(R.id.item_dp_not_read);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            viewHolder.hasImageView = (ImageView) convertView.findViewById(R.id.item_iv_has_image);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.item_tv_date);
            viewHolder.contentView = (TextView) convertView.findViewById(R.id.item_tv_content);
            viewHolder.deleteView = (TextView) convertView.findViewById(R.id.item_tv_delete);
            viewHolder.countView = (TextView) convertView.findViewById(R.id.item_tv_count);
            viewHolder.priceView = (TextView) convertView.findViewById(R.id.item_tv_price);
            viewHolder.unitView = (TextView) convertView.findViewById(R.id.item_tv_unit);
            viewHolder.checkLayout = (LinearLayout) convertView.findViewById(R.id.ll_quote_check);
            viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.item_iv_state);

            viewHolder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_riv_avatar);
            viewHolder.vipView = (ImageView) convertView.findViewById(R.id.item_iv_vip);
            viewHolder.starredView = (ImageView) convertView.findViewById(R.id.item_iv_stared);
            viewHolder.userNameView = (TextView) convertView.findViewById(R.id.item_tv_user_name);
            viewHolder.enterpriseView = (TextView) convertView.findViewById(R.id.item_tv_enterprise);
            viewHolder.callView = (TextView) convertView.findViewById(R.id.item_tv_call);
            viewHolder.messageView = (TextView) convertView.findViewById(R.id.item_tv_message);

            // The more area is looked up here only to wire it or hide it; it is not kept in the
            // holder.
            View itemMore = convertView.findViewById(R.id.item_ll_more);
            if (showMoreButton) {
                itemMore.setOnClickListener(viewHolder.clickListener);
            } else {
                itemMore.setVisibility(View.GONE);
            }
            viewHolder.avatarView.setOnClickListener(viewHolder.clickListener);
            viewHolder.callView.setOnClickListener(viewHolder.clickListener);
            viewHolder.messageView.setOnClickListener(viewHolder.clickListener);

            viewHolder.checkLayout.setOnClickListener(viewHolder.clickListener);
            viewHolder.deleteView.setOnClickListener(viewHolder.clickListener);
            viewHolder.scroller.setOnClickListener(viewHolder.clickListener);
            viewHolder.bind(convertView);
            viewHolder.setVisible(true);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder2) convertView.getTag();
        }
        // The shared listener reads its position at click time, so it must be set on every bind,
        // whether the row is new or recycled. Without this, a recycled row would act on the quote
        // it showed earlier.
        viewHolder.clickListener.setPosition(position);
        // A recycled row may still be swiped open from the quote it showed before.
        viewHolder.scroller.close();

        PQuote pQuote = getItem(position);
        if (null != pQuote) {
            // The check icon is shown only in edit mode, with the pressed or normal image taken
            // from the quote's own checked flag.
            if (isEditable()) {
                if (pQuote.isChecked()) {
                    viewHolder.stateIcon.setImageResource(R.drawable.icon_select_pressed);
                } else {
                    viewHolder.stateIcon.setImageResource(R.drawable.icon_select_normal);
                }
                viewHolder.stateIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.stateIcon.setVisibility(View.GONE);
            }

            // INVISIBLE keeps the dot's space, so read and unread rows stay aligned.
            if (pQuote.getUnread() == 1) {
                viewHolder.notReadDot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.notReadDot.setVisibility(View.INVISIBLE);
            }

            // plant holds the purchase's unit. It stays "" when there is no purchase and is reused
            // later for the count and price texts.
            String plant = "";
            Purchase purchase = pQuote.getPurchase();
            StringBuilder stringBuilder = new StringBuilder();

            if (null != purchase) {
                viewHolder.nameView.setText(purchase.getPlant_name());
                plant = purchase.getUnit();
                // The small image mark appears only when the purchase has at least one media
                // entry.
                if (0 == purchase.getMedia_s().size()) {
                    viewHolder.hasImageView.setVisibility(View.GONE);
                } else {
                    viewHolder.hasImageView.setVisibility(View.VISIBLE);
                }
                // Each size measure is added only when it is positive, and each is divided by 10
                // before integerFormat formats it. For example, a chest diameter of 150 and a
                // height of 0 give the chest label followed by the formatted 15.0 and a space,
                // with the height skipped. The order is always chest, height, crown, ground.
                double crownRange = purchase.getCrown_range();
                double chestDiameter = purchase.getChest_diameter();
                double height = purchase.getHeight();
                double groundDiameter = purchase.getGround_diameter();
                if (chestDiameter > 0) {
                    stringBuilder.append("胸径");
                    stringBuilder.append(AppConstants.integerFormat.format(chestDiameter / 10f));
                    stringBuilder.append(" ");
                }
                if (height > 0) {
                    stringBuilder.append("高度");
                    stringBuilder.append(AppConstants.integerFormat.format(height / 10f));
                    stringBuilder.append(" ");
                }
                if (crownRange > 0) {
                    stringBuilder.append("冠幅");
                    stringBuilder.append(AppConstants.integerFormat.format(crownRange / 10f));
                    stringBuilder.append(" ");
                }
                if (groundDiameter > 0) {
                    stringBuilder.append("地径");
                    stringBuilder.append(AppConstants.integerFormat.format(groundDiameter / 10f));
                    stringBuilder.append(" ");
                }
            }

            // The avatar, name and certification text are set only when the quote has a creating
            // user.
            XUser user = pQuote.getCreate_user();
            if (null != user) {
                ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(user.getAvatar()), viewHolder.avatarView, AppConstants.meHeadOptions);
                viewHolder.userNameView.setText(user.displayNickName());
                viewHolder.enterpriseView.setText(user.displayCertified());
                // The VIP mark shows when the user has either enterprise or identity certification
                // equal to 1.
                if (1 == user.getCer_enterprise() || 1 == user.getCer_id()) {
                    viewHolder.vipView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.vipView.setVisibility(View.GONE);
                }
            }

            int star = pQuote.getStar();
            if (1 == star) {
                viewHolder.starredView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.starredView.setVisibility(View.INVISIBLE);
            }
            viewHolder.contentView.setText(stringBuilder);

            // A null unit becomes "", so the length and concatenations below are safe to use.
            plant = null == plant ? "" : plant;
            final String unit = plant;
            // The count text is the quantity, a space, then the unit. The highlight range passed
            // is 0 to minus the unit's length, so with a two-character unit highlightRange gets 0
            // and -2.
            viewHolder.countView.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, pQuote.getQuantity() + " " + unit, 0, -unit.length()));
            // The stored price is divided by 100 before formatting. For example, 12345 becomes
            // 123.45 before priceFormat renders it.
            String price = AppConstants.priceFormat.format(pQuote.getPrice() / 100f);
            viewHolder.priceView.setText(price);
            viewHolder.unitView.setText(" 元/" + unit);
            viewHolder.dateView.setText(ToastUtils.formatTime(pQuote.getCreate_time()));
        }
        return convertView;
    }

    /**
     * A single instance lives in each row holder and is shared by all of that row's clickable
     * views. The view id tells which action to take, and the position is whatever getView last
     * set.
     */
    private class OnClick implements View.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The quote is read at click time, so a row recycled for another position acts on its
            // current quote.
            PQuote pQuote = getItem(position);
            switch (v.getId()) {
                case R.id.item_ll_more:
                    if (null != moreClickListener) {
                        moreClickListener.onItemMore(v, position);
                    }
                    break;
                case R.id.item_riv_avatar:
                    if (null != pQuote && null != pQuote.getCreate_user()) {
                        Intent intent = new Intent(getActivity(), OtherUserHomeActivity.class);
                        intent.putExtra("USER_INFO", pQuote.getCreate_user());
                        getActivity().startActivity(intent);
                    }
                    break;
                case R.id.item_tv_call:
                    if (null != pQuote && null != pQuote.getCreate_user()) {
                        PhoneUtils.call(getActivity(), pQuote.getCreate_user().getTelephone());
                    }
                    break;
                case R.id.item_tv_message:
                    if (null != pQuote && null != pQuote.getCreate_user()) {
                        Intent intent = new Intent(getActivity(), SessionActivity.class);
                        intent.putExtra("CURRENT_TALKING_USER", pQuote.getCreate_user());
                        getActivity().startActivity(intent);
                    }
                    break;

                case R.id.ll_quote_check:
                case R.id.item_dsd_scroller:
                    // A tap that ends a swipe on the row, or lands on an opened or still-settling row,
                    // neither toggles nor opens it.
                    if (v instanceof LovelyScroller) {
                        LovelyScroller scroller = (LovelyScroller) v;
                        if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                            break;
                        }
                    }
                    // In edit mode a tap only flips the checked flag, redraws the list and
                    // notifies checkChangeListener; nothing is opened.
                    if (isEditable()) {
                        pQuote.setChecked(!pQuote.isChecked());
                        notifyDataSetChanged();
                        if (null != checkChangeListener) {
                            checkChangeListener.onChecked();
                        }
                    } else {
                        // Outside edit mode a tap clears only the in-memory unread flag, so the
                        // dot goes away at once; no read request is sent from here. It then opens
                        // the detail screen with the quote and the purchase's unit, which is null
                        // when there is no purchase.
                        if (null != pQuote) {
                            String plant = null;
                            Purchase purchase = pQuote.getPurchase();
                            if (null != purchase) {
                                plant = purchase.getUnit();
                            }
                            pQuote.setUnread(0);
                            notifyDataSetChanged();
                            getActivity().startActivity(new Intent(getActivity(), ReportPriceDetailActivity.class)
                                    .putExtra("STRING_UNIT", plant)
                                    .putExtra("QUOTE_INFO", pQuote));
                        }
                    }
                    break;
                // Calls deleteQuote, which returns early when the quote is null.
                case R.id.item_tv_delete:
                    deleteQuote(pQuote);
                    break;

            }
        }
    }

    /**
     * Extends DividerHolder so that the base class's bind and setVisible can run on the row. It
     * caches the child views for reuse.
     */
    private class ViewHolder2 extends AbsAdapter.DividerHolder {
        /**
         * Made once per holder and kept for the life of the row view. Only its position changes
         * between binds.
         */
        private OnClick clickListener = new OnClick();
        private LovelyScroller scroller;

        private DuPointer notReadDot;
        private TextView nameView;
        private ImageView hasImageView;
        private TextView dateView;
        private TextView contentView;
        private TextView deleteView;
        private TextView countView;
        private TextView priceView;
        private TextView unitView;
        private LinearLayout checkLayout;
        private ImageView stateIcon;

        private RoundedImageView avatarView;
        private ImageView vipView;
        private ImageView starredView;
        private TextView userNameView;
        private TextView enterpriseView;
        private TextView callView;
        private TextView messageView;
    }
}
