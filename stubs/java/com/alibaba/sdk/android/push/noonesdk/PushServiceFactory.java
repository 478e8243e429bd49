/*
 * Stand-in for Aliyun's mobile push SDK (com.alibaba.sdk.android.push), which no Maven repository here serves.
 * A plain local push service, no push channel: register() gives this install a device id (kept in its own
 * preferences) and reports it; bindAccount/unbindAccount keep the account and need a registered device. Each
 * outcome is reported on the main thread through the caller's CommonCallback.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

import java.util.UUID;

/**
 * The real SDK registers the device with Aliyun's push servers over the network and can report
 * onFailed when that does not succeed; register() here never fails and always reports success,
 * either with the id saved by an earlier call or with a fresh random one.
 */
public class PushServiceFactory {
    private static LocalPushService sService;

    public static synchronized void init(Context context) {
        if (sService == null) sService = new LocalPushService(context.getApplicationContext());
    }

    /** Null until init() has run. */
    public static CloudPushService getCloudPushService() {
        return sService;
    }

    private static class LocalPushService implements CloudPushService {
        private final SharedPreferences mPreferences;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        LocalPushService(Context context) {
            mPreferences = context.getSharedPreferences("push_service_standin", Context.MODE_PRIVATE);
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            String deviceId = mPreferences.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                mPreferences.edit().putString("device_id", deviceId).apply();
            }
            success(callback, deviceId);
        }

        @Override
        public String getDeviceId() {
            return mPreferences.getString("device_id", null);
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            if (getDeviceId() == null) {
                failure(callback, "NOT_REGISTERED", "the device is not registered");
            } else if (account == null || account.isEmpty()) {
                failure(callback, "INVALID_ACCOUNT", "the account is empty");
            } else {
                mPreferences.edit().putString("account", account).apply();
                success(callback, account);
            }
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            if (getDeviceId() == null) {
                failure(callback, "NOT_REGISTERED", "the device is not registered");
            } else {
                mPreferences.edit().remove("account").apply();
                success(callback, "");
            }
        }

        private void success(final CommonCallback callback, final String response) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(response);
                }
            });
        }

        private void failure(final CommonCallback callback, final String code, final String message) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(code, message);
                }
            });
        }
    }
}
