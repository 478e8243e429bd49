/*
 * Lists join requests showing the requester's avatar, nickname, reason text, and an accept button
 * styled by the request state. Rows are recycled through RequestHolder. One OnClick per row serves
 * both the accept and delete views and forwards the tapped view and the row position to
 * OnItemMoreListener, which tells the two apart by view. The adapter itself changes no request
 * state; a state change shows up only after the caller updates the model and refreshes the list.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weltario.components.LovelyScroller;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupRequestAdapter extends AbsAdapter<GMember> {

    /**
     * Both drawables and both colors are looked up once in the constructor and shared by all rows.
     */
    private final Drawable acceptDrawable;
    /**
     * Loaded from a color resource; replaces the green background on requests that are no longer
     * pending.
     */
    private final Drawable transparentDrawable;
    private final int whiteColor;
    private final int greyColor;

    /**
     * Optional; taps are dropped while it is null.
     */
    private OnItemMoreListener listener;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    public GroupRequestAdapter(Activity activity, List<GMember> list) {
        super(activity, list);
        acceptDrawable = ContextCompat.getDrawable(activity, R.drawable.button_green_round);
        transparentDrawable = ContextCompat.getDrawable(activity, R.color.transparent);
        Resources resources = activity.getResources();
        whiteColor = resources.getColor(R.color.white);
        greyColor = resources.getColor(R.color.grey_rgb170);
    }

    public void setListener(OnItemMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RequestHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_group_request, parent, false);
            holder = new RequestHolder();
            holder.bind(convertView);
            convertView.setTag(holder);

            holder.scrollerView = (LovelyScroller) convertView.findViewById(R.id.item_dsd_scroller);
            holder.avatarView = (RoundedImageView) convertView.findViewById(R.id.item_riv_avatar);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_tv_name);
            holder.msg0View = (TextView) convertView.findViewById(R.id.item_tv_msg0);
            holder.msg1View = (TextView) convertView.findViewById(R.id.item_tv_msg1);
            holder.addView = (TextView) convertView.findViewById(R.id.item_tv_add);

            holder.deleteView = (TextView) convertView.findViewById(R.id.item_tv_delete);
            // One listener covers both accept and delete; the receiving OnItemMoreListener must
            // check the view to know which was tapped.
            holder.clickListener = new OnClick();
            holder.addView.setOnClickListener(holder.clickListener);
            holder.deleteView.setOnClickListener(holder.clickListener);

            // Hidden once at inflation; the reason text is shown only in msg1View.
            holder.msg0View.setVisibility(View.GONE);
        } else {
            holder = (RequestHolder) convertView.getTag();
        }
        holder.updateForPosition(position);
        // Rewritten on every bind so a recycled row reports its current position.
        holder.clickListener.setPosition(position);

        GMember model = getItem(position);
        if (model != null) {
            XUser user = model.getUser();
            if (user != null) {
                imageLoader.displayImage(
                        ToastUtils.getImageUrl(user.getAvatar()),
                        holder.avatarView,
                        AppConstants.meHeadOptions);
                holder.nameView.setText(user.displayNickName());
            }
            // The reason is set whether or not the member has a user attached.
            holder.msg1View.setText(model.getReason());

            // State 0 shows a green "接受" button; any other state shows grey "已加入" on a transparent
            // background. Both branches set text, background and color, so a recycled row never
            // mixes the two styles. Example: once the caller sets a request to state 1 and
            // refreshes, that row switches to the grey label.
            if (model.getState() == 0) {
                holder.addView.setText("接受");
                ColorUtils.setBackground(holder.addView, acceptDrawable);
                holder.addView.setTextColor(whiteColor);
            } else {
                holder.addView.setText("已加入");
                ColorUtils.setBackground(holder.addView, transparentDrawable);
                holder.addView.setTextColor(greyColor);
            }
        }
        return convertView;
    }

    private static class RequestHolder extends DividerHolder {

        LovelyScroller scrollerView;
        RoundedImageView avatarView;
        TextView nameView;
        @Deprecated
        TextView msg0View;
        TextView msg1View;
        TextView addView;
        TextView deleteView;

        OnClick clickListener;
    }

    /**
     * Forwards the tapped view and the row position stored at the last bind.
     */
    private class OnClick extends AbsAdapterOnClick {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemMore(view, position);
            }
        }
    }
}
