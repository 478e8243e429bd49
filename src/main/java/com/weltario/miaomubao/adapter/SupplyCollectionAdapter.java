/*
 * Lists saved supply listings with swipe-to-reveal delete, an edit mode with per-item check marks,
 * and server-side removal of saved entries. Each row is a LovelyScroller whose click, long-click
 * and toggle callbacks live in the row's holder, and getView refreshes their positions, closes the
 * scroller, then fills the row from the listing or with a removed-listing placeholder when the
 * listing has no sid. A long press flips edit mode for the whole adapter; in edit mode a tap
 * toggles the item's checked flag, otherwise it opens the detail screen. Both the row delete
 * button and deleteItems go through deleteFavorites, which sends favorite ids to the server and
 * removes the matching items only after a successful reply.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.SupplyDetailActivity;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.beans._Province;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SupplyCollectionAdapter extends AbsAdapterEditable<Supply> {
    /**
     * The last row whose scroller reported a toggle, shared by all rows; ToggleListener compares
     * against it to close an earlier open row.
     */
    private LovelyScroller openScroller;

    public SupplyCollectionAdapter(Activity activity, List<Supply> list) {
        super(activity, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        SupplyCollectionViewHolder holder;
        if (convertView == null) {
            holder = new SupplyCollectionViewHolder();
            convertView = mInflater.inflate(R.layout.item_collection_supply, parent, false);
            // The split line in this layout is hidden for every row.
            convertView.findViewById(R.id.v_split_line).setVisibility(View.GONE);
            holder.imageView = (RoundedImageView) convertView.findViewById(R.id.item_riv_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.dateView = (TextView) convertView.findViewById(R.id.item_tv_date);
            holder.descView = (TextView) convertView.findViewById(R.id.item_tv_des);
            holder.priceView = (TextView) convertView.findViewById(R.id.item_tv_price);
            holder.unitView = (TextView) convertView.findViewById(R.id.item_tv_unit);
            holder.addressView = (TextView) convertView.findViewById(R.id.item_tv_address);
            holder.scroller = (LovelyScroller) convertView.findViewById(R.id.item_ls_scroller);
            holder.stateView = (ImageView) convertView.findViewById(R.id.item_iv_state);
            holder.deleteView = (TextView) convertView.findViewById(R.id.item_tv_delete);
            // Enables horizontal swiping on the row. The scroller itself carries the click and
            // long-click listeners, and the delete text shares the click listener, which tells
            // them apart by view id.
            holder.scroller.setScrollerEnable(true);
            holder.scroller.setOnClickListener(holder.clickListener);
            holder.scroller.setScrollListener(holder.scrollListener);
            holder.scroller.setOnLongClickListener(holder.longClickListener);
            holder.deleteView.setOnClickListener(holder.clickListener);
            holder.bind(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SupplyCollectionViewHolder) convertView.getTag();
        }
        // Both listeners belong to the holder and are reused, so they get the current position on
        // every bind.
        holder.updateForPosition(position);
        holder.clickListener.setPosition(position);
        holder.longClickListener.setPosition(position);
        // The scroller is closed on each bind so a recycled row never appears swiped open for a
        // different item.
        holder.scroller.close();

        Supply item = getItem(position);
        if (item != null) {
            // An empty sid marks a saved entry whose listing is gone, and such rows take the else
            // branch.
            if (!TextUtils.isEmpty(item.getSid())) {
                List<Media_> mediaList = item.getMediaList();
                if (mediaList.size() > 0) {
                    ImageLoader.getInstance().displayImage(ToastUtils.getImageUrl(mediaList.get(0).getUrl()), holder.imageView);
                } else {
                    holder.imageView.setImageResource(R.drawable.default_image);
                }
                holder.nameView.setText(item.getPlant_name());

                StringBuilder descBuilder = new StringBuilder();

                double crownRange = item.getCrown_range();
                double chestDiameter = item.getChest_diameter();
                double height = item.getHeight();
                double groundDiameter = item.getGround_diameter();
                double price = item.getPrice();
                // This is the same size summary as the plain supply list: only positive values are
                // shown, each divided by 10, so a crown range of 250 is shown as integerFormat of
                // 25.
                if (chestDiameter > 0) {
                    descBuilder.append("胸径");
                    descBuilder.append(AppConstants.integerFormat.format(chestDiameter / 10));
                    descBuilder.append(" ");
                }
                if (height > 0) {
                    descBuilder.append("高度");
                    descBuilder.append(AppConstants.integerFormat.format(height / 10));
                    descBuilder.append(" ");
                }
                if (crownRange > 0) {
                    descBuilder.append("冠幅");
                    descBuilder.append(AppConstants.integerFormat.format(crownRange / 10));
                    descBuilder.append(" ");
                }
                if (groundDiameter > 0) {
                    descBuilder.append("地径");
                    descBuilder.append(AppConstants.integerFormat.format(groundDiameter / 10));
                }
                // The price is divided by 100, so 5000 is formatted as 50.
                holder.priceView.setText(AppConstants.priceFormat.format(price / 100));
                holder.descView.setText(descBuilder.toString());
                holder.unitView.setText("元/" + item.getUnit());
                holder.addressView.setText(_Province.getAbsCity2(item.getProvince(), item.getCity()));
                holder.dateView.setText(ToastUtils.formatDate(item.getLast_time()));
            } else {
                // Every text field is cleared because the view may be recycled from a row that
                // showed a live listing.
                holder.stateView.setImageResource(R.drawable.default_image);
                holder.imageView.setImageResource(R.drawable.default_image);
                holder.nameView.setText("供应已删除");
                holder.descView.setText("");
                holder.priceView.setText("");
                holder.unitView.setText("");
                holder.dateView.setText("");
                holder.addressView.setText("");
            }

            // The check mark shows only in edit mode and reflects each item's own checked flag.
            // Outside edit mode it is gone, which also hides the image set in the removed-listing
            // branch.
            if (isEditable()) {
                holder.stateView.setVisibility(View.VISIBLE);
                if (item.isChecked()) {
                    holder.stateView.setImageResource(R.drawable.icon_select_pressed);
                } else {
                    holder.stateView.setImageResource(R.drawable.icon_select_normal);
                }
            } else {
                holder.stateView.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    /**
     * The lock on the adapter covers only collecting the ids and sending the request; the success
     * callback runs later, outside it.
     */
    private synchronized void deleteFavorites(final int... positions) {
        // Null or empty input sends nothing.
        if (positions == null || positions.length <= 0) {
            return;
        }
        int[] ids = new int[positions.length];
        final List<Supply> targets = new ArrayList<Supply>();
        for (int i = 0; i < positions.length; i++) {
            // Positions are read against the list as it is now, so they must be current when this
            // call is made; the items are kept, and the same objects are removed after success.
            ids[i] = getItems().get(positions[i]).getFavorite_id();
            targets.add(getItems().get(positions[i]));
        }
        // The ids are sent to the server as a PUT request, with parameters built by idListParams.
        String urlPath = ApiRequestParams.apiUrl("/supply/favorite/delete");
        HttpRequest.RequestParams params = ApiRequestParams.idListParams(ids);
        HttpClientManager.getClient().put(getActivity(), urlPath, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String stringBuffer) {
                String message = JsonUtils.getString(JsonUtils.parseObject(stringBuffer), "message");
                // The toast and the removal happen only when the reply's message passes this
                // check; otherwise the list stays unchanged.
                if ("OK".contains(message)) {
                    ToastUtils.showToast(getActivity(), "删除成功！");
                    // Removal uses List.remove(Object), so each kept object is matched by equals
                    // rather than by its old position, which may have shifted since the request
                    // was sent.
                    List<Supply> lst = new ArrayList<Supply>(targets);
                    for (Supply supply : lst) {
                        getItems().remove(supply);
                    }
                    lst.clear();

                    // The selection is cleared with null, then the remaining rows are redrawn.
                    notifySelection(null);
                    notifyDataSetChanged();
                }
            }

            // On failure the list and the selection are left as they were.
            @Override
            public void onFailure(int statusCode, String stringBuffer) {
            }
        });
    }

    @Override
    public void deleteItems(ArrayList<Integer> checkedPositions) {
        int[] pos = new int[checkedPositions.size()];
        for (int i = 0; i < checkedPositions.size(); i++) {
            pos[i] = checkedPositions.get(i);
        }
        deleteFavorites(pos);
    }

    /**
     * Extends AbsAdapter.DividerHolder, and each holder owns one instance of each listener,
     * created with it.
     */
    private class SupplyCollectionViewHolder extends AbsAdapter.DividerHolder {
        private TextView nameView, priceView, unitView, dateView, descView, addressView, deleteView;
        private RoundedImageView imageView;
        private LovelyScroller scroller;
        private ImageView stateView;
        private OnClick clickListener = new OnClick();
        private ToggleListener scrollListener = new ToggleListener();
        private LongClick longClickListener = new LongClick();
    }

    /**
     * Keeps its own position instead of extending AbsAdapterOnClick; getView sets it on every
     * bind.
     */
    private class OnClick implements View.OnClickListener {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Supply item = getItem(position);
            switch (v.getId()) {
                // Taps on the row body arrive here as clicks on the scroller.
                case R.id.item_ls_scroller:
                    LovelyScroller scroller = (LovelyScroller) v;
                    if (isEditable()) {
                        // In edit mode a tap only flips the checked flag and redraws, so the check
                        // icon follows.
                        item.setChecked(!item.isChecked());
                        notifyDataSetChanged();
                    } else {
                        // Opens the detail only for a still, closed row with a live listing, so
                        // the end of a swipe or a tap on an open row does not navigate.
                        if (!scroller.isDragging() && !scroller.isOpened() && scroller.isScrollFinished()
                                && !TextUtils.isEmpty(getItem(position).getSid())) {
                            getActivity().startActivity(new Intent(getActivity(), SupplyDetailActivity.class)
                                    .putExtra("SUPPLY_INFO", item)
                            );
                        }
                    }
                    break;
                case R.id.item_tv_delete:
                    // The delete button removes only this row's saved entry.
                    deleteFavorites(position);
                    break;
                default:
                    break;
            }
        }
    }

    /** 同一时间只保持一个条目展开 */
    private class ToggleListener implements LovelyScroller.ScrollListener {
        @Override
        public void onToggle(LovelyScroller scroller, boolean isOpen) {
            if (isOpen && openScroller != null && openScroller != scroller
                    && openScroller.isOpened()) {
                openScroller.close();
            }
            openScroller = scroller;
        }
    }

    /** 长按切换编辑状态 */
    private class LongClick implements View.OnLongClickListener {
        /**
         * Set in getView together with the click listener's position.
         */
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // Edit mode applies to the whole adapter, so every row is redrawn before the pressed
            // position is reported with the new state.
            boolean newState = !isEditable();
            setEditable(newState);
            notifyDataSetChanged();
            notifyItemChecked(position, newState);
            // Returning true consumes the long press, so the scroller's click does not also fire.
            return true;
        }
    }
}
