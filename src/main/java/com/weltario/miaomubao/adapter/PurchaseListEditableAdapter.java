/*
 * Shows a project's purchase entries as swipeable rows, each with a plant name, a size line and a
 * quantity whose number is highlighted. Swiping a row reveals a delete button. Each holder owns
 * one OnClick whose position is reset at bind: tapping the row body opens the edit screen with
 * purchaseState, and tapping delete sends a PUT with the entry's pid and id. The entry is removed
 * from the list when the server answers "OK". setScrollerEnable and setPurchaseState take effect
 * on the next bind or click.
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
import com.weltario.miaomubao.activity.AddProjectListActivity;
import com.weltario.miaomubao.beans.Purchase;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.List;

public class PurchaseListEditableAdapter extends AbsAdapter<Purchase> {
    /**
     * Forwarded as PURCHASE_PROJECT_STATE when a row opens the edit screen.
     */
    private int purchaseState;
    /**
     * Applied to every row's scroller at bind, so changing it needs a notifyDataSetChanged to
     * reach rows already on screen.
     */
    private boolean scrollerEnable = true;

    public PurchaseListEditableAdapter(Activity activity, List<Purchase> data) {
        super(activity, data);
    }

    /**
     * Deletes one entry on the server using its project pid and a one-element id array. On an "OK"
     * message the same object is removed from the backing list and the rows are redrawn. Any other
     * reply only shows a toast, and transport failures are ignored.
     */
    private void deletePurchase(final Purchase purchase) {
        if (purchase == null) {
            return;
        }
        String pid = purchase.getPid();
        int[] ids = new int[1];
        ids[0] = purchase.getId();
        String apiUrl = ApiRequestParams.apiUrl("/purchase/project/purchase/delete");
        HttpRequest.RequestParams params = ApiRequestParams.pidIdsParams(pid, ids);
        LogUtils.debug("------------  " + apiUrl + "?" + params.toString());

        HttpClientManager.getClient().put(getActivity(), apiUrl, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String rawData) {
                if ("OK".equals(JsonUtils.getString(JsonUtils.parseJSONObject(rawData), "message"))) {
                    ToastUtils.showToast(getActivity(), "删除成功！");
                    getItems().remove(purchase);
                    notifyDataSetChanged();
                } else {
                    ToastUtils.showToast(getActivity(), "删除失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String rawData) {

            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getActivity() == null) {
            return null;
        }
        PurchaseViewHolder holder;
        if (convertView == null) {
            holder = new PurchaseViewHolder();

            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_listview_purchase_list_editable, parent, false);
            holder.scroller = (LovelyScroller) convertView.findViewById(R.id.item_dsd_scroller);
            holder.nameText = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.contentText = (TextView) convertView.findViewById(R.id.item_tv_content);
            holder.countText = (TextView) convertView.findViewById(R.id.item_tv_count);
            holder.deleteText = (TextView) convertView.findViewById(R.id.item_tv_delete);

            holder.deleteText.setOnClickListener(holder.clickListener);
            holder.scroller.setOnClickListener(holder.clickListener);

            convertView.setTag(holder);
        } else {
            holder = (PurchaseViewHolder) convertView.getTag();
        }

        // Rebinding the holder's listener to this position makes taps on a recycled row target its
        // current entry.
        holder.clickListener.setPosition(position);
        // A recycled row may still be swiped open from the item it showed before.
        holder.scroller.close();

        // When disabled, rows cannot be swiped open to reach the delete button.
        holder.scroller.setScrollerEnable(scrollerEnable);

        Purchase purchase = getItem(position);
        if (purchase != null) {
            //规格信息
            StringBuilder sb = new StringBuilder();
            double crown_range = purchase.getCrown_range();//冠幅
            double chest_diameter = purchase.getChest_diameter();//胸径
            double height = purchase.getHeight();//高度
            double ground_diameter = purchase.getGround_diameter();//地径
            // Each positive size is divided by 10 and followed by a space. For example, ground
            // diameter 80 alone gives "地径" with the formatted 8 and a trailing space.
            if (chest_diameter > 0) {
                sb.append("胸径").append(AppConstants.integerFormat.format(chest_diameter / 10)).append(" ");
            }
            if (height > 0) {
                sb.append("高度").append(AppConstants.integerFormat.format(height / 10)).append(" ");
            }
            if (crown_range > 0) {
                sb.append("冠幅").append(AppConstants.integerFormat.format(crown_range / 10)).append(" ");
            }
            if (ground_diameter > 0) {
                sb.append("地径").append(AppConstants.integerFormat.format(ground_diameter / 10)).append(" ");

            }
            //数量/单位
            String base = purchase.getQuantity() + " ";
            // Only the quantity and its following space are tinted: quantity 20 with unit "株"
            // gives base "20 ", so characters 0 to 3 of "20 株" are highlighted.
            String text = base + purchase.getUnit();

            holder.nameText.setText(purchase.getPlant_name());
            holder.countText.setText(TextUtil.highlightRange(getActivity(), R.color.green_g155_main, text, 0, base.length()));
            holder.contentText.setText(sb);
        }
        return convertView;
    }

    public void setScrollerEnable(boolean scrollerEnable) {
        this.scrollerEnable = scrollerEnable;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    private class PurchaseViewHolder {
        private LovelyScroller scroller;
        private TextView nameText;
        private TextView contentText;
        private TextView countText;
        private TextView deleteText;

        private OnClick clickListener = new OnClick();
    }

    /**
     * Routes taps on a row's scroller or delete button by view id, using the position set at the
     * last bind.
     */
    private class OnClick implements View.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Purchase purchase = getItem(position);
            switch (v.getId()) {
                //编辑
                case R.id.item_dsd_scroller:
                    LovelyScroller scroller = (LovelyScroller) v;
                    // A tap that ends a swipe, or lands on an opened or still-settling row, opens
                    // nothing.
                    if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                        break;
                    }
                    // Opens the edit screen with this entry and the list's current purchaseState.
                    getActivity().startActivity(new Intent(getActivity(), AddProjectListActivity.class)
                            .putExtra("PURCHASE_PROJECT_STATE", purchaseState)
                            .putExtra("PURCHASE_INFO", purchase));
                    break;
                //删除
                case R.id.item_tv_delete:
                    // Deletes the entry at the bound position, the same object fetched above.
                    deletePurchase(getItems().get(position));
                    break;
            }
        }
    }
}
