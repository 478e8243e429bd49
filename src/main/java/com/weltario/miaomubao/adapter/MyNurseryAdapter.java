/*
 * Feeds the member center's list of the user's nurseries, with each row showing a nursery's name
 * and address inside a swipeable LovelyScroller that also holds a delete button. Views are
 * recycled through a holder stored as the row's tag. Each holder owns one click listener whose
 * position is reset on every getView, so a tap resolves to the item the row currently shows.
 * Tapping the row opens AddNurseryActivity with that nursery. Tapping delete sends a server
 * request and, only on an "OK" reply, drops the item from the list and redraws.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.LovelyScroller;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.AddNurseryActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.Nursery;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.List;

/** 会员中心-我的苗圃 */
public class MyNurseryAdapter extends AbsAdapter<Nursery> {

    public MyNurseryAdapter(Activity context, List<Nursery> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NurseryViewHolder holder;
        // A new row is inflated only when the list has no view to recycle; the listener is
        // attached here once and then reused for whatever positions the view later shows.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_nursery, null);
            holder = new NurseryViewHolder();
            convertView.setTag(holder);
            holder.bind(convertView);

            holder.titleView = convertView.findViewById(R.id.item_tv_title);
            holder.addressView = convertView.findViewById(R.id.item_tv_address);
            holder.deleteView = convertView.findViewById(R.id.item_tv_delete);
            holder.scroller = convertView.findViewById(R.id.item_ls_scroller);

            holder.deleteView.setOnClickListener(holder.listener);
            holder.scroller.setOnClickListener(holder.listener);

        } else {
            holder = (NurseryViewHolder) convertView.getTag();
        }
        // Must run on every call, recycled or not, because the same listener instance follows the
        // holder to whichever item the view now displays.
        holder.listener.setPosition(position);

        // A recycled view may still be swiped open from its previous item, so it is reset to
        // closed before showing the new one.
        holder.scroller.close();
        holder.updateForPosition(position);

        Nursery nursery = getItem(position);
        if (nursery != null) {
            holder.titleView.setText(nursery.getName());
            StringBuilder builder = new StringBuilder();
            // A non-empty address wins. Without one, province and city are joined with no
            // separator, e.g. "江苏" and "南京" give "江苏南京", and if both are empty the text is blank.
            if (TextUtils.isEmpty(nursery.getAddress())) {
                if (!TextUtils.isEmpty(nursery.getProvince())) {
                    builder.append(nursery.getProvince());
                }
                if (!TextUtils.isEmpty(nursery.getCity())) {
                    builder.append(nursery.getCity());
                }
            } else {
                builder.append(nursery.getAddress());
            }
            holder.addressView.setText(builder);
        }

        return convertView;
    }

    private class OnClick extends AbsAdapter.AbsAdapterOnClick {
        @Override
        public void onClick(View v) {
            final Nursery nursery = getItem(position);
            if (nursery == null) {
                return;
            }

            switch (v.getId()) {
                case R.id.item_ls_scroller:
                    LovelyScroller scroller = (LovelyScroller) v;
                    // Taps that end a drag or land on an open or still-moving row are ignored, so
                    // closing a swiped row does not also open the editor.
                    if (scroller.isDragging() || scroller.isOpened() || !scroller.isScrollFinished()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), AddNurseryActivity.class);
                    intent.putExtra("ORIGINAL_NURSERY_IF_NECESSARY", nursery);
                    getActivity().startActivity(intent);
                    break;
                case R.id.item_tv_delete:
                    deleteNursery(nursery);
                    break;
            }
        }

        private void deleteNursery(final Nursery info) {
            // The nursery is removed locally only when the response JSON's message field is
            // exactly "OK". Any other reply shows a failure toast and leaves the list unchanged,
            // and an HTTP failure does nothing at all.
            HttpClientManager.getClient().put(getActivity(), ApiRequestParams.apiUrl("/user/nursery/delete"), ApiRequestParams.idParams(info.getId()), new EmptyCallback() {
                @Override
                public void onSuccess(int i, String str) {
                    String msg = JsonUtils.getString(JsonUtils.parseJSONObject(str), "message");

                    if ("OK".equals(msg)) {
                        ToastUtils.show(getActivity(), "删除成功");
                        // Removal is by object rather than by position, so the right item is
                        // dropped even if rows shifted while the request was pending.
                        getItems().remove(info);
                        notifyDataSetChanged();
                    } else {
                        ToastUtils.show(getActivity(), "删除失败");
                    }
                }

                @Override
                public void onFailure(int i, String str) {
                }
            });
        }
    }

    private class NurseryViewHolder extends DividerHolder {
        private TextView titleView, addressView, deleteView;
        private LovelyScroller scroller;
        private OnClick listener = new OnClick();
    }
}
