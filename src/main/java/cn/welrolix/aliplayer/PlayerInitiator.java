/*
 * Sets up the Alivc player SDK once per process with a business id and a callback that hands out
 * access credentials. init uses double-checked locking on the class, so concurrent first calls
 * create only one instance. The constructor does the SDK registration.
 */
package cn.welrolix.aliplayer;

import android.content.Context;

import com.alivc.player.AccessKey;
import com.alivc.player.AccessKeyCallback;
import com.alivc.player.AliVcMediaPlayer;

public class PlayerInitiator {

    private static PlayerInitiator sInitiator;

    //业务ID
    private static final String businessId = "video_live";
    //阿里云API的密钥AccessKey
    private static final String accessKeyId = "YOUR_ACCESS_KEY_ID";
    //阿里云API的密钥AccessKeySecret
    private static final String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";

    /**
     * Once an instance exists, later calls do nothing and any new context is ignored.
     */
    public static void init(Context context) {
        if (sInitiator == null) {
            synchronized (PlayerInitiator.class) {
                if (sInitiator == null) {
                    sInitiator = new PlayerInitiator(context);
                }
            }
        }
    }

    private PlayerInitiator(Context context) {
        // The application context is passed instead of the given one, so the SDK is not tied to a
        // short-lived component such as an activity.
        AliVcMediaPlayer.init(context.getApplicationContext(), businessId, new AccessKeyCallback() {
            // The SDK calls this whenever it needs credentials, and each call builds a new
            // AccessKey from the two constants.
            @Override
            public AccessKey getAccessToken() {
                //这里返回AccessKey信息，以硬编码为例
                return new AccessKey(accessKeyId, accessKeySecret);
            }
        });
    }
}
