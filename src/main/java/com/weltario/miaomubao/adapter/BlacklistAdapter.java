/*
 * Editable ListView adapter for the blocked-user list, with swipe-to-reveal rows built on
 * LovelyScroller. A tap opens the blocked user's profile, or in edit mode toggles the row's check,
 * and a long press flips edit mode. The row's delete button or the inherited deleteItems removes
 * entries through deleteBlacklists. The adapter shares currentScroller across rows, so opening one
 * row closes the one opened before. Deletion sends the ids in a single PUT to
 * /inbox/blacklist/delete and removes rows locally only after the server replies with message OK.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.OtherUserHomeActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.models.BlackList;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapterEditable;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BlacklistAdapter extends AbsAdapterEditable<BlackList> {

    /**
     * The last row whose scroller toggled, open or closed; it lets a newly opened row close the
     * previously opened one.
     */
    private LovelyScroller currentScroller;

    public BlacklistAdapter(Activity activity, List<BlackList> items) {
        super(activity, items);
    }

    /**
     * 删除黑名单
     */
    private synchronized void deleteBlacklists(final int... positions) {
        // Positions are mapped to ids and item objects before the request, and the same objects
        // are removed after success.
        if (positions != null && positions.length > 0) {

            // Resolving at this point matters because the list can change before the reply. For
            // example, positions {2, 5} capture those two rows' ids and objects, and the reply
            // removes exactly those objects wherever they then sit.
            int size = positions.length;
            int[] uids = new int[size];
            final List<BlackList> targets = new ArrayList<BlackList>();

            for (int i = 0; i < size; i++) {
                uids[i] = getItems().get(positions[i]).getId();
                targets.add(getItems().get(positions[i]));
            }

            String url = ApiRequestParams.apiUrl("/inbox/blacklist/delete");
            HttpRequest.RequestParams params = ApiRequestParams.idArrayParams(uids);

            HttpClientManager.getClient().put(getActivity(), url, params, new EmptyCallback() {
                // On failure nothing is removed and no message is shown.
                @Override
                public void onFailure(int statusCode, String message) {
                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    JSONObject object = JsonUtils.parseObject(content);
                    // Only a response whose message field equals OK counts as success; any other
                    // reply shows the failure toast.
                    if ("OK".equals(JsonUtils.getString(object, "message"))) {
                        ToastUtils.showToast(getActivity(), "删除成功！");
                        List<BlackList> list = new ArrayList<BlackList>(targets);

                        for (BlackList blackList : list) {
                            // Removal is by object through List.remove, which matches with equals,
                            // so it does not depend on current positions.
                            getItems().remove(blackList);
                        }

                        list.clear();
                        notifySelection(null);
                        notifyDataSetChanged();
                    } else {
                        ToastUtils.showToast(getActivity(), "删除失败！");
                    }
                }
            });
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder2 holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder2();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_listview_blacklist, parent, false);
            holder.scroller = (LovelyScroller)view.findViewById(R.id.item_ls_scroller);
            holder.ivState  = (ImageView)view.findViewById(R.id.item_iv_bl_state);
            holder.rivAvatar = (RoundedImageView)view.findViewById(R.id.item_siv_image);
            holder.tvTitle   = (TextView)view.findViewById(R.id.item_tv_title);
            holder.tvAddress = (TextView)view.findViewById(R.id.item_tv_address);
            holder.tvDelete  = (TextView)view.findViewById(R.id.item_tv_delete);
            holder.bind(view);
            holder.scroller.setOnClickListener(holder.clickListener);
            holder.scroller.setScrollListener(holder.scrollListener);
            holder.scroller.setOnLongClickListener(holder.longClickListener);
            holder.tvDelete.setOnClickListener(holder.clickListener);
            view.setTag(holder);
        } else {
            holder = (ViewHolder2)convertView.getTag();
            view = convertView;
        }

        BlackList item = getItem(position);
        // Both listeners get this row's position on every bind, so taps and long presses act on
        // the row now shown.
        holder.clickListener.setPosition(position);
        holder.longClickListener.setPosition(position);
        holder.updateForPosition(position);
        // A recycled row may have been left swiped open, so each bind closes its scroller.
        holder.scroller.close();

        // 编辑模式下显示选中状态
        if (isEditable()) {
            holder.ivState.setVisibility(View.VISIBLE);
            if (item.isChecked()) {
                holder.ivState.setImageResource(R.drawable.icon_select_pressed);
            } else {
                holder.ivState.setImageResource(R.drawable.icon_select_normal);
            }
        } else {
            holder.ivState.setVisibility(View.GONE);
        }

        if (item != null) {
            // These fields come from the nested blocked user; any exception while reading or
            // displaying them is printed and leaves those views as they were.
            try{
                ImageLoader.getInstance().displayImage(ToastUtils.toFullUrl(item.getBlock_user().getAvatar()), holder.rivAvatar, AppConstants.defaultImageOptions);
                holder.tvTitle.setText(item.getBlock_user().displayNickName());
                holder.tvAddress.setText(item.getBlock_user().getSignature());

            }catch(Exception e) {
                e.printStackTrace();
            }
        }

        return view;
    }

    /**
     * Holder with one click, scroll and long-click listener per row, all attached once at
     * inflation.
     */
    private class ViewHolder2 extends DividerHolder {
        private LovelyScroller 		scroller;
        private ImageView 			ivState;
        private RoundedImageView 	rivAvatar;
        private TextView 			tvTitle;
        private TextView 			tvAddress;
        private TextView 			tvDelete;
        private OnClick clickListener = new OnClick();
        private ScrollerStateListener scrollListener = new ScrollerStateListener();
        private LongClick longClickListener = new LongClick();
    }

    /**
     * Handles taps on the row body and on the delete button, using the position set at the last
     * bind.
     */
    private class OnClick implements View.OnClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            BlackList item = getItem(position);

            switch (v.getId()) {
                case R.id.item_ls_scroller:
                    LovelyScroller scroller = (LovelyScroller)v;
                    // In edit mode a tap flips the check and redraws. Otherwise the profile opens
                    // only when the row is not being dragged, not open and not mid-scroll, so
                    // finishing a swipe or tapping an open row does not count as a tap.
                    if (isEditable() && (item != null)) {
                        item.setChecked(!item.isChecked());
                        notifyDataSetChanged();
                    } else if (!scroller.isDragging() && !scroller.isOpened() && scroller.isScrollFinished()){
                        // The BlackList item itself is passed as USER_INFO.
                        getActivity().startActivity(new Intent(getActivity(), OtherUserHomeActivity.class).putExtra("USER_INFO", item));
                    }
                    break;
                case R.id.item_tv_delete:
                    // Deletes this single row through the same request path as batch deletion.
                    deleteBlacklists(position);
                    break;
            }
        }
    }

    /**
     * Keeps only one row open at a time: when a scroller opens while a different one is still
     * open, that one is closed first. currentScroller then points to the scroller that toggled.
     */
    private class ScrollerStateListener implements LovelyScroller.ScrollListener {

        @Override
        public void onToggle(LovelyScroller scroller, boolean open) {
            if (open) {
                if ((currentScroller != null) && (currentScroller != scroller) && currentScroller.isOpened()) {
                    currentScroller.close();
                }
            }
            currentScroller = scroller;
        }
    }

    private class LongClick implements View.OnLongClickListener {

        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        /**
         * Flips edit mode for the whole list and passes the pressed position and the new mode to
         * notifyItemChecked. Returning true consumes the press, so no click follows.
         */
        @Override
        public boolean onLongClick(View v) {
            boolean editable = !isEditable();
            setEditable(editable);
            notifyDataSetChanged();
            notifyItemChecked(position, editable);
            return true;
        }
    }

    /**
     * Copies the boxed positions into an int array for deleteBlacklists and then empties the
     * caller's list. Rows are resolved before the clear, so clearing does not affect the pending
     * request.
     */
    @Override
    public void deleteItems(ArrayList<Integer> positions) {
        int size = positions.size();
        int[] array = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = positions.get(i);
        }
        deleteBlacklists(array);
        positions.clear();
    }
}
