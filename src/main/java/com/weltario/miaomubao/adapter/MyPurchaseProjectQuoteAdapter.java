/*
 * Lists the quotes received for the user's purchase requests. Each is a swipeable row with an
 * unread dot, the plant name and quantity, a price line with the price in red, the quote time and
 * the quoted location. Only one row stays swiped open at a time: every row's toggle listener
 * reports to the shared currentScroller field, which closes the previously opened row when another
 * opens. Tapping a row marks the quote read locally and opens its detail along with the plant's
 * unit. The delete button sends a server request and removes the quote only on an "OK" reply.
 * Holders keep their listeners across recycling, and getView resets their positions on each call.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.DuPointer;
import com.weltario.components.LovelyScroller;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.ReportPriceDetailActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest.RequestParams;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.List;

/** 会员中心 - 拟采购（我的求购-报价列表） */
public class MyPurchaseProjectQuoteAdapter extends AbsAdapter<PQuote> {
    /**
     * One shared factory builds the colored price text for every row.
     */
    private Spannable.Factory spannableFactory = Spannable.Factory.getInstance();
    /**
     * The row last reported by a toggle, whether it opened or closed; null until the first swipe.
     */
    private LovelyScroller currentScroller;


    public MyPurchaseProjectQuoteAdapter(Activity context, List<PQuote> mItems) {
        super(context, mItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(getActivity() == null){
            return null;
        }
        PurchaseProjectQuoteViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new PurchaseProjectQuoteViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_reported_purchase, parent, false);
            holder.scroller = view.findViewById(R.id.item_ls_scroller);
            holder.unreadDot = view.findViewById(R.id.item_dp_not_read);
            holder.nameView = view.findViewById(R.id.item_tv_name);
            holder.imageView = view.findViewById(R.id.item_iv_has_image);
            holder.dateView = view.findViewById(R.id.item_tv_date);
            holder.contentView = view.findViewById(R.id.item_tv_content);
            holder.locationView = view.findViewById(R.id.item_tv_location);
            holder.deleteView = view.findViewById(R.id.item_tv_delete);

            holder.deleteView.setOnClickListener(holder.listener);
            holder.scroller.setOnClickListener(holder.listener);
            // Connects the row to the one-open-row rule enforced by ToggleListener.
            holder.scroller.setScrollListener(holder.scrollListener);

            holder.bind(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (PurchaseProjectQuoteViewHolder) view.getTag();
        }

        holder.updateForPosition(position);

        // Recycled rows are closed before reuse, and both listeners are pointed at the new
        // position.
        holder.scroller.close();
        holder.listener.setPosition(position);
        holder.scrollListener.setPosition(position);

        PQuote project = getItem(position);
        if (project != null) {
            // Only an unread value of exactly 1 shows the dot; any other value hides it, which
            // also clears a dot left over from the recycled row's previous item.
            if (project.getUnread() == 1) {
                holder.unreadDot.setVisibility(View.VISIBLE);
            } else {
                holder.unreadDot.setVisibility(View.GONE);
            }
            StringBuilder builder = new StringBuilder();
            StringBuilder nameBuilder = new StringBuilder();

            Purchase purchase = project.getPurchase();
            // Without a purchase, the unit and plant type stay empty, the name starts directly
            // with "(", and the image marker keeps whatever visibility the recycled view last had.
            String unit = "", plantType = "";
            if (purchase != null) {
                int picIndex = purchase.getPlant_state();
                // Plant state is a 1-based index into AppConstants.plantTypes; 0, negative values
                // and values past the array's end all leave the type empty.
                if (picIndex > 0 && picIndex <= AppConstants.plantTypes.length) {
                    plantType = AppConstants.plantTypes[picIndex - 1];
                }
                unit = purchase.getUnit();
                nameBuilder.append(purchase.getPlant_name()).append(" ");
                // 是否显示苗品图片
                if (purchase.getMedia_s().size() == 0) {
                    holder.imageView.setVisibility(View.GONE);
                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                }

            }

            // The stored price is divided by 100 before formatting, e.g. 12345 becomes 123.45, and
            // the formatted string's length decides how much of the content line is colored red.
            String price = AppConstants.priceFormat.format(project.getPrice()/100f);
            builder.append(price).append("元/").append(unit).append(" ").append(plantType).append(" ").append(project.getRemark());
            // E.g. a quantity of 50 with unit "株" reads "(50株)" after the plant name.
            nameBuilder.append("(").append(project.getQuantity()).append(unit).append(")");

            holder.nameView.setText(nameBuilder);
            holder.dateView.setText(ToastUtils.formatTime(project.getCreate_time()));
            Spannable span = highlightRange(builder, 0, price.length());
            holder.contentView.setText(span);
            String city = _Province.getAbsCity(project.getProvince(), project.getCity());
            holder.locationView.setText(city);
        }

        return view;
    }

