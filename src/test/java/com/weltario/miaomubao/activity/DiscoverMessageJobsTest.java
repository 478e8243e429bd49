package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.service.SendingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** Discover and message jobs through the app's own screens, logged in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverMessageJobsTest extends LoggedInScreens {

    @Test
    public void postState_theServerStoresItUnderTheUser_andItReplacesTheEmptyCirclesWord() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab3).performClick();
        waitFor(() -> main.get().findViewById(R.id.xlv_friends_state) != null);
        View empty = ((View) main.get().findViewById(R.id.xlv_friends_state).getParent()).findViewById(R.id.rl_empty);
        waitFor(empty::isShown); // 暂无动态
        assertTrue(empty.isShown());
        Activity a = Robolectric.buildActivity(SendMyStateActivity.class, new Intent(app, SendMyStateActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.et_wmsg)).setText("今天新到一批香樟");
        a.findViewById(R.id.tv_setting1).performClick();
        waitFor(a::isFinishing);
        assertEquals("动态发布成功！", ShadowToast.getTextOfLatestToast());
        String mine = get("/user/discovers", "page", "1");
        assertEquals("今天新到一批香樟", new JSONObject(mine).getJSONArray("discovers").getJSONObject(0).getString("wmsg"));
        waitFor(() -> !empty.isShown());
        assertEquals(View.GONE, empty.getVisibility());
        main.pause().stop().destroy();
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
