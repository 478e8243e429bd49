/*
 * Drives the social screens through Robolectric and checks both what their views show and what the
 * server stores afterwards: circle feed, post detail, praise list, follow search, follow lists,
 * user home, remark and blacklist. Each test first seeds data through the app's own HTTP client
 * with user() and call(), switching between phones so that posts, comments and follows belong to
 * different users. It then opens screens with open(), which records every controller so that
 * destroyScreens() can tear them down after the test. The helpers rows(), row() and rowWith() read
 * adapter data past any header rows, while waitFor and waitForToast poll until asynchronous
 * replies have updated the views.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.trade.TradeScreens;
import com.weltario.miaomubao.utils.SharedPrefsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Friends' circle, following people and user home pages through the app's own screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest extends LoggedInScreens {

    /**
     * Phone of the second user, whose posts and profile the user logged in as PHONE follows or
     * views.
     */
    private static final String OTHER = "13800000002";

    private final List<ActivityController<?>> started = new ArrayList<>();

    /** A call through the app's client as the logged-in user; its JSON reply. */
    private JSONObject call(String path, HttpRequest.RequestParams params) throws Exception {
        // Runs as whichever user was signed in last, because the client's current headers go with
        // the post; the shared callback and await() turn the reply into the body parsed here.
        HttpClientManager.getClient().post(app, ApiRequestParams.apiUrl(path), params, callback);
        return new JSONObject(await());
    }

    /** Logs that phone in with that nickname and keeps the user where the app keeps it (XUser prefs); its user id. */
    private String user(String phone, String nickname) throws Exception {
        // Order matters: logIn comes first so the update and the profile read run as this phone.
        logIn(phone);
        call("/user/update", HttpClientManager.newRequestWithParam("nickname", nickname));
        // Reads the profile back, so the saved XUser carries the nickname just set and the id the
        // server gave; screens that read the saved user then see this user.
        XUser me = new XUser(new JSONObject(get("/user", "a", "b")).getJSONObject("user"));
        SharedPrefsUtil.saveObject(app, me);
        return me.getUserid();
    }

    private static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // Counts data rows only, because a ListView with headers wraps its adapter in
        // HeaderViewListAdapter, whose count includes them; for example, one header and two items
        // give getCount() 3 but rows() 2.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
    }

    /** The view the list shows for its n-th data row (after its header rows). */
    private static View row(ListView list, int n) {
        // Builds a fresh view from the adapter instead of reading an on-screen child, so it works
        // before layout; the position is offset by the header count because the wrapping adapter
        // lists headers first.
        return list.getAdapter().getView(list.getHeaderViewsCount() + n, null, list);
    }

    /** The row whose text view of that id shows that text, or null. */
    private static View rowWith(ListView list, int id, String shown) {
        // rows() is re-read on each pass, so rows added while scanning are still covered; the
        // first match wins.
        for (int n = 0; n < rows(list); n++) {
            View v = row(list, n);
            if (shown.equals(text(v, id))) return v;
        }
        return null;
    }

    private static String text(View v, int id) {
        // Throws if the view has no child with that id, or if that child is not a TextView.
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Starts the screen that intent names, as the system would. */
    private <T extends Activity> T open(Intent intent, Class<T> cls) {
        // Fails here when a click started some other screen; an implicit intent has no component,
        // so getComponent() would be null and the call would throw.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the screen has built its
        // views and sent its first requests before the test touches it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    private <T extends Activity> T open(Class<T> cls) {
        // An explicit intent to the class itself, so the component check always passes.
        return open(new Intent(app, cls), cls);
    }

    /** Screens subscribe to a static event bus; those of one test must not take the next test's events. */
    @After
    public void destroyScreens() {
        // Reverse order takes screens opened from others down before their openers, each passing
        // through pause and stop before destroy.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
    }

    private static void waitForToast(String text) throws InterruptedException {
        // String.valueOf turns a missing toast into "null", so the comparison never throws; the
        // assert then reports the text seen if waitFor returns without a match.
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Seeds a two-image post with one comment by the other user, follows them as PHONE, then walks
     * through the circle tab, the image viewer, the detail's praise and comment, and the praise
     * list.
     */
    @Test
    public void circle_showsAFollowedUsersPost_theDetailTakesPraiseAndComment() throws Exception {
        String other = user(OTHER, "苗友甲");
        // Image urls point at the test server so the app can fetch them.
        JSONArray media = new JSONArray().put(new JSONObject().put("url", server.url() + "/a.jpg"))
                .put(new JSONObject().put("url", server.url() + "/b.jpg"));
        // The reply carries the new post's id, which is used to comment now and to read the post
        // back at the end.
        int id = call("/discover/create", HttpClientManager.newRequest().put("wmsg", "新到一批香樟").put("media", media.toString())).getInt("id");
        call("/discover/comment/create", HttpClientManager.newRequest().put("id", id).put("wmsg", "米径8公分"));
        // After this switch, the follow and every screen below run as the follower.
        user(PHONE, "苗友乙");
        call("/discover/followed/create", HttpClientManager.newRequestWithParam("followed_userid", other));

        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab3).performClick();
        // The list is checked for null first because it may not exist until the tab's content is
        // in place.
        waitFor(() -> main.findViewById(R.id.xlv_friends_state) != null && rows(main.findViewById(R.id.xlv_friends_state)) > 0);
        ListView circle = main.findViewById(R.id.xlv_friends_state);
        View post = row(circle, 0);
        assertEquals("新到一批香樟", text(post, R.id.item_tv_content));
        assertEquals("苗友甲", text(post, R.id.item_tv_name));
        ((ViewGroup) post.findViewById(R.id.item_cg_images)).getChildAt(1).performClick();
        // Tapping the second of two thumbnails must open the viewer at page 2 of 2.
        ShowImageActivity image = open(shadowOf(main).getNextStartedActivity(), ShowImageActivity.class);
        assertEquals("2/2", text(image.getWindow().getDecorView(), R.id.tv_current_page));

        // The content text opens the detail screen; praise and comment each wait for their success
        // toast before the next step starts.
        post.findViewById(R.id.item_tv_content).performClick();
        DiscoverDetailActivity detail = open(shadowOf(main).getNextStartedActivity(), DiscoverDetailActivity.class);
        detail.findViewById(R.id.ll_praise_lay).performClick();
        waitForToast("点赞成功");
        // This opens the input box; the message is typed after it.
        detail.findViewById(R.id.ll_comment_lay).performClick();
        ((EditText) detail.findViewById(R.id.et_message)).setText("多少钱一棵？");
        detail.findViewById(R.id.tv_send).performClick();
        waitForToast("评论成功");
        ListView comments = detail.findViewById(R.id.xlv_discover_comment);
        waitFor(() -> rows(comments) > 1); // the new comment shows at once, below the one already there
        // Exactly 2 also shows the sent comment was not added twice.
        assertEquals(2, rows(comments));
        assertEquals("米径8公分", text(row(comments, 0), R.id.item_xtv_content));
        assertEquals("多少钱一棵？", text(row(comments, 1), R.id.item_xtv_content));
        // Server-side check: praise_state is 1, and comment_count is 2, the seeded comment plus
        // the new one.
        JSONObject stored = new JSONObject(get("/discover", "id", "" + id)).getJSONObject("discover");
        assertEquals(1, stored.getInt("praise_state"));
        assertEquals(2, stored.getInt("comment_count"));
        ViewGroup counts = (ViewGroup) detail.findViewById(R.id.tv_comment_count).getParent(); // 评论 labels the count
        // Reads the sibling directly before the count view in its parent, so the label must sit
        // immediately before the count.
        assertEquals("评论", ((TextView) counts.getChildAt(counts.indexOfChild(detail.findViewById(R.id.tv_comment_count)) - 1)).getText().toString());

        // The praise count opens the list of users who praised; the follower is the only one.
        detail.findViewById(R.id.tv_praise_count_text).performClick();
        PraiseListActivity praises = open(shadowOf(detail).getNextStartedActivity(), PraiseListActivity.class);
        ListView praisers = praises.findViewById(R.id.xlv_praise_list);
        waitFor(() -> rows(praisers) > 0);
        assertEquals("苗友乙", text(row(praisers, 0), R.id.item_tv_title));
    }
    /** 苗友乙 follows 苗友甲, who has posted 香樟, and opens the circle tab, which shows the post. */
    private MainActivity circleFollowingAPost() throws Exception {
        String other = user(OTHER, "苗友甲");
        call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "香樟"));
        user(PHONE, "苗友乙");
        call("/discover/followed/create", HttpClientManager.newRequestWithParam("followed_userid", other));
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab3).performClick();
        waitFor(() -> main.findViewById(R.id.xlv_friends_state) != null && rows(main.findViewById(R.id.xlv_friends_state)) > 0);
        // Returned with PHONE still signed in; callers switch users themselves before posting
        // more.
        return main;
    }

    // opened again, the circle asks for what came after the post it showed on top last time
    @Test
    public void circle_openedAgain_showsTheNewestPostsAndHowManyAreNew() throws Exception {
        circleFollowingAPost();
        // Destroys the first visit's screen now and empties the list, so the @After pass does not
        // destroy the same controllers again.
        destroyScreens();
        started.clear();

        // The other user posts between the two visits, then PHONE signs back in before the circle
        // opens again.
        logIn(OTHER);
        call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "红叶石楠"));
        logIn(PHONE);
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab3).performClick();
        // Waits for two rows, the earlier post and the new one.
        waitFor(() -> main.findViewById(R.id.xlv_friends_state) != null && rows(main.findViewById(R.id.xlv_friends_state)) > 1);
        ListView circle = main.findViewById(R.id.xlv_friends_state);
        assertEquals(2, rows(circle));
        assertEquals("红叶石楠", text(row(circle, 0), R.id.item_tv_content));
        // One new post, because only one was made after the post that topped the last visit.
        assertEquals("已更新1条动态~", text(main.getWindow().getDecorView(), R.id.tv_refresh));
    }

    // a pull shows the posts made since on top, with how many are new, and every post once
    @Test
    public void circle_aPullShowsTheNewPostsOnTop_eachPostOnce() throws Exception {
        // The circle stays open while the other user posts twice, so only the pull can bring those
        // posts in.
        MainActivity main = circleFollowingAPost();
        logIn(OTHER);
        call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "红叶石楠"));
        call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "紫薇"));
        logIn(PHONE);

        ListView circle = main.findViewById(R.id.xlv_friends_state);
        TradeScreens.pullDown(circle);
        // Waits on the count text, then lets the list settle before reading its rows.
        waitFor(() -> "已更新2条动态~".equals(text(main.getWindow().getDecorView(), R.id.tv_refresh)));
        TradeScreens.settle();
        List<String> posts = new ArrayList<>();
        for (int n = 0; n < rows(circle); n++) posts.add(text(row(circle, n), R.id.item_tv_content));
        // Newest first, with the old post exactly once after the new ones are merged in.
        assertEquals(Arrays.asList("紫薇", "红叶石楠", "香樟"), posts);
    }

    // delete my own post, from Mine -> 我的动态
    @Test
    public void myPost_deletedFromItsDetail_leavesMyStatesAndTheServer() throws Exception {
        user(PHONE, "苗友乙");
        call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "清仓处理红叶石楠"));
        call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "新到一批香樟"));
        UserStateActivity states = open(UserStateActivity.class);
        ListView list = states.findViewById(R.id.xlv_friends_state);
        waitFor(() -> rows(list) == 2);
        // The server may list the two posts in either order, so the row to delete is found by its
        // text; with two rows, if it is not row 0 it is row 1.
        int n = "清仓处理红叶石楠".equals(text(row(list, 0), R.id.item_tv_content)) ? 0 : 1;
        // performItemClick takes the absolute position including headers, which is why the header
        // count is added here.
        list.performItemClick(row(list, n), list.getHeaderViewsCount() + n, 0);
        // Kept because receiveResult must get back this same intent to route the detail's result.
        Intent request = shadowOf(states).getNextStartedActivity();
        DiscoverDetailActivity detail = open(request, DiscoverDetailActivity.class);
        detail.findViewById(R.id.ll_more_lay).performClick();
        // The delete entry lives in the popup opened by the more button, not in the activity's
        // layout.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ll_more_pop_delete).performClick();
        waitFor(detail::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The finished detail's result code and data are handed to the list screen by hand.
        shadowOf(states).receiveResult(request, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // Checked without waiting, so the list must drop the row on that result alone.
        assertEquals(1, rows(list));
        assertEquals("新到一批香樟", text(row(list, 0), R.id.item_tv_content));
        // The server's own listing confirms the delete, not just the screen.
        JSONArray stored = new JSONObject(get("/user/discovers", "page", "1")).getJSONArray("discovers");
        assertEquals(1, stored.length());
        assertEquals("新到一批香樟", stored.getJSONObject(0).getString("wmsg"));
    }

    // a post opened by id (from a notice) refuses an empty comment and one with a link; nothing is sent
    @Test
    public void comment_emptyOrWithALink_isRefused() throws Exception {
        user(PHONE, "苗友乙");
        int id = call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "新到一批香樟")).getInt("id");
        // ID_ONLY_EXTRA gives the detail only the post id, so it must load the post itself.
        DiscoverDetailActivity detail = open(new Intent(app, DiscoverDetailActivity.class)
                .putExtra(DiscoverDetailActivity.ID_ONLY_EXTRA, id), DiscoverDetailActivity.class);
        ListView list = detail.findViewById(R.id.xlv_discover_comment);
        // The post is drawn in the last header row, at header count minus one.
        View header = list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
        waitFor(() -> "新到一批香樟".equals(text(header, R.id.tv_content)));
        assertEquals("新到一批香樟", text(header, R.id.tv_content));

        detail.findViewById(R.id.ll_comment_lay).performClick();
        // Sending with nothing typed is refused by a toast at once, so no wait is needed before
        // the assert.
        detail.findViewById(R.id.tv_send).performClick();
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) detail.findViewById(R.id.et_message)).setText("看这里 http://trees.example/a");
        detail.findViewById(R.id.tv_send).performClick();
        assertEquals("不允许包含链接", ShadowToast.getTextOfLatestToast());
        // Neither refused send stored a comment on the server.
        assertEquals(0, new JSONObject(get("/discover/comments", "discover_id", "" + id)).getJSONArray("comments").length());
    }

    // after a reply to a comment, a plain comment is sent to no one
    @Test
    public void comment_afterAReply_isAPlainComment() throws Exception {
        // A third user writes the first comment, so a reply to it targets that user's id.
        String other = user("13800002201", "苗友丙");
        int id = call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "新到一批香樟")).getInt("id");
        call("/discover/comment/create", HttpClientManager.newRequest().put("id", id).put("wmsg", "米径8公分"));
        user(PHONE, "苗友乙");
        DiscoverDetailActivity detail = open(new Intent(app, DiscoverDetailActivity.class)
                .putExtra(DiscoverDetailActivity.ID_ONLY_EXTRA, id), DiscoverDetailActivity.class);
        ListView comments = detail.findViewById(R.id.xlv_discover_comment);
        waitFor(() -> rows(comments) > 0);

        row(comments, 0).findViewById(R.id.item_tv_reply).performClick(); // 回复 苗友丙
        ((EditText) detail.findViewById(R.id.et_message)).setText("多少钱一棵？");
        detail.findViewById(R.id.tv_send).performClick();
        waitFor(() -> rows(comments) > 1);
        // Opening the comment input afresh must drop the reply target chosen before.
        detail.findViewById(R.id.ll_comment_lay).performClick();
        ((EditText) detail.findViewById(R.id.et_message)).setText("还有别的规格吗？");
        detail.findViewById(R.id.tv_send).performClick();
        waitFor(() -> rows(comments) > 2);
        // Stored comments come back in creation order: the seed, the reply, then the plain
        // comment.
        List<JsonObject> stored = server.records("discover_comment");
        assertEquals(3, stored.size());
        assertEquals(other, stored.get(1).get("to_userid").getAsString());
        // The plain comment must lack the to_userid key entirely, not hold an empty value.
        assertFalse("the plain comment went to " + stored.get(2).get("to_userid"), stored.get(2).has("to_userid"));
    }

    /**
     * Follows through the add-friend path (recommendations, search by phone, follow), then checks
     * both users' lists and a name search within the follows.
     */
    @Test
    public void followFromCommunityAddFriend_theyShowInMyFollowsAndIInTheirFollowers() throws Exception {
        user(OTHER, "苗友甲");
        user(PHONE, "苗友乙");
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab3).performClick();
        // The add button may not exist until the tab is shown, so the wait checks for it.
        waitFor(() -> main.findViewById(R.id.Rl_add) != null);
        main.findViewById(R.id.Rl_add).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.Rl_add_friend).performClick();
        AddConcernActivity add = open(shadowOf(main).getNextStartedActivity(), AddConcernActivity.class);
        ListView recommended = add.findViewById(R.id.lv_may_interesting);
        waitFor(() -> rows(recommended) > 0);
        assertTrue(rowWith(recommended, R.id.item_tv_title, "苗友甲") != null);

        add.findViewById(R.id.ll_search_lay).performClick();
        SearchUserActivity search = open(shadowOf(add).getNextStartedActivity(), SearchUserActivity.class);
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText(OTHER);
        ListView found = search.findViewById(R.id.xlv_maybe_knew);
        waitFor(() -> rows(found) > 0);
        View other = row(found, 0);
        assertEquals("苗友甲", text(other, R.id.item_tv_title));
        assertEquals("加关注", text(other, R.id.item_tv_addConcern));
        other.findViewById(R.id.item_tv_addConcern).performClick();
        waitForToast("关注成功");
        // The row is rebuilt from the adapter, so the label reflects the data's new follow state.
        assertEquals("已关注", text(row(found, 0), R.id.item_tv_addConcern));

        WatchMeUsersActivity mine = open(new Intent(app, WatchMeUsersActivity.class).putExtra("what_list_zero_or_one", 1), WatchMeUsersActivity.class);
        ListView follows = mine.findViewById(R.id.xlv_watch_me_list);
        waitFor(() -> rows(follows) > 0);
        assertEquals("苗友甲", text(row(follows, 0), R.id.item_tv_title));
        mine.findViewById(R.id.ll_message_search).performClick();
        AttentionActivity attention = open(shadowOf(mine).getNextStartedActivity(), AttentionActivity.class);
        ((EditText) attention.findViewById(R.id.actionbar_et_title)).setText("苗友");
        ListView matched = attention.findViewById(R.id.xlv_maybe_knew);
        waitFor(() -> rows(matched) > 0);
        assertEquals(1, rows(matched));
        assertEquals("苗友甲", text(row(matched, 0), R.id.item_tv_title));

        // Switches to the followed user; user() sets their nickname to the same value again.
        user(OTHER, "苗友甲");
        WatchMeUsersActivity fans = open(new Intent(app, WatchMeUsersActivity.class).putExtra("what_list_zero_or_one", 0), WatchMeUsersActivity.class);
        ListView followers = fans.findViewById(R.id.xlv_watch_me_list);
        waitFor(() -> rows(followers) > 0);
        assertEquals("苗友乙", text(row(followers, 0), R.id.item_tv_title));
    }

    // following a topic's author from the topic (pub/FollowHelper)
    @Test
    public void followATopicsAuthor_fromTheTopic() throws Exception {
        String other = user(OTHER, "苗友甲");
        int gid = call("/group/create", HttpClientManager.newRequestWithParam("name", "苗木小组")).getInt("id");
        // The topic is written by the other user, so ll_care on it must follow that author.
        int tid = call("/group/topic/create", HttpClientManager.newRequest().put("gid", gid).put("title", "红叶石楠").put("content", "出售红叶石楠")).getInt("id");
        user(PHONE, "苗友乙");
        TopicDetailActivity topic = open(new Intent(app, TopicDetailActivity.class).putExtra("TOPIC_ID", tid).putExtra("GROUP_ID", gid),
                TopicDetailActivity.class);
        TextView content = topic.findViewById(R.id.tv_content);
        waitFor(() -> content.getText().toString().contains("出售红叶石楠"));
        topic.findViewById(R.id.ll_care).performClick();
        waitForToast("关注成功");
        // The first followed entry must be the topic's author.
        JSONObject follow = new JSONObject(get("/discover/followeds", "a", "b")).getJSONArray("followed").getJSONObject(0);
        assertEquals(other, follow.getJSONObject("user").getString("userid"));
    }

    // unfollowing asks first; only the confirmed dialog unfollows
    @Test
    public void unfollow_onlyAfterTheDialogIsConfirmed() throws Exception {
        String other = user(OTHER, "苗友甲");
        user(PHONE, "苗友乙");
        call("/discover/followed/create", HttpClientManager.newRequestWithParam("followed_userid", other));
        SearchUserActivity search = open(SearchUserActivity.class);
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText(OTHER);
        ListView found = search.findViewById(R.id.xlv_maybe_knew);
        waitFor(() -> rows(found) > 0);
        assertEquals("已关注", text(row(found, 0), R.id.item_tv_addConcern));
        row(found, 0).findViewById(R.id.item_tv_addConcern).performClick();
        // Tapping the followed label only opens a confirm dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // While the dialog is unanswered, the follow is still stored.
        assertEquals(1, new JSONObject(get("/discover/followeds", "a", "b")).getJSONArray("followed").length());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("取消关注成功");
        // The label flips back once the unfollow succeeds.
        assertEquals("加关注", text(row(found, 0), R.id.item_tv_addConcern));
        assertEquals(0, new JSONObject(get("/discover/followeds", "a", "b")).getJSONArray("followed").length());
    }

    @Test
    public void userHome_showsTheirProfilePostAndSupply_andFollowsThem() throws Exception {
        String other = user(OTHER, "苗友甲");
        call("/discover/create", HttpClientManager.newRequestWithParam("wmsg", "新到一批香樟"));
        call("/supply/incomplete/create", HttpClientManager.newRequest().put("plant_name", "香樟").put("price", 12345).put("unit", "棵"));
        call("/user/nursery/create", HttpClientManager.newRequest().put("name", "甲苗圃").put("latitude", 30.1).put("longitude", 120.2));
        call("/user/album/create", HttpClientManager.newRequestWithParam("url", server.url() + "/album.jpg"));
        user(PHONE, "苗友乙");

        // The extra carries only the user id, so the home page loads the profile itself; the
        // nickname appearing marks the load as done.
        OtherUserHomeActivity home = open(new Intent(app, OtherUserHomeActivity.class).putExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO", other), OtherUserHomeActivity.class);
        TextView nickname = home.findViewById(R.id.tv_nickname);
        waitFor(() -> "苗友甲".equals(nickname.getText().toString()));
        assertEquals("苗友甲", nickname.getText().toString());
        // No one follows the other user yet, so the count reads 0.
        assertEquals("被关注 0", text(home.getWindow().getDecorView(), R.id.tv_fans_count));
        assertEquals("新到一批香樟", text(home.getWindow().getDecorView(), R.id.item_tv_content));
        assertEquals("香樟", text(home.getWindow().getDecorView(), R.id.tv_supply_name0));
        // The unit entered as 棵 is shown as a price per unit.
        assertEquals("元/棵", text(home.getWindow().getDecorView(), R.id.tv_supply_unit0));

        home.findViewById(R.id.riv_img0).performClick();
        // Only the started intent is checked: it carries the album photo's url, and the viewer
        // itself is not opened.
        assertEquals(server.url() + "/album.jpg", shadowOf(home).getNextStartedActivity().getStringExtra(ShowImageActivity.EXTRA_URL));

        home.findViewById(R.id.ll_care).performClick();
        waitForToast("关注成功");
        assertEquals("已关注", text(home.getWindow().getDecorView(), R.id.tv_care));
        JSONObject follow = new JSONObject(get("/discover/followeds", "a", "b")).getJSONArray("followed").getJSONObject(0);
        assertEquals(other, follow.getJSONObject("user").getString("userid"));

        // Opens that user's post list, not the viewer's own.
        home.findViewById(R.id.tv_all_discoveries).performClick();
        UserStateActivity states = open(shadowOf(home).getNextStartedActivity(), UserStateActivity.class);
        ListView list = states.findViewById(R.id.xlv_friends_state);
        waitFor(() -> rows(list) > 0);
        assertEquals("新到一批香樟", text(row(list, 0), R.id.item_tv_content));
    }

    // the "more" screen: a remark shown on the home page, unfollowing and blocking
    @Test
    public void userHomeMore_aRemarkShowsOnTheHome_andBlockingIsStored() throws Exception {
        String other = user(OTHER, "苗友甲");
        user(PHONE, "苗友乙");
        call("/discover/followed/create", HttpClientManager.newRequestWithParam("followed_userid", other));
        OtherUserHomeActivity home = open(new Intent(app, OtherUserHomeActivity.class).putExtra("USER_ID_ONLY_HAVE_NOT_USER_INFO", other), OtherUserHomeActivity.class);
        TextView nickname = home.findViewById(R.id.tv_nickname);
        waitFor(() -> "苗友甲".equals(nickname.getText().toString()));

        // The rightmost action bar item opens the more screen.
        home.findViewById(R.id.actionbar_fl_rightest).performClick();
        OtherUserIndexMoreActivity more = open(shadowOf(home).getNextStartedActivity(), OtherUserIndexMoreActivity.class);
        more.findViewById(R.id.ll_set_remark).performClick();
        UpdateUserRemarkActivity remark = open(shadowOf(more).getNextStartedActivity(), UpdateUserRemarkActivity.class);
        assertEquals("苗友甲", text(remark.getWindow().getDecorView(), R.id.tv_nickname));
        ((EditText) remark.findViewById(R.id.et_remark)).setText("老张");
        // Saves the remark; the screen finishes on success.
        remark.findViewById(R.id.tv_setting1).performClick();
        waitFor(remark::isFinishing);
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        // The home page, still open underneath, now shows the remark in place of the nickname.
        assertEquals("老张", nickname.getText().toString());
        JSONObject follow = new JSONObject(get("/discover/followeds", "a", "b")).getJSONArray("followed").getJSONObject(0);
        // The remark is stored on the follow record.
        assertEquals("老张", follow.getString("remark"));

        more.findViewById(R.id.ll_cancel_care).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("取消关注成功");
        // With the follow gone, the follow-only section is hidden.
        assertEquals(View.GONE, more.findViewById(R.id.ll_only_care_lay).getVisibility());

        more.findViewById(R.id.ll_add_to_blacklist).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("加入黑名单成功！");
        JSONArray blocked = new JSONObject(get("/inbox/blacklists", "a", "b")).getJSONArray("blacklists");
        // block_userid holds the blocked user.
        assertEquals(other, blocked.getJSONObject(0).getString("block_userid"));

        // the settings' blacklist: the row swiped open, its 删除 takes the user off the list
        SettingActivity settings = open(SettingActivity.class);
        TradeScreens.tap(settings.findViewById(R.id.ll_blacklist));
        BlacklistActivity blacklist = open(shadowOf(settings).getNextStartedActivity(), BlacklistActivity.class);
        // The swipeable row exists only once the blacklist has loaded.
        waitFor(() -> blacklist.findViewById(R.id.item_ls_scroller) != null);
        TradeScreens.swipeOpen(blacklist.findViewById(R.id.item_ls_scroller));
        TradeScreens.tap(blacklist.findViewById(R.id.item_tv_delete));
        waitForToast("删除成功！");
        // The server's list is empty after the delete.
        assertEquals(0, new JSONObject(get("/inbox/blacklists", "a", "b")).getJSONArray("blacklists").length());
    }
}
