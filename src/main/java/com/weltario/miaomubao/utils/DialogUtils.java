/*
 * Shows a two-button alert that cannot be dismissed by cancelling and reports the tapped button
 * through one static callback. The latest setCallBack applies to every dialog shown, and clicks
 * are ignored while no callback is set.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;

public class DialogUtils {

    public static class ShowMissingPermission {

        /** 左边的button */
        public static final int LEFT = 0;
        /** 右边的button */
        public static final int RIGHT = 1;

        /**
         * Read when a button is tapped, not when the dialog is built, so a callback set after show
         * still receives the click.
         */
        public static CallBack callBack;

        public static void setCallBack(CallBack callBack) {
            ShowMissingPermission.callBack = callBack;
        }

        public interface CallBack {
            void call(int result);
        }

        public static void show(Context context, String title, String msg, String cancle, String setting) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(msg);
            // The negative button reports LEFT and the positive button reports RIGHT.
            builder.setNegativeButton(cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callBack != null) {
                        callBack.call(LEFT);
                    }
                }
            });
            builder.setPositiveButton(setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callBack != null) {
                        callBack.call(RIGHT);
                    }
                }
            });
            // Back presses and outside taps don't close the dialog, so a button tap is the only
            // way out and always reaches the callback.
            builder.setCancelable(false);
            builder.show();
        }
    }
}
