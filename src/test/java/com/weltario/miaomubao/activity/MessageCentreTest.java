/*
 * Drives the message-centre screens under Robolectric against the server that LoggedInScreens
 * starts. Each test seeds data in one of two ways: as the logged-in user through the app's client
 * (mine, get), or as a second registered user calling the server directly (call). It then opens
 * MainActivity's messages tab, or a screen started from one of its entries, and waits for list
 * rows. It checks their texts and follows taps, long presses or swipes to the intents started, the
 * toasts shown and the server's own lists. Waits poll the main looper, so queued UI work runs
 * before each check.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.standin.ServerCalls;
import com.weltario.miaomubao.trade.TradeScreens;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The message centre, strangers' messages, customer service, contact search and the notice lists. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest extends LoggedInScreens {

    /** A second user, who writes to the logged-in one; its calls go straight to the stand-in server. */
    private String other;
    private String otherId;

    private String call(String token, String path, String... kv) throws Exception {
        // kv alternates key and value. otherUser passes null as the token for registration, before
        // the second user has one.
        return ServerCalls.post(server, token, path, kv).body();
    }

    /**
     * Reply of the latest mine call; tests read the ids of created groups and topics from it.
     */
    private String last;

    /** A call as the logged-in user, through the app's client. */
    private void mine(String path, String... kv) throws Exception {
        HttpRequest.RequestParams params = HttpClientManager.newRequest();
        // kv is read in pairs, key then value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < kv.length; i += 2) params.put(kv[i], kv[i + 1]);
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl(path), params, callback);
        last = await();
    }

    private void otherUser() throws Exception {
        // /register comes first so that the server holds an SMS code for the number, which
        // server.smsCode reads for /register/user. The token from that reply then fetches the user
        // id.
        call(null, "/register", "moblie", "13800000002");
        other = JsonParser.parseString(call(null, "/register/user", "moblie", "13800000002", "code",
                server.smsCode("13800000002"), "passwd", "secret1", "nickname", "花农")).getAsJsonObject().get("token").getAsString();
        otherId = JsonParser.parseString(call(other, "/user")).getAsJsonObject().getAsJsonObject("user").get("userid").getAsString();
    }

    private String myId() throws Exception {
        return new JSONObject(get("/user", "x", "")).getJSONObject("user").getString("userid");
    }

    private static String rowText(ListView list, int row, int id) {
        // The position is offset by the header count so that row 0 is the first data row. The view
        // is built fresh by the adapter, not taken from the list.
        View v = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started for the class, past others it started meanwhile (permission asks). */
    private static Intent started(Activity a, Class<?> cls) throws InterruptedException {
        // A one-element array lets the lambda store its match, since captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            // Each poll drains every started intent and drops those for other classes. If several
            // match, the last one drained wins, and the drained intents are gone for later calls.
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static MainActivity messagesTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after the click runs the work the tab switch posted, before callers look up the
        // tab's views.
        main.findViewById(R.id.tab2).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** The screen the messages tab opens from this entry. */
    private static <A extends Activity> A fromMessagesTab(int entry, Class<A> cls) throws InterruptedException {
        MainActivity main = messagesTab();
        // The entries sit inside the news list, so they are looked up under that list view.
        TradeScreens.tap(main.findViewById(R.id.xlv_news_list).findViewById(entry)); // the entries at the top of the list
        // Builds the activity with the intent the tab actually started, so the activity sees the
        // same extras.
        return Robolectric.buildActivity(cls, started(main, cls)).setup().get();
    }

    /** The user pulls the list down past its refresh trigger. */
    private static void pullDown(ListView list) {
        // Feeds onTouchEvent a down at y 100, moves to 350 and 600, and an up at 600, all at x 100
        // within 30 ms. That is a 500-pixel drag down.
        long t = android.os.SystemClock.uptimeMillis();
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 100, 350, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.onTouchEvent(android.view.MotionEvent.obtain(t, t + 30, android.view.MotionEvent.ACTION_UP, 100, 600, 0));
    }

    private static int rows(ListView list) {
        // Counts data rows only: for example, an adapter count of 4 with 2 headers and 1 footer
        // gives 1.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A swipe opens the notice's row and opens nothing else; its 删除 removes the notice from the list and from the server's inbox at that path. */
    private void swipeOpenAndDelete(Activity a, ListView list, View row, String inbox) throws Exception {
        // The expected count after one deletion, taken before the swipe changes anything.
        int left = rows(list) - 1;
        TradeScreens.swipeOpen(row);
        assertNull(shadowOf(a).getNextStartedActivity());
        TradeScreens.touch(row.findViewById(R.id.item_tv_delete));
        waitFor(() -> "删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(left, rows(list));
        // The server's inbox at that path must hold the same count as the list, so the deletion
        // reached the server.
        assertEquals(left, new JSONObject(get(inbox, "id", "-1")).getJSONArray("inboxs").length());
        TradeScreens.drawFrames(list.getRootView());
    }

    // the messages tab lists my sessions; a tap opens the chat with that user
    @Test
    public void messagesTab_listsMySessionsAndOpensTheChat() throws Exception {
        otherUser();
        mine("/inbox/create", "to_userid", otherId, "wmsg", "有红叶石楠吗？", "type", "0");
        MainActivity main = messagesTab();
        ListView list = main.findViewById(R.id.xlv_news_list);
        waitFor(() -> rows(list) > 0);
        assertEquals("花农", rowText(list, 0, R.id.item_tv_title));
        assertEquals("有红叶石楠吗？", rowText(list, 0, R.id.item_tv_content));
        // Passing the header count as the position clicks the first session.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent chat = started(main, SessionActivity.class);
        assertEquals(otherId, chat.getStringExtra("CURRENT_SESSION_ID"));
    }

    // a long press on a session deletes the conversation, in the list and at the server
    @Test
    public void messagesTab_longPressDeletesTheConversation() throws Exception {
        otherUser();
        mine("/inbox/create", "to_userid", otherId, "wmsg", "有红叶石楠吗？", "type", "0");
        MainActivity main = messagesTab();
        ListView list = main.findViewById(R.id.xlv_news_list);
        waitFor(() -> rows(list) > 0);
        // Calls the long-click listener directly with a null view at the first data position; the
        // dialog's positive button then confirms.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, rows(list));
        assertEquals(0, new JSONObject(get("/inbox/sessions", "id", "1")).getJSONArray("sessions").length());
    }

    // customer service opens the chat with the service user the server names
    @Test
    public void customerService_opensTheChatWithTheServiceUser() throws Exception {
        MainActivity main = messagesTab();
        View empty = main.findViewById(R.id.rl_empty); // no sessions yet: 暂无消息 stands below the header's last row, 群聊
        waitFor(empty::isShown);
        int[] emptyAt = new int[2], groupAt = new int[2];
        empty.getLocationOnScreen(emptyAt);
        main.findViewById(R.id.ll_chat_group).getLocationOnScreen(groupAt);
        // Compares y coordinates: the top of the empty view must be at or below the bottom of
        // ll_chat_group, and the empty view must be on screen.
        assertTrue(emptyAt[1] >= groupAt[1] + main.findViewById(R.id.ll_chat_group).getHeight() && TradeScreens.onScreen(empty));
        main.findViewById(R.id.Rl_KF).performClick();
        Intent chat = started(main, SessionActivity.class);
        assertEquals("kefu", chat.getStringExtra("CURRENT_SESSION_ID"));
        assertEquals("客服", ((XUser) chat.getSerializableExtra("CURRENT_TALKING_USER")).getNickname());
    }

    // a stranger's message is listed apart; a long press deletes the conversation at the server
    @Test
    public void strangerMessages_areListedAndALongPressDeletesTheConversation() throws Exception {
        otherUser();
        // The logged-in user does not follow the sender here, so the message is expected under the
        // unfollowed sessions rather than the tab's own list.
        call(other, "/inbox/create", "to_userid", myId(), "wmsg", "收购香樟", "type", "0");
        Activity a = fromMessagesTab(R.id.ll_private_massage, StrangerMessageActivity.class);
        ListView list = a.findViewById(R.id.xlv_message_list);
        waitFor(() -> rows(list) > 0);
        assertEquals("花农", rowText(list, 0, R.id.item_tv_title));
        assertEquals("收购香樟", rowText(list, 0, R.id.item_tv_content));
        int pos = list.getHeaderViewsCount();
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "删除成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, rows(list));
        assertEquals(0, new JSONObject(get("/inbox/unfollowed/sessions", "id", "-1")).getJSONArray("sessions").length());
    }

    // contact search finds a followed user by nickname; an empty search box or a name matching no one is told so
    @Test
    public void contactSearch_findsAFollowedUser_anEmptyOrUnknownNameIsToldSo() throws Exception {
        otherUser();
        mine("/discover/followed/create", "followed_userid", otherId);
        Activity a = fromMessagesTab(R.id.rl_search, StrangerMessageSearchActivity.class);
        EditText input = a.findViewById(R.id.actionbar_et_title);
        ListView list = a.findViewById(R.id.xlv_maybe_knew);
        // With an empty box, the pull triggers the empty-keyword toast synchronously, so the toast
        // is asserted without waiting.
        pullDown(list);
        assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
        // Setting the text alone starts a search. The unknown-name toast arrives later, and the
        // assertion after the wait fails the test if it never came.
        input.setText("无此人");
        waitFor(() -> "未查到相关用户信息".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("未查到相关用户信息", ShadowToast.getTextOfLatestToast());
        input.setText("花农");
        waitFor(() -> rows(list) > 0);
        assertEquals("花农", rowText(list, 0, R.id.item_tv_title));
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // The chat must be the very next started intent, so started is not used to skip past
        // others.
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(otherId, ((XUser) chat.getSerializableExtra("CURRENT_TALKING_USER")).getUserid());
    }

    // comments on my post show in the circle notices; a tap opens the post, deleting removes one at the server and the one left still opens
    @Test
    public void circleNotices_showAComment_openThePost_deleteRemovesIt() throws Exception {
        otherUser();
        mine("/discover/create", "wmsg", "新到一批香樟");
        // The post just created is the first entry of page 1 of my discovers, and its id is kept
        // as text for the calls below.
        String id = String.valueOf(new JSONObject(get("/user/discovers", "page", "1")).getJSONArray("discovers").getJSONObject(0).getInt("id"));
        // Two comments make two notices, so one is left to open after the deletion.
        call(other, "/discover/comment/create", "id", id, "content", "多少钱？");
        call(other, "/discover/comment/create", "id", id, "content", "还有吗？");
        Activity a = fromMessagesTab(R.id.ll_chat_circle, DiscoverNewsActivity.class);
        ListView list = a.findViewById(R.id.xlv_discover_news);
        waitFor(() -> rows(list) > 0);
        // Takes the attached child rather than an adapter-built view, so touches and swipes act on
        // the row the list shows.
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("花农", ((TextView) row.findViewById(R.id.item_tv_title)).getText().toString());
        assertEquals("新到一批香樟", ((TextView) row.findViewById(R.id.item_tv_content)).getText().toString());
        TradeScreens.touch(row);
        Intent post = started(a, DiscoverDetailActivity.class);
        assertEquals(Integer.parseInt(id), post.getIntExtra(DiscoverDetailActivity.ID_ONLY_EXTRA, 0));
        swipeOpenAndDelete(a, list, row, "/discover/inboxs");
        // After the deletion, the first data child is the remaining notice; tapping its content
        // must open the same post.
        TradeScreens.touch(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.item_tv_content)); // the notice left is shown closed and opens the post
        assertEquals(Integer.parseInt(id), started(a, DiscoverDetailActivity.class).getIntExtra(DiscoverDetailActivity.ID_ONLY_EXTRA, 0));
    }

    // a comment on my topic shows in the group notices; a tap opens the topic, a swipe shows 删除, which removes it at the server
    @Test
    public void groupNotices_showACommentOpenTheTopic_deleteRemovesIt() throws Exception {
        otherUser();
        mine("/group/create", "name", "苗木小组");
        // The group id comes from the create reply kept in last, since mine returns nothing.
        int gid = new JSONObject(last).getInt("id");
        mine("/group/topic/create", "gid", String.valueOf(gid), "title", "红叶石楠", "content", "出售红叶石楠");
        int tid = new JSONObject(last).getInt("id");
        call(other, "/group/topic/comment/create", "tid", String.valueOf(tid), "content", "多少钱一棵？");
        Activity a = fromMessagesTab(R.id.ll_chat_group, MyGroupNoticeActivity.class);
        ListView list = a.findViewById(R.id.xlv_group_list);
        waitFor(() -> rows(list) > 0);
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("花农", ((TextView) row.findViewById(R.id.item_tv_title)).getText().toString());
        assertEquals("多少钱一棵？", ((TextView) row.findViewById(R.id.item_tv_content)).getText().toString());
        TradeScreens.touch(row);
        // The topic screen must be the next started intent; its class and both extras are then
        // checked.
        Intent topic = shadowOf(a).getNextStartedActivity();
        assertEquals(TopicDetailActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(tid, topic.getIntExtra(TopicDetailActivity.EXTRA_TOPIC_ID, 0));
        assertEquals(gid, topic.getIntExtra(TopicDetailActivity.EXTRA_GROUP_ID, 0));
        // The group notices live at a different inbox path than the circle notices, which is
        // passed in for the server-side count.
        swipeOpenAndDelete(a, list, row, "/user/group/inboxs");
    }
}
