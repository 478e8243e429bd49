/*
 * Builds AlertDialogs with a cancel negative button and a confirm positive button, but does not
 * show them; callers must call show() on the result. A null or empty title or message leaves that
 * part out. A null listener makes its button only dismiss the dialog.
 */
package com.weltario.miaomubao.widget.pub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

public class SimpleDialog {

    public static Dialog init(Context context, String title, String msg, DialogInterface
            .OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        if (!TextUtils.isEmpty(msg)) builder.setMessage(msg);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", onClick);

        return builder.create();
    }

    /**
     * Both buttons here only dismiss.
     */
    public static Dialog init(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        if (!TextUtils.isEmpty(msg)) builder.setMessage(msg);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton("确定", null);

        return builder.create();
    }

    /**
     * Has no message; the caller supplies the positive button's label.
     */
    public static Dialog initPositive(Context context, String title, String
            positiveButtonText, DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        builder.setNegativeButton("取消", null);
        builder.setPositiveButton(positiveButtonText, onClick);

        return builder.create();
    }
}
