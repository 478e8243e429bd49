/*
 * Tests for posting to the circles feed and for one-to-one chat, driven through the app's real
 * activities. Each test fills and submits a screen, then checks both what the UI shows and what
 * the server stored, using `get` to read it back. Work that happens off the main thread is awaited
 * with `waitFor` instead of being assumed finished. In the chat tests a tap only queues the
 * message and starts `SendingService`, so the test has to create and run that service itself
 * before the server can hold anything.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.db.MyDBHelper;
import com.weltario.miaomubao.service.SendingService;
import com.weltario.miaomubao.standin.ServerCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Discover and message jobs through the app's own screens, logged in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverMessageJobsTest extends LoggedInScreens {

    /**
     * Opens the circles tab before posting, so the same live screen can later be seen dropping its
     * empty view without being reopened.
     */
    @Test
    public void postState_theServerStoresItUnderTheUser_andItReplacesTheEmptyCirclesWord() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tab3).performClick();
        waitFor(() -> main.get().findViewById(R.id.xlv_friends_state) != null);
        // The empty view is not inside the list; it is found as a sibling, through the list's
        // parent.
        View empty = ((View) main.get().findViewById(R.id.xlv_friends_state).getParent()).findViewById(R.id.rl_empty);
        waitFor(empty::isShown); // 暂无动态
        assertTrue(empty.isShown());
        // The post screen is built on its own rather than reached from the tab, so the main screen
        // stays created in the background.
        Activity a = Robolectric.buildActivity(SendMyStateActivity.class, new Intent(app, SendMyStateActivity.class)).setup().get();
        ((EditText) a.findViewById(R.id.et_wmsg)).setText("今天新到一批香樟");
        // This is the send button; the screen finishes once the post has gone through.
        a.findViewById(R.id.tv_setting1).performClick();
        waitFor(a::isFinishing);
        assertEquals("动态发布成功！", ShadowToast.getTextOfLatestToast());
        // With only this one post on the account, the first entry of page 1 is the one just sent.
        String mine = get("/user/discovers", "page", "1");
        assertEquals("今天新到一批香樟", new JSONObject(mine).getJSONArray("discovers").getJSONObject(0).getString("wmsg"));
        // The already open main screen must refresh on its own, because nothing here recreates it.
        waitFor(() -> !empty.isShown());
        assertEquals(View.GONE, empty.getVisibility());
        // Tears the main activity down so it does not keep running into later tests.
        main.pause().stop().destroy();
    }

    /**
     * Checks that a sent message appears at once and that the server holds it only after the
     * sending service runs.
     */
    @Test
    public void chat_theMessageShowsAndTheSendingServiceDeliversIt() throws Exception {
        XUser peer = new XUser();
        peer.setUserid("kefu");
        peer.setNickname("客服");
        Intent intent = new Intent(app, SessionActivity.class).putExtra("CURRENT_TALKING_USER", peer);
        Activity a = Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.et_message)).setText("你好，有红叶石楠吗？");
        a.findViewById(R.id.tv_send).performClick();
        // One item right after the click, before any network step, shows the message is listed
        // locally before delivery.
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.rv_session_list)).getAdapter().getItemCount());
        // The click only asks for the service to start; the test reads that intent and runs the
        // service itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SendingService.class.getName(), service.getComponent().getClassName());
        // Runs the service once, with flags 0 and start id 1.
        Robolectric.buildService(SendingService.class, service).create().startCommand(0, 1);
        MyDBHelper db = MyDBHelper.getInstance(app);
        // Waits until no inbox row with an id below 0 remains in the local database; the test
        // takes that as the queue being processed.
        waitFor(() -> db.queryInboxOne(null, "id < ?", new String[]{"0"}, null, null, "id desc", "1") == null);
        String inboxes = get("/session/inboxs", "sessionid", "kefu");
        assertEquals("你好，有红叶石楠吗？", new JSONObject(inboxes).getJSONArray("inboxs").getJSONObject(0).getString("wmsg"));
    }

    /**
     * Two messages to a peer who has blacklisted this user both fail, and deleting one must leave
     * the other.
     */
    @Test
    public void chat_deletingOneFailedMessageKeepsTheOtherFailedOne() throws Exception {
        // a peer who wrote first, then blacklisted me: what I send them fails
        String me = new JSONObject(get("/user", "x", "")).getJSONObject("user").getString("userid");
        // The second account is created in two steps: the phone is registered, then the user is
        // registered with the SMS code the server issued.
        ServerCalls.post(server, null, "/register", "moblie", "13800002101");
        String other = new JSONObject(ServerCalls.post(server, null, "/register/user", "moblie", "13800002101", "code",
                server.smsCode("13800002101"), "passwd", "secret1", "nickname", "花农").body()).getString("token");
        XUser peer = new XUser(new JSONObject(ServerCalls.post(server, other, "/user").body()).getJSONObject("user"));
        // The peer's own message makes the session exist and gives the chat one row before
        // anything is sent.
        ServerCalls.post(server, other, "/inbox/create", "to_userid", me, "wmsg", "有货吗", "type", "0");
        ServerCalls.post(server, other, "/inbox/blacklist/create", "userid", me);
        Intent intent = new Intent(app, SessionActivity.class).putExtra("CURRENT_TALKING_USER", peer).putExtra("CURRENT_SESSION_ID", peer.getUserid());
        Activity a = Robolectric.buildActivity(SessionActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.rv_session_list);
        // Waiting for that single incoming row means any sent rows come after it.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        for (String text : new String[]{"在吗", "还在吗"}) {
            ((EditText) a.findViewById(R.id.et_message)).setText(text);
            a.findViewById(R.id.tv_send).performClick();
        }
        // Only the first started-service intent is run, and once; that one run must handle both
        // queued messages.
        Robolectric.buildService(SendingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        MyDBHelper db = MyDBHelper.getInstance(app);
        waitFor(() -> db.queryInboxOne(null, "id < ?", new String[]{"0"}, null, null, "id desc", "1") == null);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is the first of the two failed messages. Position 0 is the peer's message.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_ll_session).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // the chat opened again still shows the other unsent message
        RecyclerView again = Robolectric.buildActivity(SessionActivity.class, intent).setup().get().findViewById(R.id.rv_session_list);
        // One incoming message plus two failed ones, minus the deleted one, leaves 2.
        assertEquals(2, again.getAdapter().getItemCount());
    }
}
