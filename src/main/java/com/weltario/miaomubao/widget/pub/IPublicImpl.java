package com.weltario.miaomubao.widget.pub;

import android.content.Context;

import com.weltario.miaomubao.interfaces.IPublic;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.utils.JSONUtil;

/**
 * Stateless singleton; create() always returns the same instance.
 */
public class IPublicImpl implements IPublic {

    private static final IPublic INSTANCE = new IPublicImpl();

    public static IPublic create() {
        return INSTANCE;
    }

    private IPublicImpl() {
    }


    @Override
    public void followOrNot(final Context context, String userId, final boolean follow, final FollowResult result) {
        HttpCompat.ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("followed_userid", userId);
        String url = follow ?
                ServerApi.getUrl("/discover/followed/create") :
                ServerApi.getUrl("/discover/followed/delete");
        MyHTTP.getHttpCompat().postForm(context, url, params, new SingleCallback() {
            @Override
            public void onSuccess(int requestCode, String responseString) {
                String message = JSONUtil.getString(JSONUtil.getJSONObject(responseString), Constants.MessageKey);
                if (Constants.MessageOK.equals(message)) {
                    result.onResult(follow ? 1 : 0);
                }
            }

            @Override
            public void onFailure(int requestCode, String message) {
                // A network failure is reported here as an error, which is separate from the
                // silent case of a successful response that is not "OK".
                result.onError(message);
            }
        });
    }
}
