/*
 * Fills one list row per Emblem with a rounded avatar, a name and a delete label, reusing rows
 * through an EmblemHolder stored as the view tag. Taps on the delete label go to an OnClick kept
 * in the holder, which passes the row's current position to the OnItemMoreListener set through
 * setListener; with no listener set, the tap is ignored.
 */
package com.weltario.miaomubao.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Emblem;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class EmblemAdapter extends AbsAdapter<Emblem> {

    private ImageLoader imageLoader;
    /**
     * Optional; OnClick reads it at tap time, so it can be set after rows are already shown.
     */
    private OnItemMoreListener listener;

    public EmblemAdapter(List<Emblem> items) {
        super(items);
        imageLoader = ImageLoader.getInstance();
    }

    public void setListener(OnItemMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EmblemHolder holder;
        // Views are looked up and the click listener attached only once per inflated row; recycled
        // rows get all of them back from the tag.
        if (convertView == null) {
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_emblem, parent, false);
            holder = new EmblemHolder();
            holder.bind(contentView);
            contentView.setTag(holder);
            holder.avatarView = (RoundedImageView) contentView.findViewById(R.id.item_riv_avatar);
            holder.nameView = (TextView) contentView.findViewById(R.id.item_tv_name);
            holder.deleteView = (TextView) contentView.findViewById(R.id.item_tv_delete);
            holder.deleteClickListener = new OnClick();
            holder.deleteView.setOnClickListener(holder.deleteClickListener);
            convertView = contentView;
        } else {
            holder = (EmblemHolder) convertView.getTag();
        }
        holder.updateForPosition(position);
        // The same listener stays with a recycled row, so its position must be refreshed on every
        // bind, or a tap would report the row's earlier position.
        holder.deleteClickListener.setPosition(position);

        Emblem item = getItem(position);
        if (item != null) {
            holder.nameView.setText(item.getName());
            // The stored picture value is turned into a full URL by ToastUtils.toFullUrl before it
            // is loaded into the avatar.
            imageLoader.displayImage(ToastUtils.toFullUrl(item.getPicture()), holder.avatarView);
        }
        return convertView;
    }

    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {
            if (listener != null) listener.onItemMore(v, position);
        }
    }

    private static class EmblemHolder extends DividerHolder {
        RoundedImageView avatarView;
        TextView nameView;
        TextView deleteView;
        OnClick deleteClickListener;
    }

}
