/*
 * Builds AlertDialog instances with a cancel button and a confirm button, and returns them without
 * showing them, so the caller must call show. The cancel button gets no listener and only
 * dismisses. The confirm button runs the caller's listener.
 */
package com.weltario.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class DialogUtils {

    /**
     * 需要设置按钮回调
     */
    public static Dialog createConfirmDialog(Context context
            , String title, String message, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null or empty title or message is skipped, so the dialog has no title bar or message
        // text for it.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }

        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", listener);

        return builder.create();
    }


    /**
     * @param positiveText 正按钮 文字，通常为 是/确定/同意
     */
    public static Dialog createDialogWithButtonText(Context context
            , String title, String positiveText, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        builder.setNegativeButton("取消", null);
        // positiveText is used as given, and this dialog has no message.
        builder.setPositiveButton(positiveText, listener);

        return builder.create();
    }
}
