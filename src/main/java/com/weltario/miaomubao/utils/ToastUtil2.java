/*
 * Shows short toasts through one static Toast that is reused, so a new message replaces the text
 * of the current toast instead of adding another.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil2 {

    private static Toast toast;

    public static void show2(Context context, CharSequence message) {
        if(toast != null) {
            toast.setText(message);
            toast.show();
            return;
        }
        // A context is needed only to create the first toast; later calls work even with a null
        // context.
        if(context == null) return;
        // The application context is kept so that the static toast does not hold a shorter-lived
        // context.
        toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }
}
