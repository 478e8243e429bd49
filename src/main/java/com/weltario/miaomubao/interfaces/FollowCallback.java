/*
 * The request and its result are separated: setFollowed starts the change for userId, and the
 * outcome arrives later through the nested CareCallback, as the new state or an error message.
 */
package com.weltario.miaomubao.interfaces;

import android.content.Context;

/**
 * Follows or unfollows a user; the result comes back through a CareCallback.
 */
public interface FollowCallback {

    void setFollowed(Context context, String userId, boolean follow, CareCallback callback);

    interface CareCallback {
        /** The server took the change; state is the new follow state (1 followed, 0 not). */
        void onFollowChanged(int state);

        void onError(String msg);
    }
}
