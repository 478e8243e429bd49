/*
 * Lists the user's purchase projects with name, quote count, closing date and a colored state
 * label, each in a swipeable row with a delete action. A project's numeric state decides three
 * things: whether the row can be swiped (0, 11, 22), the label color (50 green, 22 red, otherwise
 * grey), and which screen a tap opens. States 50 and 23 open the quote detail, and any other state
 * opens the purchase-publishing page with the project attached. Every holder owns one click
 * listener whose position is refreshed on each getView. Deletion goes to the server and removes
 * the project locally only after an "OK" reply.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.PurchaseProjectDetailActivity;
import com.weltario.miaomubao.activity.SendPurchaseManualActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.PProject;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.List;

/** 会员中心 - 我的求购 */
public class MyPurchaseProjectAdapter extends AbsAdapter<PProject> {

    /**
     * Resolved once from resources in the constructor, so getView does not look the colors up for
     * every row.
     */
    private final int greenColor, redColor, greyColor;

    public MyPurchaseProjectAdapter(Activity context, List<PProject> mItems) {
        super(context, mItems);
        greenColor = ColorUtils.getColor(context, R.color.green_g155_main);
        redColor = ColorUtils.getColor(context, R.color.red_r230);
        greyColor = ColorUtils.getColor(context, R.color.grey_rgb150);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PurchaseProjectViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new PurchaseProjectViewHolder();
            view = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_my_purchase_list, parent, false);
            holder.scrollerView = view.findViewById(R.id.item_dsd_scroller);
            holder.nameView = view.findViewById(R.id.item_tv_name);
            holder.reportCountView = view.findViewById(R.id.item_tv_report_count);
            holder.dateView = view.findViewById(R.id.item_tv_date);
            holder.stateView = view.findViewById(R.id.item_tv_state);
            holder.deleteView = view.findViewById(R.id.item_tv_delete);
            holder.scrollerView.setOnClickListener(holder.listener);
            holder.deleteView.setOnClickListener(holder.listener);

            holder.bind(view);
            holder.setVisible(true);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (PurchaseProjectViewHolder) view.getTag();
        }
        // Rebinds the holder's listener to the item now shown, then closes any swipe left open by
        // the view's previous item.
        holder.listener.setPosition(position);
        holder.scrollerView.close();

        PProject project = getItem(position);
        if (project != null) {
            int state = project.getState();

            holder.nameView.setText(project.getProject());
            int quoteCount = project.getQuote_count();
            // For a nonzero count the number is highlighted; " 报价" is three characters long,
            // matching the -3 passed as the end. A count of zero is shown as plain text.
            if (quoteCount > 0) {
                holder.reportCountView.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, quoteCount + " 报价", 0, -3));
            } else {
                holder.reportCountView.setText(quoteCount + " 报价");
            }
            holder.dateView.setText(ToastUtils.formatDate(project.getClose_time()));

            LogUtils.debug("--------- state = " + state);
            // Swiping is enabled only in states 0, 11 and 22; in every other state the row can
            // only be tapped.
            holder.scrollerView.setScrollerEnable((state == 0 || state == 11 || state == 22));
            if (state == 50) {
                holder.stateView.setTextColor(greenColor);
            } else if (state == 22) {
                holder.stateView.setTextColor(redColor);
            } else {
                holder.stateView.setTextColor(greyColor);
            }
            holder.stateView.setText(project.getStateStr());
        }
        return view;
    }

    private class OnClick implements View.OnClickListener {
        /**
         * Set from getView before each display, because this instance stays with the holder as its
         * view is recycled.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final PProject info = getItem(position);
            if (info == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.item_dsd_scroller:
                    LovelyScroller scroller = (LovelyScroller) v;
                    // A tap that ends a swipe, or lands on an opened or still-settling row, opens
                    // nothing.
                    if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                        break;
                    }
                    Intent intent;
                    int state = info.getState();
                    // A project in state 50 or 23 opens its quote details; any other state opens
                    // the publishing page with the existing project passed under its own extra
                    // key.
                    if (state == 50 || state == 23) { // 跳转到报价详情
                        intent = new Intent(getActivity(), PurchaseProjectDetailActivity.class);
                        intent.putExtra("PURCHASE_PROJECT_INFO", info);
                    } else { // 发布求购的第一个页面
                        intent = new Intent(getActivity(), SendPurchaseManualActivity.class);
                        intent.putExtra("PROJECT_IF_ALREADY_CREATE", info);
                    }
                    getActivity().startActivity(intent);
                    break;
                case R.id.item_tv_delete:
                    // Takes the item straight from the list at this position; the null check above
                    // has already run for the same position.
                    deleteProject(getItems().get(position));
                    break;
            }
        }
    }

    // 删除一条项目信息
    private void deleteProject(final PProject project) {
        // Identifies the project by its pid. On an "OK" message the same object is removed from
        // the list and the adapter redrawn, any other message shows a failure toast, and an HTTP
        // failure changes nothing.
        HttpClientManager.getClient().put(getActivity(), ApiRequestParams.apiUrl("/purchase/project/delete"), ApiRequestParams.pidParams(project.getPid()), new EmptyCallback() {
            @Override
            public void onSuccess(int i, String str) {
                String msg = JsonUtils.getString(JsonUtils.parseJSONObject(str), "message");

                if ("OK".equals(msg)) {
                    ToastUtils.show(getActivity(), "删除成功！");
                    getItems().remove(project);
                    MyPurchaseProjectAdapter.this.notifyDataSetChanged();
                } else {
                    ToastUtils.show(getActivity(), "删除失败！");
                }
            }

            @Override
            public void onFailure(int i, String str) {
            }
        });
    }


    private class PurchaseProjectViewHolder extends DividerHolder {
        private LovelyScroller scrollerView;
        private TextView nameView, reportCountView, dateView, stateView, deleteView;
        private OnClick listener = new OnClick();
    }
}
