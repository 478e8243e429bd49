/*
 * Runs group and topic flows end to end on the app's screens while logged in, checking each
 * outcome on screen and by reading the server back. Tests create their data by API calls, switch
 * users with logIn, and build each screen from the intent the previous one started. Picker and
 * screen results are fed back with receiveResult. GroupActivity.currentGroup and
 * TopicDetailActivity.currentTopic are static and carry a group or topic between screens, so tests
 * set them to null before opening a screen by id and reset them when done. popupItem, find and
 * page reach into popup menus and the community tab's pages.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weltario.components.recyclerview.adapter.BaseQuickAdapter;
import com.weltario.components.recyclerview.adapter.BaseViewHolder;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.fragment.CommunityFragment;
import com.weltario.miaomubao.widget.pub.PopupMore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;


/** Group and topic jobs through the app's own screens, logged in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupTopicJobsTest extends LoggedInScreens {

    @Test
    public void createGroup_theServerHoldsItAndTheGroupScreenOpens() throws Exception {
        // The main shell is kept in a controller so it can be paused, stopped and destroyed at the
        // end.
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = shell.get();
        main.findViewById(R.id.tab3).performClick(); // 社区, its "+" menu
        // The community tab's add button exists only after the tab switch has built its view.
        waitFor(() -> main.findViewById(R.id.Rl_add) != null);
        main.findViewById(R.id.Rl_add).performClick();
        // The create-group entry of the popup menu starts the create screen.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.Rl_create_group).performClick();
        Activity a = Robolectric.buildActivity(CreateGroupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("新建小组", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("小组名称", ((EditText) a.findViewById(R.id.et_group_name)).getHint().toString());
        assertEquals("小组标签，多个标签用空格隔开", ((EditText) a.findViewById(R.id.et_group_tags)).getHint().toString());
        assertEquals("创建小组", ((TextView) a.findViewById(R.id.btn_apply)).getText().toString());
        ((EditText) a.findViewById(R.id.et_group_name)).setText("苗木小组");
        ((EditText) a.findViewById(R.id.et_group_tags)).setText("红叶 乔木");
        a.findViewById(R.id.btn_apply).performClick();
        // The create screen finishes only after the server has answered.
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals("创建小组成功", ShadowToast.getTextOfLatestToast());
        // The group home started next carries the new id in GROUP_ID; a missing extra would read
        // as 0, and the lookup below would fail.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), next.getComponent().getClassName());
        String group = get("/group", "gid", String.valueOf(next.getIntExtra("GROUP_ID", 0)));
        assertEquals("苗木小组", new JSONObject(group).getJSONObject("group").getString("name"));
        shell.pause().stop().destroy();
    }

    // posting a topic from the group home (opened from a list, it lists each topic once)
    @Test
    public void postTopic_fromTheGroupHome_itsTextAndPhotoShowInTheListAndTheDetail() throws Exception {
        // The group is created as the logged-in user, whom the home later reports with memberState
        // 1.
        int gid = new JSONObject(post("/group/create", HttpClientManager.newRequestWithParam("name", "苗木小组"))).getInt("id");
        post("/group/topic/create", HttpClientManager.newRequest().put("gid", gid).put("content", "米径8公分"));
        GroupActivity.currentGroup = new Group(new JSONObject(get("/group", "gid", "" + gid)).getJSONObject("group")); // as a group list hands it over
        // The screen is only created, not started, so the observer is in place before the first
        // load can change the list.
        ActivityController<GroupActivity> c = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class)).create();
        ListView list = c.get().findViewById(R.id.xlv_group_list);
        // The list's adapter wraps the topic adapter together with its header views, so the
        // wrapped one holds the topics.
        ListAdapter topics = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<Integer> shown = new ArrayList<>(); // the topic rows after each change of the list, repeats left out
        topics.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Records the count only when it differs from the last one recorded. A change
                // while empty, then a load of one topic, gives [0, 1]; a second load that appended
                // the topic again would add 2.
                if (shown.isEmpty() || shown.get(shown.size() - 1) != topics.getCount()) shown.add(topics.getCount());
            }
        });
        GroupActivity home = c.start().resume().visible().get();
        // Waits for the topic row and the member state to have loaded.
        waitFor(() -> row(list, "米径8公分") != null && GroupActivity.memberState == 1);
        for (int i = 0; i < 40; i++, Thread.sleep(5)) shadowOf(Looper.getMainLooper()).idle(); // a second load would be back by now
        // Exactly one fill followed the empty list: no repeated load added the topic a second
        // time.
        assertEquals(List.of(0, 1), shown);

        home.findViewById(R.id.ll_send_post).performClick();
        // Kept because the same intent is used later to hand the send screen's result back to the
        // home.
        Intent toSend = shadowOf(home).getNextStartedActivityForResult().intent;
        SendTopicActivity send = Robolectric.buildActivity(SendTopicActivity.class, toSend).setup().get();
        ((GridView) send.findViewById(R.id.ngv_media)).performItemClick(null, 0, 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pickImage).performClick();
        File photo = new File(app.getCacheDir(), "tree.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the picker request with a one-photo list under RESULT_MULTI_PICTURES.
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("RESULT_MULTI_PICTURES", new ArrayList<>(List.of(photo.getPath()))));
        ((EditText) send.findViewById(R.id.et_wmsg)).setText("出售红叶石楠");
        send.findViewById(R.id.tv_setting1).performClick();
        waitFor(send::isFinishing);
        assertEquals("帖子发布成功！", ShadowToast.getTextOfLatestToast());
        // The home is given the send screen's result code so it reloads and shows the new topic.
        shadowOf(home).receiveResult(toSend, shadowOf(send).getResultCode(), null);
        waitFor(() -> row(list, "出售红叶石楠") != null);
        View posted = row(list, "出售红叶石楠");
        // The one photo shows as the single image in the row.
        assertEquals(1, ((ViewGroup) posted.findViewById(R.id.item_cg_images)).getChildCount());

        // Tapping the row's state area starts the topic detail.
        posted.findViewById(R.id.item_ll_state).performClick();
        Activity detail = Robolectric.buildActivity(TopicDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("出售红叶石楠", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        // Both statics are cleared so later tests open their screens by id.
        GroupActivity.currentGroup = null;
        TopicDetailActivity.currentTopic = null;
    }

    // praise, and a comment that shows at once below the one already there
    @Test
    public void readTopic_praiseAndAComment_theCommentShowsAtOnce() throws Exception {
        int gid = new JSONObject(post("/group/create", HttpClientManager.newRequestWithParam("name", "苗木小组"))).getInt("id");
        int tid = new JSONObject(post("/group/topic/create", HttpClientManager.newRequest().put("gid", gid).put("content", "出售红叶石楠"))).getInt("id");
        post("/group/topic/comment/create", HttpClientManager.newRequest().put("gid", gid).put("tid", tid).put("content", "还有货吗？"));
        Intent intent = new Intent(app, TopicDetailActivity.class).putExtra("TOPIC_ID", tid).putExtra("GROUP_ID", gid);
        TopicDetailActivity.currentTopic = null; // opened by id: no topic handed over by a list
        // setup runs the full create-to-resume cycle, and the topic and its comments then load by
        // the TOPIC_ID and GROUP_ID extras.
        ActivityController<TopicDetailActivity> c = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup();
        Activity a = c.get();
        ListView comments = a.findViewById(R.id.xlv_discover_comment);
        waitFor(() -> row(comments, "还有货吗？") != null);
        assertEquals("出售红叶石楠", ((TextView) a.findViewById(R.id.tv_content)).getText().toString());
        a.findViewById(R.id.ll_praise_lay).performClick();
        // The count updates once the praise request returns.
        waitFor(() -> "1".equals(((TextView) a.findViewById(R.id.tv_praise_count)).getText().toString()));
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_praise_count)).getText().toString());

        // The comment area is opened before the message field is filled and sent.
        a.findViewById(R.id.ll_comment_lay).performClick();
        ((EditText) a.findViewById(R.id.et_message)).setText("多少钱一棵？");
        a.findViewById(R.id.tv_send).performClick();
        waitFor(() -> row(comments, "多少钱一棵？") != null);
        assertEquals("发表回复成功！", ShadowToast.getTextOfLatestToast());
        assertNotNull(row(comments, "多少钱一棵？"));
        // The earlier comment is still listed, so the new one was added without dropping it.
        assertNotNull(row(comments, "还有货吗？"));
        c.pause().stop().destroy(); // clears the static topic
    }

    @Test
    public void browseSearchAndJoin_theRankingJoinsAGroupThatMyGroupsSearchAndItsTagLinkShow() throws Exception {
        // Another user creates the group and its topic, so the logged-in user meets the group as
        // an outsider.
        logIn("13800000002");
        // Two tags are passed after the join value of 0.
        int gid = new JSONObject(post("/group/create", ApiRequestParams.groupParams("红叶石楠小组", null, null, null, 1, 0, 0, "红叶", "乔木"))).getInt("id");
        post("/group/topic/create", HttpClientManager.newRequest().put("gid", gid).put("title", "出售红叶石楠").put("content", "米径8公分"));
        logIn(PHONE);
        ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = shell.get();
        RecyclerView recommended = main.findViewById(R.id.rl_discovery_group); // the home tab's recommended groups
        @SuppressWarnings("unchecked")
        BaseQuickAdapter<?, BaseViewHolder> groups = (BaseQuickAdapter<?, BaseViewHolder>) recommended.getAdapter();
        // The recommended groups load asynchronously.
        waitFor(() -> groups.getData().size() > 0);
        // A holder is created and bound for position 0 directly, to read the name the first card
        // shows.
        BaseViewHolder first = groups.createViewHolder(recommended, groups.getItemViewType(0));
        groups.bindViewHolder(first, 0);
        assertEquals("红叶石楠小组", ((TextView) first.itemView.findViewById(R.id.tv_groundName)).getText().toString());
        main.findViewById(R.id.tab3).performClick();
        // Idling lets the tab switch add the community fragment before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment community = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommunityFragment).findFirst().get();
        // Pages 1, 2 and 3 serve here as hot topics, the group ranking and the user's own groups.
        ListView hot = page(community, 1), ranking = page(community, 2), mine = page(community, 3);
        waitFor(() -> row(hot, "出售红叶石楠") != null && row(ranking, "红叶石楠小组") != null);
        assertNotNull(row(hot, "出售红叶石楠"));

        TextView join = row(ranking, "红叶石楠小组").findViewById(R.id.item_tv_join);
        // Before joining the row offers + 加入; afterwards it reads 已加入 and the server reports
        // member_state 1.
        assertEquals("+ 加入", join.getText().toString());
        join.performClick();
        waitFor(() -> "加入成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, new JSONObject(get("/group", "gid", String.valueOf(gid))).getInt("member_state"));
        assertEquals("已加入", ((TextView) row(ranking, "红叶石楠小组").findViewById(R.id.item_tv_join)).getText().toString());
        ((XListView.IXListViewListener) community.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":3")).onRefresh();
        waitFor(() -> row(mine, "红叶石楠小组") != null);
        assertNotNull(row(mine, "红叶石楠小组"));

        community.getView().findViewById(R.id.rl_search).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity search = Robolectric.buildActivity(SearchGroupActivity.class, next).setup().get();
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText("石楠");
        ListView found = search.findViewById(R.id.xlv_group_list);
        waitFor(() -> row(found, "红叶石楠小组") != null);
        assertEquals("已加入", ((TextView) row(found, "红叶石楠小组").findViewById(R.id.item_tv_join)).getText().toString());

        // The tag link resolves through the app's manifest to the tag list screen, which is then
        // built with that same link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("weltario://bbses?bbstag=红叶"));
        assertEquals(GroupListByTagActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Activity tagged = Robolectric.buildActivity(GroupListByTagActivity.class, link).setup().get();
        ListView byTag = tagged.findViewById(R.id.xlv_group_list);
        waitFor(() -> row(byTag, "红叶石楠小组") != null);
        // Tapping a row sets currentGroup to that group and starts the home; the static is reset
        // after the check.
        row(byTag, "红叶石楠小组").performClick();
        assertEquals(GroupActivity.class.getName(), shadowOf(tagged).getNextStartedActivity().getComponent().getClassName());
        assertEquals(gid, GroupActivity.currentGroup.getId());
        GroupActivity.currentGroup = null;
        shell.pause().stop().destroy(); // its tabs unregister from the app-wide count and tab feeds
    }

    @Test
    public void groupHome_aUserAppliesWithAReasonAndTheOwnerMarksEssenceMutesTheAuthorAndChangesTheCover() throws Exception {
        logIn("13800000002");
        // join 2 makes the home offer 立即申请, which leads to an application with a reason.
        int gid = new JSONObject(post("/group/create", ApiRequestParams.groupParams("红叶石楠小组", null, null, null, 1, 0, 2, "红叶"))).getInt("id");
        XUser me = logIn(PHONE);
        GroupActivity.currentGroup = null; // opened by id: no group handed over by a list
        ActivityController<GroupActivity> visit = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("GROUP_ID", gid)).setup();
        TextView join = visit.get().findViewById(R.id.tv_join);
        waitFor(() -> "立即申请".equals(join.getText().toString()));
        join.performClick();
        Activity wanted = Robolectric.buildActivity(GroupWantedActivity.class, shadowOf(visit.get()).getNextStartedActivity()).setup().get();
        ((EditText) wanted.findViewById(R.id.et_content)).setText("种植红叶石楠十年");
        wanted.findViewById(R.id.tv_submit).performClick();
        waitFor(wanted::isFinishing);
        assertEquals("申请成功", ShadowToast.getTextOfLatestToast());
        // Pausing and resuming makes the home show the new state, 已申请.
        visit.pause().resume();
        assertEquals("已申请", join.getText().toString());
        // The visit screen is destroyed before switching to the owner.
        visit.pause().stop().destroy();

        logIn("13800000002");
        // State filter -2 lists the pending applicant together with the reason typed on screen.
        JSONObject applicant = new JSONObject(post("/group/members", HttpClientManager.newRequest().put("gid", gid).put("state", -2)))
                .getJSONArray("members").getJSONObject(0);
        assertEquals("种植红叶石楠十年", applicant.getString("reason"));
        // Review state 1 admits the applicant, who then posts the topic the owner acts on.
        post("/group/member/review", ApiRequestParams.reviewStateParams(gid, 1, me.getUserid(), ""));
        logIn(PHONE);
        int tid = new JSONObject(post("/group/topic/create", HttpClientManager.newRequest().put("gid", gid).put("title", "出售红叶石楠").put("content", "米径8公分"))).getInt("id");

        logIn("13800000002");
        GroupActivity.currentGroup = null;
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("GROUP_ID", gid)).setup().get();
        ListView topics = home.findViewById(R.id.xlv_group_list);
        // Waits for both the topic row and currentGroup to be loaded before using the row's menu.
        waitFor(() -> row(topics, "出售红叶石楠") != null && GroupActivity.currentGroup != null);
        row(topics, "出售红叶石楠").findViewById(R.id.item_ll_more_lay).performClick();
        // popupItem picks a menu entry by its text, not by its position.
        popupItem("精华");
        waitFor(() -> "加精成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After 精华 the topic's type reads 100.
        assertEquals(100, new JSONObject(get("/group/topic", "tid", String.valueOf(tid))).getJSONObject("topic").getInt("type"));
        row(topics, "出售红叶石楠").findViewById(R.id.item_ll_more_lay).performClick();
        popupItem("将此发贴人禁言");
        waitFor(() -> "成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Muting the author sets their member_state to 2 on the topic's record.
        assertEquals(2, new JSONObject(get("/group/topic", "tid", String.valueOf(tid))).getJSONObject("topic").getJSONObject("create_user").getInt("member_state"));

        home.findViewById(R.id.iv_group_cover).performClick();
        // The cover tap opens the photo source popup, whose pick entry starts a picker for a
        // result.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pickImage).performClick();
        File photo = new File(app.getCacheDir(), "cover.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_SINGLE_PICTURE", photo.getPath()));
        waitFor(() -> "修改封面成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        String cover = new JSONObject(get("/group", "gid", String.valueOf(gid))).getJSONObject("group").getString("cover");
        // The stored cover is a URL after the upload, and the home's in-memory group holds the
        // same value.
        assertTrue(cover, cover.startsWith("http"));
        assertEquals(cover, GroupActivity.currentGroup.getCover());

        home.findViewById(R.id.actionbar_fl_righter).performClick(); // the group's own topic search and filters
        Activity inGroup = Robolectric.buildActivity(SearchGroupActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView found = inGroup.findViewById(R.id.xlv_group_list);
        ((EditText) inGroup.findViewById(R.id.actionbar_et_title)).setText("石楠");
        waitFor(() -> row(found, "出售红叶石楠") != null);
        assertNotNull(row(found, "出售红叶石楠"));
        ((EditText) inGroup.findViewById(R.id.actionbar_et_title)).setText("");
        inGroup.findViewById(R.id.ll_search_essence).performClick();
        waitFor(() -> row(found, "出售红叶石楠") != null);
        assertNotNull(row(found, "出售红叶石楠"));
    }

    // a private group anyone may join: joined from its home, its topics show
    @Test
    public void joinPrivateOpenGroup_fromItsHome_itsTopicsShow() throws Exception {
        logIn("13800000002");
        // The sixth argument is 1 here against 0 elsewhere, giving the private group the test
        // names; join 0 lets anyone join without applying.
        int gid = new JSONObject(post("/group/create", ApiRequestParams.groupParams("红叶石楠小组", null, null, null, 1, 1, 0, "红叶"))).getInt("id");
        post("/group/topic/create", HttpClientManager.newRequest().put("gid", gid).put("title", "出售红叶石楠").put("content", "米径8公分"));
        logIn(PHONE);
        GroupActivity.currentGroup = null; // opened by id: no group handed over by a list
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("GROUP_ID", gid)).setup().get();
        TextView join = home.findViewById(R.id.tv_join);
        waitFor(() -> "立即加入".equals(join.getText().toString()));
        assertTrue(home.findViewById(R.id.lay_private_group).isShown()); // the private group's placeholder, no topics
        join.performClick();
        ListView topics = home.findViewById(R.id.xlv_group_list);
        waitFor(() -> row(topics, "出售红叶石楠") != null);
        assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
        // Joining hides the placeholder and loads the topics in place.
        assertFalse(home.findViewById(R.id.lay_private_group).isShown());
        assertNotNull("the group's topic after joining", row(topics, "出售红叶石楠"));
    }

    // the rules the joining and group home tests rest on: an application needs a reason; a blacklisted user cannot join again
    @Test
    public void joining_anEmptyReasonIsRefusedOnScreenAndABlacklistedUserCannotRejoin() throws Exception {
        logIn("13800000002");
        // applyOnly requires an application with a reason; open admits anyone directly.
        int applyOnly = new JSONObject(post("/group/create", ApiRequestParams.groupParams("红叶石楠小组", null, null, null, 1, 0, 2, "红叶"))).getInt("id");
        int open = new JSONObject(post("/group/create", ApiRequestParams.groupParams("香樟小组", null, null, null, 1, 0, 0, "香樟"))).getInt("id");
        XUser me = logIn(PHONE);
        // The user joins the open group with no reason, then the owner reviews them with state 41.
        post("/group/member/create", ApiRequestParams.reasonParams(open, null));
        logIn("13800000002");
        post("/group/member/review", ApiRequestParams.reviewStateParams(open, 41, me.getUserid(), null));
        logIn(PHONE);

        GroupActivity.currentGroup = null;
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("GROUP_ID", applyOnly)).setup().get();
        TextView join = home.findViewById(R.id.tv_join);
        waitFor(() -> "立即申请".equals(join.getText().toString()));
        join.performClick();
        Activity wanted = Robolectric.buildActivity(GroupWantedActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The screen refuses an empty reason with a toast, and member_state stays -1.
        wanted.findViewById(R.id.tv_submit).performClick();
        assertEquals("申请理由不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, new JSONObject(get("/group", "gid", String.valueOf(applyOnly))).getInt("member_state"));

        GroupActivity.currentGroup = null;
        GroupActivity banned = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("GROUP_ID", open)).setup().get();
        TextView rejoin = banned.findViewById(R.id.tv_join);
        waitFor(() -> "立即加入".equals(rejoin.getText().toString()));
        rejoin.performClick();
        waitFor(() -> "你已被该小组拉黑".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("你已被该小组拉黑", ShadowToast.getTextOfLatestToast());
        // The rejoin attempt leaves member_state at 41 and the button label unchanged.
        assertEquals(41, new JSONObject(get("/group", "gid", String.valueOf(open))).getInt("member_state"));
        assertEquals("立即加入", rejoin.getText().toString());
    }

    /** Taps the item of the showing menu popup (PopupMore) that reads the given text. */
    private static void popupItem(String text) {
        // Reads the latest popup shown in the app, so it must be called right after the menu
        // opens.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The menu's ListView may sit anywhere in the popup's view tree.
        ListView menu = find(content, ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text.equals(((PopupMore.PopMenu) menu.getAdapter().getItem(i)).getText())) {
                // Clicks by position with no view passed; the first entry whose text matches wins.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        // No entry in the menu had that text.
        throw new AssertionError("no menu item " + text);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first, checking the root itself first; returns null when no view of the type
        // exists.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    private static ListView page(Fragment community, int position) {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>; a page not
        // yet added yields null here, and getView then throws.
        Fragment page = community.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
        return page.getView().findViewById(R.id.xlv_community_list);
    }
}