    /**
     * Colors the characters from start up to end-1 red; the exclusive flags keep text inserted at
     * either edge uncolored.
     */
    private Spannable highlightRange(CharSequence text, int start, int end) {
        Spannable spannable = spannableFactory.newSpannable(text);
        spannable.setSpan(new ForegroundColorSpan(ColorUtils.getColor(getActivity(), R.color.red_r230)),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private class PurchaseProjectQuoteViewHolder extends DividerHolder {
        private LovelyScroller scroller;
        private DuPointer unreadDot;
        private TextView nameView, dateView, contentView, locationView, deleteView;
        private ImageView imageView;
        private OnClick listener = new OnClick();
        private ToggleListener scrollListener = new ToggleListener();
    }

    private class OnClick implements View.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.item_ls_scroller:
                    LovelyScroller scroller = (LovelyScroller) v;
                    if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                        return;
                    }

                    PQuote info = getItem(position);
                    if (info != null) {
                        Purchase purchase = info.getPurchase();
                        String unit = null;
                        if (purchase != null) {
                            unit = purchase.getUnit();
                        }
                        // Clearing the flag and redrawing hides the dot before the detail screen
                        // opens; only the local copy of the quote changes here.
                        info.setUnread(0); // 已读
                        notifyDataSetChanged();
                        // The unit comes from the quote's purchase and is null when the quote has
                        // none.
                        getActivity().startActivity(new Intent(getActivity(), ReportPriceDetailActivity.class).putExtra("STRING_UNIT", unit).putExtra("QUOTE_INFO", info));
                    }
                    break;
                case R.id.item_tv_delete:
                    deleteQuote(getItem(position));
                    break;
            }
        }

    }

    private class ToggleListener implements LovelyScroller.ScrollListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onToggle(LovelyScroller scroller, boolean isOpened) {
            // When a row opens while a different row is still open, the older one is closed.
            // Either way the toggled row becomes current, so after a close the field points at
            // that closed row.
            if (isOpened && currentScroller != null) { // 关闭之前打开的scroller
                if (currentScroller != scroller && currentScroller.isOpened()) {
                    currentScroller.close();
                }
            }
            currentScroller = scroller;
        }

    }

    // #############################　Delete Quote From My Purchase　#############################

    private void deleteQuote(final PQuote quote) {
        // A position with no item does nothing.
        if (quote == null) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/purchase/quote/delete");
        // The quote is identified by its id. As with the other delete calls, it is removed only on
        // an "OK" message, and an HTTP failure does nothing.
        RequestParams params = ApiRequestParams.idValueParams(quote.getId());
        LogUtils.debug("------------  " + url + "?" + params.toString());
        HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
            @Override
            public void onFailure(int i, String str) {
            }

            @Override
            public void onSuccess(int i, String str) {
                String message = JsonUtils.getString(JsonUtils.parseJSONObject(str), "message");
                if ("OK".equals(message)) {
                    ToastUtils.show(getActivity(), "删除成功！");
                    getItems().remove(quote);
                    MyPurchaseProjectQuoteAdapter.this.notifyDataSetChanged();
                } else {
                    ToastUtils.show(getActivity(), "删除失败！");
                }
            }
        });
    }


}
