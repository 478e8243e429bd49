/*
 * Opens the system dialer with a number filled in, and reports problems as toasts instead of
 * throwing.
 */
package com.weltario.miaomubao.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PhoneUtils {

    /**
     * ACTION_DIAL only pre-fills the dialer, so no call is placed without the user. A null context
     * returns silently, while an empty number or a failed launch shows a toast.
     */
    public static void dial(Context context, String phoneNumber) {
        if (context == null) {
            return;
        }
        if (TextUtil.isEmpty(phoneNumber)) {
            ToastUtils.showMessage(context, "电话号码为空");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastUtils.showMessage(context, "您的设备不支持拨打电话");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showMessage(context, "拨号出错,可能是不支持拨打该电话");
        }
    }

    /** The name most callers use for dial. */
    public static void call(Context context, String phoneNumber) {
        dial(context, phoneNumber);
    }
}
