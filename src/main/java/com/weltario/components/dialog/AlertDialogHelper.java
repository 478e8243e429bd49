/*
 * Builds and shows a styled confirmation dialog from the settings collected in DialogBuilder. show
 * inflates the dialog layout and copies text, typeface and icon choices onto its title, message
 * and two button views. It then wraps that view in an AlertDialog and shows it. Button clicks go
 * through one shared listener, which either dismisses directly or first asks a
 * ButtonClickInterceptor whether to keep the dialog open. Per-view TextViewCallbacks run after all
 * built-in styling, so whatever they set wins.
 */
package com.weltario.components.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.RichTextBuilder;

public class AlertDialogHelper {
    /**
     * Return true to keep the dialog open; returning false lets show dismiss it. isSubmitBtn is
     * true only for the submit view, so a cancel click and a clickable-message click both pass
     * false.
     */
    public interface ButtonClickInterceptor {
        boolean onButtonClick(Dialog dialog, View view, boolean isSubmitBtn);
    }

    /**
     * Receives the live view inside show after the built-in text and typeface are applied, so
     * changes made here override them.
     */
    public interface TextViewCallback {
        void onBind(TextView view);
    }

    /**
     * Plain holder of dialog settings. Setters return the same builder for chaining, and nothing
     * is checked until show reads the fields.
     */
    public static class DialogBuilder {
        CharSequence title;
        CharSequence message;
        CharSequence cancelText;
        CharSequence submitText;
        boolean cancelable = true;
        boolean messageClickable = false;
        boolean titleBold = true;
        boolean messageBold = false;
        /**
         * Null lets show pick the message alignment itself: left-aligned when the text wraps to
         * more than one line, otherwise the layout's own gravity.
         */
        Integer gravity;
        /**
         * A non-zero resource id takes precedence over titleIcon; when neither is set, the default
         * warning icon is used.
         */
        @DrawableRes
        int titleIconRes;
        /**
         * Same precedence as titleIconRes: this id beats messageIcon, and the warning icon is the
         * fallback.
         */
        @DrawableRes
        int messageIconRes;
        Drawable titleIcon;
        Drawable messageIcon;
        TextViewCallback messageCallback;
        TextViewCallback submitCallback;
        TextViewCallback cancelCallback;
        DialogInterface.OnDismissListener dismissListener;
        /**
         * True by default, so unless it is turned off the message always starts with an icon, even
         * when no icon was chosen.
         */
        boolean messageRich = true;
        boolean titleRich = false;

        public DialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setSubmitText(CharSequence submitText) {
            this.submitText = submitText;
            return this;
        }

        public DialogBuilder setCancelText(CharSequence cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        /**
         * Passed to AlertDialog.Builder.setCancelable, which decides whether the back key
         * dismisses the dialog.
         */
        public DialogBuilder setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setMessageBold(boolean messageBold) {
            this.messageBold = messageBold;
            return this;
        }

        public DialogBuilder setMessageCallback(TextViewCallback messageCallback) {
            this.messageCallback = messageCallback;
            return this;
        }

        public DialogBuilder setMessageRich(boolean messageRich) {
            this.messageRich = messageRich;
            return this;
        }
    }

    /**
     * Builds the dialog fresh on each call from the builder's current fields. activity supplies
     * the inflater, resources and theme, and nothing is kept after the dialog is shown.
     */
    public static void show(@Nullable Activity activity, @NonNull DialogBuilder dialogBuilder, ButtonClickInterceptor buttonClickInterceptor) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_style, null);
        TextView tv_dialog_title = (TextView) view.findViewById(R.id.tv_dialog_title);
        TextView tv_dialog_submit = (TextView) view.findViewById(R.id.tv_dialog_submit);
        TextView tv_dialog_cancel = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dialog_msg = (TextView) view.findViewById(R.id.tv_dialog_msg);

        // Icon edge length in pixels; every image inserted into title or message text is scaled to
        // x16 by x16.
        int x16 = activity.getResources().getDimensionPixelOffset(R.dimen.x16);

        if (dialogBuilder.messageBold) {
            tv_dialog_msg.setTypeface(null, Typeface.BOLD);
        }

        if (!dialogBuilder.titleBold) {
            tv_dialog_title.setTypeface(null, Typeface.NORMAL);
        }

        // Empty or null text leaves the label the layout already defines on the button.
        if (!TextUtils.isEmpty(dialogBuilder.cancelText)) {
            tv_dialog_cancel.setText(dialogBuilder.cancelText);
        }

