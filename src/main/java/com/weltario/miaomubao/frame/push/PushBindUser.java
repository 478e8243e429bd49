/*
 * Binds the push service account to a user id and registers the push device id with the server.
 * The server is contacted only when this device, user and OS release have not already been
 * recorded. A lazily created singleton holds the push service and a private preferences file whose
 * keys are device ids. After a successful bind, the stored value for the device is compared with a
 * marker built from the user id, the OS release and "3.2". Only on a mismatch is the create-device
 * form posted, and a successful post stores the marker so later binds skip the request.
 */
package com.weltario.miaomubao.frame.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.utils.LogUtils;

public class PushBindUser {
    private static final String PUSH_INFO = "PUSH_INFO";
    private SharedPreferences mPreferences;

    private PushBindUser() {
    }

    private static PushBindUser instance;

    /**
     * The first call creates the instance, and the second null check inside the class lock stops
     * concurrent first calls from each creating one.
     */
    public static PushBindUser getInstance() {
        if (instance == null) {
            synchronized (PushBindUser.class) {
                if (instance == null) instance = new PushBindUser();
            }
        }
        return instance;
    }

    /**
     * The preferences are cached from the first context passed in, and later contexts are not used
     * to reopen them.
     */
    private SharedPreferences getPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = context.getSharedPreferences(PUSH_INFO, Context.MODE_PRIVATE);
        }
        return mPreferences;
    }

    /**
     * 生成用于验证的字符串
     */
    private String getInfoString(String userId) {
        // Parts are joined with no separator, e.g. user "42" on release "13" gives "42133.2".
        return userId + Build.VERSION.RELEASE + "3.2";
    }

    private boolean isInfoEquals(Context context, String deviceId, String userId) {
        // A device id with no stored value returns null here and counts as not equal, so a first
        // bind always registers.
        String string = getPreferences(context).getString(deviceId, null);
        return string != null && string.equals(getInfoString(userId));
    }

    private void saveInfo(Context context, String deviceId, String userId) {
        SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putString(deviceId, getInfoString(userId));
        edit.apply();
    }


    /** 推送服务 */
    private final CloudPushService pushService = PushServiceFactory.getCloudPushService();

    public CloudPushService getPushService() {
        return pushService;
    }

    /** 绑定用户id */
    public void bind(final Context context, final String userId) {
        // Does nothing when the factory supplied no push service.
        if (pushService == null) return;
        // The device id is read before binding and captured for the callback, so the check and
        // registration use the id seen at bind time.
        final String deviceId = pushService.getDeviceId();
        pushService.bindAccount(userId, new CommonCallback() {
            @Override
            public void onSuccess(String s) {
                // An empty device id skips registration entirely, since it cannot serve as a
                // preferences key or server identifier.
                if (!TextUtils.isEmpty(deviceId) && !isInfoEquals(context, deviceId, userId)) {
                    // 创建设备id
                    createDevice(context, deviceId, userId);
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {

            }
        });
    }

    /** 解绑用户id */
    public void unbind() {
        if (pushService == null) return;
        // Unbinding leaves the stored marker in place, so binding the same user again on this
        // device and release does not re-register.
        pushService.unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onFailed(String errorCode, String errorMsg) {

            }
        });
    }

    /** 创建设备id */
    public void createDevice(final Context context, final String deviceId, final String userId) {
        MyHTTP.getHttpCompat()
                .postForm(context, ServerApi.getUrl("/user/device/create"), ServerApi.createDevice(deviceId), new SingleCallback() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        LogUtils.d("-----bind and create success " + response);
                        // The marker is saved only after the server accepts the device, so a
                        // failed post is retried on the next successful bind.
                        saveInfo(context, deviceId, userId);
                    }


                    @Override
                    public void onFailure(int statusCode, String response) {
                        // A failure is only logged, and nothing is saved.
                        LogUtils.d("-----bind and create failure " + response);
                    }
                });
    }

}
