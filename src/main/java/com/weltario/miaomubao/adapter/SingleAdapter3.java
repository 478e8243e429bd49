/*
 * RecyclerView adapter that shows Banner2.KeyEntity media as images loaded with Glide, one
 * ImageView per item. addItems appends to the list and clearItems empties it, and neither calls a
 * notify method. A tap on an image reports its current adapter position to the ItemClickCallback.
 */
package com.weltario.miaomubao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Banner2;

import java.util.ArrayList;
import java.util.List;

public class SingleAdapter3 extends RecyclerView.Adapter<SingleAdapter3.Single3Holder> {

    public static class Single3Holder
            extends RecyclerView.ViewHolder {

        ImageView imageView = null;

        public Single3Holder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.single_3_img);
        }
    }

    public interface ItemClickCallback {
        void onItemClick(int p);
    }

    /**
     * Set through setClickListener or directly, and read at tap time, so a callback assigned after
     * binding still receives taps.
     */
    public ItemClickCallback clickListener;
    private List<Banner2.KeyEntity> items = new ArrayList<>();
    private Context context;


    public SingleAdapter3(Context context) {
        this.context = context;
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public void onBindViewHolder(final Single3Holder holder, int p) {
        Banner2.KeyEntity banner_Entity = items.get(p);

        Glide.with(context).load(banner_Entity.getMedia()).into(holder.imageView);


        // A new listener is created on every bind. It reads getAdapterPosition() when tapped
        // instead of the bound p, so the index stays current after inserts or removals; it is
        // NO_POSITION (-1) once the item is gone.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public Single3Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_single_sub_3, viewGroup, false);
        return new Single3Holder(v);
    }

    public void setClickListener(ItemClickCallback itemClickCallback) {
        this.clickListener = itemClickCallback;
    }

    public void addItems(List<Banner2.KeyEntity> data) {
        // Appends in order. A null list makes addAll throw NullPointerException.
        items.addAll(data);
    }

    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

}