        if (!TextUtils.isEmpty(dialogBuilder.submitText)) {
            tv_dialog_submit.setText(dialogBuilder.submitText);
        }

        // Icon choice order is messageIconRes if non-zero, else messageIcon, else the warning
        // mipmap; the chosen image is placed before the message text.
        if (dialogBuilder.messageRich) {
            RichTextBuilder builder = new RichTextBuilder();
            if (dialogBuilder.messageIconRes != 0) {
                builder.appendImage(ContextCompat.getDrawable(activity, dialogBuilder.messageIconRes), x16, x16);
            } else if (dialogBuilder.messageIcon != null) {
                builder.appendImage(dialogBuilder.messageIcon, x16, x16);
            } else {
                builder.appendImage(ContextCompat.getDrawable(activity, R.mipmap.icon_dialog_warnning), x16, x16);
            }
            CharSequence message = builder.append(dialogBuilder.message).build();
            tv_dialog_msg.setText(message);
        } else {
            tv_dialog_msg.setText(dialogBuilder.message);
        }

        // An empty title hides the title view entirely instead of leaving a blank row.
        if (!TextUtils.isEmpty(dialogBuilder.title)) {
            if (dialogBuilder.titleRich) {
                RichTextBuilder builder = new RichTextBuilder();
                if (dialogBuilder.titleIconRes != 0) {
                    builder.appendImage(ContextCompat.getDrawable(activity, dialogBuilder.titleIconRes), x16, x16);
                } else if (dialogBuilder.titleIcon != null) {
                    builder.appendImage(dialogBuilder.titleIcon, x16, x16);
                } else {
                    builder.appendImage(ContextCompat.getDrawable(activity, R.mipmap.icon_dialog_warnning), x16, x16);
                }
                CharSequence title = builder.append(dialogBuilder.title).build();
                tv_dialog_title.setText(title);
            } else {
                tv_dialog_title.setText(dialogBuilder.title);
            }
            tv_dialog_title.setVisibility(View.VISIBLE);
        } else {
            tv_dialog_title.setVisibility(View.GONE);
        }

        // Deferred until the view has been laid out, because TextView.getLineCount returns 0
        // before a layout exists. A two-line message then switches to left alignment, while a
        // one-line message keeps the layout's gravity.
        view.post(() -> {
            if (dialogBuilder.gravity != null) {
                tv_dialog_msg.setGravity(dialogBuilder.gravity);
            } else if (tv_dialog_msg.getLineCount() > 1) {
                tv_dialog_msg.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogStyle)
                .setView(view)
                .setCancelable(dialogBuilder.cancelable);
        // The builder's listener is read at dismiss time, not captured when the dialog is built.
        builder.setOnDismissListener(dialog -> {
            if (dialogBuilder.dismissListener != null) {
                dialogBuilder.dismissListener.onDismiss(dialog);
            }
        });
        // Created before the click listener, because the listener needs this instance to pass to
        // the interceptor and to dismiss.
        final AlertDialog dialog = builder.create();

        // Interceptor returns true: the dialog stays. Returns false: dismiss. No interceptor:
        // every click dismisses. Example: an interceptor that returns true for submit while input
        // is invalid, and false otherwise, keeps the dialog on submit but closes it on cancel.
        View.OnClickListener listener = v -> {
            if (buttonClickInterceptor != null && !buttonClickInterceptor.onButtonClick(dialog, v, v == tv_dialog_submit)) {
                dialog.dismiss();
            } else if (buttonClickInterceptor == null) {
                dialog.dismiss();
            }
        };

        tv_dialog_submit.setOnClickListener(listener);
        tv_dialog_cancel.setOnClickListener(listener);

        // Only when enabled does tapping the message act like a non-submit button click.
        if (dialogBuilder.messageClickable) {
            tv_dialog_msg.setOnClickListener(listener);
        }

        // Run last so the callbacks see, and can replace, all the styling applied above.
        if (dialogBuilder.messageCallback != null) {
            dialogBuilder.messageCallback.onBind(tv_dialog_msg);
        }

        if (dialogBuilder.submitCallback != null) {
            dialogBuilder.submitCallback.onBind(tv_dialog_submit);
        }

        if (dialogBuilder.cancelCallback != null) {
            dialogBuilder.cancelCallback.onBind(tv_dialog_cancel);
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
