package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.service.SendingService;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Discover and message jobs through the app's own screens, logged in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverMessageJobsTest {

    private static final String PHONE = "13800000001";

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
            result = "failed " + statusCode + " " + message;
        }
    };

    @Before
    public void start() throws Exception {
        server = new StandInServer().start(0);
        System.setProperty(ServerApi.SERVER_URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        HttpClientManager.init(app);
        HttpRequest client = HttpClientManager.getClient();
        client.removeHeader("X-Miao-Token");
        client.post(app, ApiRequestParams.apiUrl("/sms/login/code"), HttpClientManager.newRequestWithParam("moblie", PHONE), callback);
        await();
        HttpRequest.RequestParams params = HttpClientManager.newRequest().put("moblie", PHONE).put("code", server.smsCode(PHONE));
        client.post(app, ApiRequestParams.apiUrl("/sms/login"), params, callback);
        HttpClientManager.saveLogin(app, new JSONObject(await()).getString("token"), PHONE);
        HttpClientManager.refreshHeaders(app);
    }

    @After
    public void stop() {
        System.clearProperty(ServerApi.SERVER_URL_PROPERTY);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private String await() throws InterruptedException {
        waitFor(() -> result != null);
        String r = result;
        result = null;
        return r;
    }

    private String get(String path, String key, String value) throws InterruptedException {
        HttpClientManager.getClient().get(app, ApiRequestParams.apiUrl(path),
                HttpClientManager.newRequestWithParam(key, value), callback);
        return await();
    }

    @Test
    public void postState_theServerStoresItUnderTheUser() throws Exception {
        Activity a = Robolectric.buildActivity(SendMyStateActivity.class, new Intent(app, SendMyStateActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.et_wmsg)).setText("今天新到一批香樟");
        a.findViewById(R.id.tv_setting1).performClick();
        waitFor(a::isFinishing);
        assertEquals("动态发布成功！", ShadowToast.getTextOfLatestToast());
        String mine = get("/user/discovers", "page", "1");
        assertEquals("今天新到一批香樟", new JSONObject(mine).getJSONArray("discovers").getJSONObject(0).getString("wmsg"));
    }

    @Test
    public void chat_theMessageShowsAndTheSendingServiceDeliversIt() throws Exception {
        XUser peer = new XUser();
        peer.setUserid("kefu");
        peer.setNickname("客服");
        Intent intent = new Intent(app, SessionActivity.class).putExtra("CURRENT_TALKING_USER", peer);
        Activity a = Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.et_message)).setText("你好，有红叶石楠吗？");
        a.findViewById(R.id.tv_send).performClick();
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_session_list)).getAdapter().getItemCount());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SendingService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SendingService.class, service).create().startCommand(0, 1);
        MyDBHelper db = MyDBHelper.getInstance(app);
        waitFor(() -> db.queryInboxOne(null, "id < ?", new String[]{"0"}, null, null, "id desc", "1") == null);
        String inboxes = get("/session/inboxs", "sessionid", "kefu");
        assertEquals("你好，有红叶石楠吗？", new JSONObject(inboxes).getJSONArray("inboxs").getJSONObject(0).getString("wmsg"));
    }
}
