/*
 * Shows event chat messages as one emoji-parsed line each, with the sender's nickname and a colon
 * turned into a colored link with no underline. Tapping that link runs the row's OnClick, which
 * looks up the message at the row's current position and shows the EventUserWindow for its
 * creator, anchored on the view passed to the constructor. The window is built once per adapter
 * from the user, the owner flag and the management role.
 */
package com.weltario.miaomubao.adapter;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.green.hand.library.widget.EmojiTextview;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.EventUserWindow;
import com.weltario.miaomubao.beans.EventMsg;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.utils.AbsAdapter;
import com.weltario.miaomubao.utils.EmojiTextUtil;

import java.util.List;

public class EventMsgAdapter extends AbsAdapter<EventMsg> {

    private View anchorView;
    private EventUserWindow userWindow;
    private XUser user;

    public EventMsgAdapter(Activity activity, XUser user, View anchorView, List<EventMsg> items, boolean isOwner, int manageRole) {
        super(activity, items);
        this.user = user;
        this.anchorView = anchorView;
        userWindow = new EventUserWindow(activity, this.user, isOwner, manageRole);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder;
        View view;
        if (convertView == null) {
            holder = new MessageHolder();
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_messages, parent, false);
            holder.messageView = (EmojiTextview) view.findViewById(R.id.item_event_message);
            holder.clickListener = new OnClick();
            // Each row gets its own span and listener pair; the span forwards taps to the
            // listener, so setting the listener's position on bind is enough to point the link at
            // the right message.
            holder.clickableSpan = new Clickable(holder.clickListener, getActivity().getResources().getColor(R.color.orange_r255g96b28));
            // LinkMovementMethod is what delivers taps to a ClickableSpan; without it the name
            // would be colored but would not respond to taps.
            holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (MessageHolder) view.getTag();
        }

        holder.clickListener.setPosition(position);

        EventMsg item = getItem(position);
        if (item != null) {
            // A message without a creator leaves this null, which clears the text, so a recycled
            // row shows nothing rather than an older message.
            SpannableString message = null;
            XUser create_user = item.getCreate_user();
            if (create_user != null) {
                String name = create_user.displayNickName() + ":";
                message = new SpannableString(EmojiTextUtil.parseEmoji(getActivity(), name + item.getMsg()));
                // The span covers only the name and the colon; for example, the nickname abc gives
                // a span over characters 0 to 4, and the message body stays plain.
                message.setSpan(holder.clickableSpan, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            holder.messageView.setText(message);
        }
        return view;
    }

    private class OnClick extends AbsAdapterOnClick {

        @Override
        public void onClick(View v) {
            EventMsg item = getItem(position);
            if (item != null) {
                XUser create_user = item.getCreate_user();
                if (create_user != null) {
                    userWindow.show(anchorView, create_user);
                }
            }
        }
    }

    /**
     * ClickableSpan that forwards taps to a listener and draws its text in a fixed color with no
     * underline.
     */
    private static class Clickable extends ClickableSpan {
        private final View.OnClickListener listener;
        private final int color;

        public Clickable(View.OnClickListener listener, int color) {
            this.listener = listener;
            this.color = color;
        }

        @Override
        public void onClick(View v) {
            listener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(color);
        }
    }

    /**
     * Plain holder with no divider handling; the same span and listener stay with the row for as
     * long as it exists.
     */
    private static class MessageHolder {
        EmojiTextview messageView;
        OnClick clickListener;
        Clickable clickableSpan;
    }

}
