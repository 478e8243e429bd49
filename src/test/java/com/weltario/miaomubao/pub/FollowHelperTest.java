/*
 * Checks FollowHelper's follow and unfollow against the server, using the login, request and await
 * helpers inherited from LoggedInScreens. The care callback forwards both outcomes into the
 * inherited callback, so await() yields "state N" or "error msg". After each change the test asks
 * the server for its followed list to confirm the change was stored.
 */
package com.weltario.miaomubao.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.weltario.miaomubao.activity.LoggedInScreens;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.interfaces.FollowCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Following people: FollowHelper against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FollowHelperTest extends LoggedInScreens {

    /**
     * Both outcomes go through onSuccess so that tests read them the same way. The assertions
     * expect state 1 after a follow and 0 after an unfollow.
     */
    private final FollowCallback.CareCallback care = new FollowCallback.CareCallback() {
        @Override
        public void onFollowChanged(int state) {
            callback.onSuccess(0, "state " + state);
        }

        @Override
        public void onError(String msg) {
            callback.onSuccess(0, "error " + msg);
        }
    };

    /**
     * Fetches the followed list. The tests then search it as plain text for the quoted user id.
     */
    private String followeds() throws InterruptedException {
        HttpClientManager.getClient().get(app, ApiRequestParams.apiUrl("/discover/followeds"), null, callback);
        return await();
    }

    @Test
    public void followThenUnfollow_theServerListsTheUserOnlyWhileFollowed() throws Exception {
        FollowHelper.getInstance().setFollowed(app, "kefu", true, care);
        assertEquals("state 1", await());
        assertTrue(followeds().contains("\"kefu\""));

        FollowHelper.getInstance().setFollowed(app, "kefu", false, care);
        assertEquals("state 0", await());
        assertTrue(!followeds().contains("\"kefu\""));
    }

    @Test
    public void followingAnUnknownUser_reportsTheServersError() throws Exception {
        FollowHelper.getInstance().setFollowed(app, "nobody", true, care);
        String r = await();
        // When the user is unknown, the server's error has to name the followed_userid field.
        assertTrue(r, r.startsWith("error ") && r.contains("followed_userid"));
    }
}
