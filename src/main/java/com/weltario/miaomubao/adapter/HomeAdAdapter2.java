/*
 * Shows banner entries two to a row in a RecyclerView. splitItems deals the entries alternately
 * into a left list and a right list. Each row binds the left entry at its position, plus the right
 * entry at the same position when one exists. The row count is the size of the left list, and taps
 * on either half go to the OnAdClickListener given to setListener. Neither clearItems nor
 * splitItems notifies the RecyclerView, so the caller refreshes it after changing the lists.
 */
package com.weltario.miaomubao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Banner2;

import java.util.ArrayList;
import java.util.List;

public class HomeAdAdapter2 extends RecyclerView.Adapter<HomeAdAdapter2.HomeAd2Holder> {
    public OnAdClickListener listener;
    private List<Banner2.KeyEntity> leftItems = new ArrayList<>();
    private List<Banner2.KeyEntity> rightItems = new ArrayList<>();
    private Context context;

    public HomeAdAdapter2(Context context) {
        this.context = context;
    }

    /**
     * Empties both lists. splitItems only appends, so calling this first keeps a reload from
     * adding rows after the old ones.
     */
    public void clearItems() {
        leftItems.clear();
        rightItems.clear();
    }

    @Override
    public void onBindViewHolder(HomeAd2Holder holder, final int position) {
        Banner2.KeyEntity KeyEntity = leftItems.get(position);
        Glide.with(context).load(KeyEntity.getMedia()).into(holder.leftImage);
        holder.leftName.setText(KeyEntity.getContent().getName());
        // splitItems never puts more entries on the right than on the left, so only trailing rows
        // can lack a right entry. With five entries the rows are 0/1, 2/3 and 4, and row 2 fails 3
        // <= 2 and hides its right half. INVISIBLE keeps that half's space in the row.
        if (position + 1 <= rightItems.size()) {
            holder.rightLayout.setVisibility(View.VISIBLE);
            Banner2.KeyEntity rightKeyEntity = rightItems.get(position);
            Glide.with(context).load(rightKeyEntity.getMedia()).into(holder.rightImage);
            holder.rightName.setText(rightKeyEntity.getContent().getName());
        } else {
            holder.rightLayout.setVisibility(View.INVISIBLE);
        }

        // The listener captures this bind's position and reads the list only when tapped, so
        // rebinding a recycled holder replaces it with one for the new position.
        holder.leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(leftItems.get(position));
                }
            }
        });

        holder.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the bind check so a row without a right entry reports no click instead
                // of reading past the end of the right list.
                if (listener != null && (position + 1 <= rightItems.size())) {
                    listener.onItemClick(rightItems.get(position));
                }
            }
        });
    }

    @Override
    public HomeAd2Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_home_ad, viewGroup, false);
        return new HomeAd2Holder(v);
    }

    public void setListener(OnAdClickListener listener) {
        this.listener = listener;

    }

    /**
     * Any integer modulo 1 is 0, so the flag flips after every entry: index 0 goes left, 1 right,
     * 2 left, and so on. Each call starts on the left and appends; an empty list adds nothing.
     */
    public void splitItems(List<Banner2.KeyEntity> KeyEntities) {
        boolean b = true;
        for (int i = 0; i < KeyEntities.size(); i++) {
            if (b) {
                leftItems.add(KeyEntities.get(i));
                if ((i + 1) % 1 == 0) {
                    b = false;
                }
            } else {
                rightItems.add(KeyEntities.get(i));
                if ((i + 1) % 1 == 0) {
                    b = true;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return leftItems != null ? leftItems.size() : 0;
    }


    public static class HomeAd2Holder extends RecyclerView.ViewHolder {
        ImageView leftImage = null;
        TextView leftName = null;
        ImageView rightImage = null;
        TextView rightName = null;
        LinearLayout leftLayout = null;
        LinearLayout rightLayout = null;

        public HomeAd2Holder(View v) {
            super(v);
            leftLayout = (LinearLayout) v.findViewById(R.id.ll_home_ad);
            rightLayout = (LinearLayout) v.findViewById(R.id.ll_home_ad2);
            leftImage = (ImageView) v.findViewById(R.id.img_media);
            leftName = (TextView) v.findViewById(R.id.tv_name);
            rightImage = (ImageView) v.findViewById(R.id.img_media2);
            rightName = (TextView) v.findViewById(R.id.tv_name2);
        }
    }

    public interface OnAdClickListener {
        void onItemClick(Banner2.KeyEntity item);
    }
}
