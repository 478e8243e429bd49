package com.weltario.miaomubao.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.interfaces.FollowCallback;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Following people (J3): FollowHelper against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FollowHelperTest {

    private static final String PHONE = "13800000002";

    private StandInServer server;
    private Application app;
    private String result;

    private final EmptyCallback callback = new EmptyCallback() {
        @Override
        public void onSuccess(int statusCode, String response) {
            result = response;
        }

        @Override
        public void onFailure(int statusCode, String message) {
            result = "failed " + message;
        }
    };

    private final FollowCallback.CareCallback care = new FollowCallback.CareCallback() {
        @Override
        public void onFollowChanged(int state) {
            result = "state " + state;
        }

        @Override
        public void onError(String msg) {
            result = "error " + msg;
        }
    };

    @Before
    public void start() throws Exception {
        server = new StandInServer().start(0);
        com.weltario.miaomubao.net.cache.LRU.clearAll(); // cached replies outlive Robolectric's per-test app; a port may come again
        System.setProperty(ServerApi.SERVER_URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        HttpClientManager.init(app);
        HttpRequest client = HttpClientManager.getClient();
        client.removeHeader("X-Miao-Token");
        client.post(app, ApiRequestParams.apiUrl("/sms/login/code"), HttpClientManager.newRequestWithParam("moblie", PHONE), callback);
        await();
        client.post(app, ApiRequestParams.apiUrl("/sms/login"),
                HttpClientManager.newRequest().put("moblie", PHONE).put("code", server.smsCode(PHONE)), callback);
        HttpClientManager.saveLogin(app, new JSONObject(await()).getString("token"), PHONE);
        HttpClientManager.refreshHeaders(app);
    }

    @After
    public void stop() {
        System.clearProperty(ServerApi.SERVER_URL_PROPERTY);
        server.stop();
    }

    private String await() throws InterruptedException {
        for (int i = 0; i < 1000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        String r = result;
        result = null;
        return r;
    }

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
        assertTrue(r, r.startsWith("error ") && r.contains("followed_userid"));
    }
}
