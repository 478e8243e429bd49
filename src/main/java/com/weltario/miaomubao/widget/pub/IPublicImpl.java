/*
 * Sends follow and unfollow requests through one shared FollowCallback instance and reports the
 * result to the caller's CareCallback. setFollowed posts the target user id to a create or a
 * delete endpoint, chosen by the follow flag, and then checks the response message.
 */
package com.weltario.miaomubao.widget.pub;

import android.content.Context;

import com.weltario.miaomubao.interfaces.FollowCallback;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.utils.JsonUtils;

public class IPublicImpl implements FollowCallback {

    /**
     * Created eagerly and returned by create(); the private constructor keeps it the only
     * instance.
     */
    private static final FollowCallback INSTANCE = new IPublicImpl();

    public static FollowCallback create() {
        return INSTANCE;
    }

    private IPublicImpl() {
    }


    @Override
    public void setFollowed(final Context context, String userId, final boolean follow, final CareCallback result) {
        HttpCompat.ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("followed_userid", userId);
        String url = follow ?
                ServerApi.getUrl("/discover/followed/create") :
                ServerApi.getUrl("/discover/followed/delete");
        MyHTTP.getHttpCompat().postForm(context, url, params, new SingleCallback() {
            @Override
            public void onSuccess(int requestCode, String responseString) {
                // Only a message equal to OK calls back, passing 1 after following and 0 after
                // unfollowing. Any other message value leaves the CareCallback uncalled.
                String message = JsonUtils.getString(JsonUtils.getJSONObject(responseString), Constants.MessageKey);
                if (Constants.MessageOK.equals(message)) {
                    result.onFollowChanged(follow ? 1 : 0);
                }
            }

            @Override
            public void onFailure(int requestCode, String message) {
                // A request failure passes its message straight to onError.
                result.onError(message);
            }
        });
    }
}
