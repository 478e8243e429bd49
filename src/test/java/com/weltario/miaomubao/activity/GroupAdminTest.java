/*
 * Drives the group screens in Robolectric the way a user would: each test first builds server
 * state with direct posts, mostly through groupWithAMember, then opens screens from Intents, taps
 * their views and checks both what the screens show and what the server answers afterwards.
 * Screens are chained with next(), which builds each activity from the Intent the previous screen
 * started, and results the system would deliver are handed back with receiveResult. The fields gid
 * and member are set by groupWithAMember, so every test calls it before any helper that reads them
 * (home, group, requests, memberOf). logIn switches the account between posts, and each test logs
 * in the user whose view of the screens it checks.
 */
package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.components.wheelpicker.WheelPicker;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.trade.TradeScreens;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.XUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Group settings, administration and member management through the app's own screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest extends LoggedInScreens {

    /**
     * Account that creates the group in groupWithAMember; PHONE, from the base class, is the
     * account that applies to join.
     */
    private static final String OWNER = "13800000002";

    /**
     * Id of the group made by groupWithAMember; every screen opened by id and every server lookup
     * in these tests uses it.
     */
    private int gid;
    /**
     * The applicant as logIn(PHONE) returned it; memberOf and the recycled-row test match list
     * rows against its userid.
     */
    private XUser member;

    /** The owner's group, with the logged-in user (nickname 苗友小李) as a member; the owner is logged in afterwards. */
    private void groupWithAMember(int join) throws Exception {
        // The join value goes straight into the create call: with 0 the applicant is a member at
        // once (settings shows "2人", owner plus applicant), with 2 the application waits, so the
        // manage screen counts "1" request.
        logIn(OWNER);
        // The create reply carries the new group's id at top level; only that is kept.
        gid = new JSONObject(post("/group/create", ApiRequestParams.groupParams("红叶石楠小组", null, null, null, 1, 0, join, "红叶"))).getInt("id");
        // Switches to the applicant; every row lookup in these tests searches for the nickname set
        // on the next line.
        member = logIn(PHONE);
        post("/user/update", HttpClientManager.newRequestWithParam("nickname", "苗友小李"));
        // The reason text is what the request list later shows under the applicant's row.
        post("/group/member/create", ApiRequestParams.reasonParams(gid, "种植红叶石楠十年"));
        // Back to the owner, so the screens opened next act with the owner's rights.
        logIn(OWNER);
    }

    /** The group home as the owner reaches it, its data loaded. */
    private GroupActivity home() throws InterruptedException {
        // Reset so the wait below only passes once this screen has loaded its own group; a value
        // left from an earlier screen or test would let it pass at once.
        GroupActivity.currentGroup = null; // opened by id: no group handed over by a list
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("GROUP_ID", gid)).setup().get();
        waitFor(() -> GroupActivity.currentGroup != null);
        return home;
    }

    /** The group's settings, opened from its home's title bar. */
    private GroupSettingActivity settings() throws InterruptedException {
        GroupActivity home = home();
        // The rightmost title-bar slot is the settings entry; next() then fails if anything else
        // was started.
        home.findViewById(R.id.actionbar_fl_rightest).performClick();
        return next(home, GroupSettingActivity.class);
    }

    /**
     * Consumes the oldest Intent the given screen started, so calls must follow the order of the
     * taps; it asserts a screen was started and that it is the expected class, then builds it from
     * that Intent so its extras reach the new screen.
     */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Polls until the latest toast has this text; the assertion after the wait reports both texts
     * if it ends without a match.
     */
    private void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the group as the logged-in account sees it; the tests check desc, tags,
     * cer_enterprise, join and member_state on this object.
     */
    private JSONObject group() throws Exception {
        return new JSONObject(get("/group", "gid", String.valueOf(gid))).getJSONObject("group");
    }

    @Test
    public void settings_theOwnerEditsBulletinTagsAndUpgradeAndSeesMembersAndTheQrCode() throws Exception {
        // join 0, so the applicant is already a member and shows in the count and the member list
        // without approval.
        groupWithAMember(0);
        GroupSettingActivity settings = settings();
        assertEquals("小组设置", ((TextView) settings.findViewById(R.id.tv_title)).getText().toString());
        shows(settings, R.id.ll_group_head, "小组头像");
        shows(settings, R.id.ll_group_qrcode, "小组二维码");
        shows(settings, R.id.ll_members, "小组成员");
        shows(settings, R.id.ll_master, "组长");
        shows(settings, R.id.ll_invite, "邀请好友");
        shows(settings, R.id.ll_manager_group, "管理小组");
        // Two people: the owner and the applicant admitted by join 0.
        assertEquals("2人", ((TextView) settings.findViewById(R.id.tv_members)).getText().toString());

        settings.findViewById(R.id.ll_members).performClick();
        GroupMembersActivity members = next(settings, GroupMembersActivity.class);
        assertEquals("小组成员", ((TextView) members.findViewById(R.id.tv_title)).getText().toString());
        ListView memberList = members.findViewById(R.id.xlv_group_member);
        waitFor(() -> row(memberList, "苗友小李") != null);
        assertNotNull(row(memberList, "苗友小李"));
        members.findViewById(R.id.iv_setting1).performClick();
        GroupMemberSearchActivity search = next(members, GroupMemberSearchActivity.class);
        ((EditText) search.findViewById(R.id.actionbar_et_title)).setText("小李");
        search.findViewById(R.id.actionbar_tv_right).performClick();
        ListView found = search.findViewById(R.id.xlv_group_members);
        waitFor(() -> row(found, "苗友小李") != null);
        assertNotNull(row(found, "苗友小李"));

        settings.findViewById(R.id.ll_group_qrcode).performClick();
        GroupQRCodeActivity qr = next(settings, GroupQRCodeActivity.class);
        // The code is drawn into a bitmap, so a BitmapDrawable shows it was generated rather than
        // left empty.
        assertTrue(((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable() instanceof BitmapDrawable);

        settings.findViewById(R.id.ll_manager_group).performClick();
        GroupManageActivity manage = next(settings, GroupManageActivity.class);
        shows(manage, R.id.ll_bulletin, "小组公告");
        shows(manage, R.id.ll_tags, "小组标签");
        shows(manage, R.id.ll_upgrade, "升级为组织");
        shows(manage, R.id.ll_require_verify, "加入需要验证");
        shows(manage, R.id.ll_public, "公开小组");
        manage.findViewById(R.id.ll_bulletin).performClick();
        GroupUpdateBulletinActivity bulletin = next(manage, GroupUpdateBulletinActivity.class);
        ((EditText) bulletin.findViewById(R.id.et_content)).setText("每周六交流红叶石楠养护");
        bulletin.findViewById(R.id.actionbar_fl_rightest).performClick();
        // The screen closes only after the save is answered, so the server check below sees the
        // new text.
        waitFor(bulletin::isFinishing);
        assertEquals("每周六交流红叶石楠养护", group().getString("desc"));
        // The manage screen started the bulletin editor for a result; handing back code 0 with no
        // data must still leave the new bulletin on its row.
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, 0, null);
        assertEquals("每周六交流红叶石楠养护", ((TextView) manage.findViewById(R.id.tv_bulletin)).getText().toString());

        manage.findViewById(R.id.ll_tags).performClick();
        // setup().recreate() rebuilds the editor as after a rotation; the text typed afterwards
        // must still be saved.
        UpdateGroupTagActivity tags = Robolectric.buildActivity(UpdateGroupTagActivity.class,
                shadowOf(manage).getNextStartedActivity()).setup().recreate().get(); // the user turns the phone first
        ((EditText) tags.findViewById(R.id.et_update)).setText("红叶 乔木 常绿");
        tags.findViewById(R.id.actionbar_fl_rightest).performClick();
        waitFor(tags::isFinishing);
        // Space-separated input is stored as a JSON array of three tags, in the typed order.
        assertEquals("[\"红叶\",\"乔木\",\"常绿\"]", group().getString("tags"));
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, 0, null);
        assertEquals("红叶 乔木 常绿", ((TextView) manage.findViewById(R.id.tv_tags)).getText().toString().trim());
        // Reopening must show the stored tags joined by spaces, and saving them unchanged must
        // give the same three-element array, not a merged or doubled one.
        manage.findViewById(R.id.ll_tags).performClick(); // opened again and saved as shown, the tags stay
        UpdateGroupTagActivity again = next(manage, UpdateGroupTagActivity.class);
        assertEquals("红叶 乔木 常绿", ((EditText) again.findViewById(R.id.et_update)).getText().toString());
        again.findViewById(R.id.actionbar_fl_rightest).performClick();
        waitFor(again::isFinishing);
        assertEquals("[\"红叶\",\"乔木\",\"常绿\"]", group().getString("tags"));
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, 0, null);
        // The editor reads this static group when built without extras; a group object with only
        // an id must give an empty field instead of failing.
        UpdateGroupTagActivity.editingGroup = new Group(new JSONObject("{\"id\":" + gid + "}")); // a reply without tags
        assertEquals("", ((EditText) Robolectric.buildActivity(UpdateGroupTagActivity.class).setup().get().findViewById(R.id.et_update)).getText().toString());

        manage.findViewById(R.id.ll_upgrade).performClick();
        GroupUpgradeActivity upgrade = next(manage, GroupUpgradeActivity.class);
        // The organisation type is filled from a request, so the wait keeps the row assertions
        // from running on an empty layout.
        waitFor(() -> ((TextView) upgrade.findViewById(R.id.tv_organize_type)).getText().length() > 0);
        // The row's first child is taken as its label; it must be on screen and read "组织类型".
        View typeLabel = ((ViewGroup) tappable(upgrade, R.id.tv_organize_type).getParent()).getChildAt(0); // the row says what it is
        assertTrue(TradeScreens.onScreen(typeLabel));
        assertEquals("组织类型", ((TextView) typeLabel).getText().toString());
        ((EditText) upgrade.findViewById(R.id.et_name)).setText("红叶石楠合作社");
        ((EditText) upgrade.findViewById(R.id.et_license_no)).setText("91330100MA27XK3");
        ((EditText) upgrade.findViewById(R.id.et_contact)).setText("王经理");
        ((EditText) upgrade.findViewById(R.id.et_contact_number)).setText("13800000002");
        // External storage gets 100000 blocks, 50000 free and 50000 available, so the image picker
        // path sees room on the card.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000); // a card with free space
        // The image view opens a popup whose pick entry starts the picture screen for a result;
        // the test returns a file path as RESULT_SINGLE_PICTURE, as that screen does.
        tappable(upgrade, R.id.iv_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pickImage).performClick();
        shadowOf(upgrade).receiveResult(shadowOf(upgrade).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_SINGLE_PICTURE", photo("licence.jpg")));
        // The upload must finish before submitting, since the submission needs the uploaded
        // licence picture.
        toast("图片上传成功！");
        tappable(upgrade, R.id.btn_submit).performClick();
        waitFor(upgrade::isFinishing);
        assertEquals("提交认证信息成功！", ShadowToast.getTextOfLatestToast());
        // The group record changes after the submission; the certification record below keeps the
        // name and a non-empty licence picture.
        assertEquals(3, group().getInt("cer_enterprise"));
        JSONObject cer = new JSONObject(get("/group/cer/enterprise", "gid", String.valueOf(gid))).getJSONObject("cer_enterprise");
        assertEquals("红叶石楠合作社", cer.getString("enterprise"));
        assertTrue(cer.getString("licence_pic").length() > 0);

        // One tap on the row changes join from 0, set at creation, to 2.
        manage.findViewById(R.id.ll_require_verify).performClick();
        toast("修改成功");
        assertEquals(2, group().getInt("join"));

        // For the owner the bottom button deletes the group; for anyone else it reads "退出小组", as
        // the last test checks.
        Button dissolve = settings.findViewById(R.id.btn_quit);
        assertEquals("删除小组", dissolve.getText().toString());
        dissolve.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(settings::isFinishing);
        assertEquals("删除小组成功!", ShadowToast.getTextOfLatestToast());
        // After the deletion the server's reply for this id starts with "failed".
        assertTrue(get("/group", "gid", String.valueOf(gid)).startsWith("failed"));
    }

    @Test
    public void members_theOwnerApprovesMakesAdminMutesConfersAnHonourAndBlacklists() throws Exception {
        // join 2 keeps the application pending so the request list has a row to accept.
        groupWithAMember(2);
        // Sent directly with the owner logged in; certifyGroup then passes it on the server, which
        // the honour rows below need.
        post("/group/cer/enterprise/update", ApiRequestParams.enterpriseUpdateParams(gid, "红叶石楠合作社", "91330100MA27XK3",
                "licence.jpg", null, null, null, "王经理", OWNER, 1)); // the upgrade the owner sent (the settings test fills it in on its screen)
        server.certifyGroup(gid);
        GroupManageActivity manage = manage();
        // Each administration row must be laid out and show its label; the upgrade row reads "已升级"
        // once certified.
        for (Object[] r : new Object[][]{{R.id.ll_requests, "新成员申请"}, {R.id.ll_add_manager, "设置管理员"}, {R.id.ll_forbidden, "设置禁言"},
                {R.id.ll_remove, "设置黑名单"}, {R.id.ll_honors, "设置专属荣誉"}, {R.id.ll_set_honor, "授予成员荣誉"}, {R.id.ll_upgrade, "已升级"}}) {
            shows(manage, (Integer) r[0], (String) r[1]);
        }
        assertEquals("1", ((TextView) manage.findViewById(R.id.tv_requests)).getText().toString());

        manage.findViewById(R.id.ll_requests).performClick();
        GroupRequestListActivity requests = next(manage, GroupRequestListActivity.class);
        ListView requestList = requests.findViewById(R.id.xlv_request_list);
        waitFor(() -> row(requestList, "苗友小李") != null);
        assertEquals("种植红叶石楠十年", ((TextView) row(requestList, "苗友小李").findViewById(R.id.item_tv_msg1)).getText().toString());
        // Accepting from the row must change the applicant's state on the server to 1.
        row(requestList, "苗友小李").findViewById(R.id.item_tv_add).performClick();
        toast("接受成功");
        assertEquals(1, memberOf().getInt("state"));

        manage.findViewById(R.id.ll_add_manager).performClick();
        GroupAddManagerActivity admins = next(manage, GroupAddManagerActivity.class);
        admins.findViewById(R.id.actionbar_fl_rightest).performClick();
        // The helper searches, taps "添加" and checks the toast; the member's type then becomes 52,
        // the admin value.
        pick(admins, "设为管理员成功");
        assertEquals(52, memberOf().getInt("type"));
        ListView adminList = admins.findViewById(R.id.xlv_admin);
        waitFor(() -> row(adminList, "苗友小李") != null);
        assertNotNull(row(adminList, "苗友小李"));

        manage.findViewById(R.id.ll_forbidden).performClick();
        GroupForbiddenActivity muted = next(manage, GroupForbiddenActivity.class);
        muted.findViewById(R.id.actionbar_fl_rightest).performClick();
        // Muting changes the member's state from 1, set by the approval above, to 2.
        pick(muted, "设为禁言成功");
        assertEquals(2, memberOf().getInt("state"));

        manage.findViewById(R.id.ll_honors).performClick(); // open now the back office has passed the upgrade
        GroupHonorActivity honours = next(manage, GroupHonorActivity.class);
        // An empty honour list is hidden and its placeholder shown; tapping the placeholder opens
        // the add screen.
        waitFor(() -> honours.findViewById(R.id.xlv_honor).getVisibility() == View.GONE);
        shows(honours, R.id.ll_honor_empty, "暂无荣誉").performClick();
        GroupAddHonorActivity addHonour = next(honours, GroupAddHonorActivity.class);
        ((EditText) addHonour.findViewById(R.id.et_name)).setText("养护能手");
        tappable(addHonour, R.id.iv_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pickImage).performClick();
        shadowOf(addHonour).receiveResult(shadowOf(addHonour).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_SINGLE_PICTURE", photo("honour.jpg")));
        // The upload shows a dialog; submitting before it closes would send the honour without its
        // picture.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tappable(addHonour, R.id.btn_submit).performClick();
        waitFor(addHonour::isFinishing);
        assertEquals("创建成功！", ShadowToast.getTextOfLatestToast());
        // The add screen was started for a result; code 2 makes the honour list reload and show
        // the new honour.
        shadowOf(honours).receiveResult(shadowOf(honours).getNextStartedActivityForResult().intent, 2, null);
        ListView honourList = honours.findViewById(R.id.xlv_honor);
        waitFor(() -> row(honourList, "养护能手") != null);
        assertNotNull(row(honourList, "养护能手"));

        manage.findViewById(R.id.ll_set_honor).performClick();
        GroupMemberManageActivity award = next(manage, GroupMemberManageActivity.class);
        ListView awardList = award.findViewById(R.id.xlv_group_members);
        waitFor(() -> row(awardList, "苗友小李") != null);
        row(awardList, "苗友小李").findViewById(R.id.item_tv_add).performClick();
        GroupConferredHonorary confer = next(award, GroupConferredHonorary.class);
        assertEquals("苗友小李", ((TextView) confer.findViewById(R.id.tv_name)).getText().toString());
        View honour = tappable(confer, R.id.tv_honor_name);
        // The honours load by request, so each try reopens the popup and confirms its choice; the
        // wait ends once the choice fills the field.
        waitFor(() -> { // the honours load, then the user picks the first
            honour.performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pop_sure).performClick();
            return ((TextView) confer.findViewById(R.id.tv_honor_name)).getText().length() > 0;
        });
        WheelPicker wheel = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.wp_pop_picker);
        // The wheel's own data list is read by reflection; its first entry is the choice confirmed
        // above.
        assertEquals("养护能手", String.valueOf(((List<?>) ReflectionHelpers.getField(wheel, "data")).get(0))); // as the wheel draws it
        assertEquals("养护能手", ((TextView) confer.findViewById(R.id.tv_honor_name)).getText().toString());
        confer.findViewById(R.id.actionbar_fl_rightest).performClick();
        waitFor(confer::isFinishing);
        assertEquals("授予成功", ShadowToast.getTextOfLatestToast());
        // The conferred honour appears as the first emblem on the member's user record.
        assertEquals("养护能手", memberOf().getJSONObject("user").getJSONArray("emblems").getJSONObject(0).getString("name"));

        manage.findViewById(R.id.ll_remove).performClick();
        GroupBlacklistActivity blacklist = next(manage, GroupBlacklistActivity.class);
        // The empty blacklist is hidden and its placeholder opens the member search.
        waitFor(() -> blacklist.findViewById(R.id.xlv_members).getVisibility() == View.GONE);
        shows(blacklist, R.id.ll_member_empty, "暂无黑名单成员").performClick();
        GroupMemberManage2Activity add = search(blacklist);
        row(add.findViewById(R.id.xlv_group_members), "苗友小李").findViewById(R.id.item_tv_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("设置黑名单成功");
        logIn(PHONE);
        // Seen from the applicant's account, the group reports member_state 41 after blacklisting.
        assertEquals(41, new JSONObject(get("/group", "gid", String.valueOf(gid))).getInt("member_state"));
    }

    @Test
    public void requests_aDeletedRequestLeavesTheApplicantCount() throws Exception {
        // join 2 leaves one pending request, so the count starts at "1".
        groupWithAMember(2);
        GroupManageActivity manage = manage();
        assertEquals("1", ((TextView) manage.findViewById(R.id.tv_requests)).getText().toString());
        manage.findViewById(R.id.ll_requests).performClick();
        GroupRequestListActivity requests = next(manage, GroupRequestListActivity.class);
        ListView requestList = requests.findViewById(R.id.xlv_request_list);
        waitFor(() -> row(requestList, "苗友小李") != null);
        row(requestList, "苗友小李").findViewById(R.id.item_tv_delete).performClick();
        toast("删除成功");
        // Handing back RESULT_OK makes the manage screen refetch its count, now "0" after the
        // deletion.
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("0", ((TextView) manage.findViewById(R.id.tv_requests)).getText().toString());
    }

    @Test
    public void members_aRecycledRowRemovesTheMemberItShows() throws Exception {
        groupWithAMember(0);
        GroupSettingActivity settings = settings();
        settings.findViewById(R.id.ll_members).performClick();
        GroupMembersActivity members = next(settings, GroupMembersActivity.class);
        ListView list = members.findViewById(R.id.xlv_group_member);
        waitFor(() -> row(list, "苗友小李") != null);
        // Adapter positions of the two members; items that are not GMember are skipped, so both
        // are real positions for getView.
        int owner = -1, li = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (!(item instanceof com.weltario.miaomubao.beans.GMember)) continue;
            if (member.getUserid().equals(((com.weltario.miaomubao.beans.GMember) item).getUser().getUserid())) li = i; else owner = i;
        }
        // the row drawn for the owner scrolls off and the list hands its view back for 苗友小李
        View recycled = list.getAdapter().getView(li, list.getAdapter().getView(owner, null, list), list);
        // The delete button sits on a view first bound to the owner; it must act on the row
        // rebound to the applicant, so the applicant's row disappears.
        recycled.findViewById(R.id.swipe_delete).performClick();
        toast("移除成功");
        assertTrue(row(list, "苗友小李") == null);
    }

    // the rule the settings and members tests rest on: only the owner (member type 55) or an admin (52) may manage
    @Test
    public void onlyTheOwnerOrAnAdminMayManage() throws Exception {
        // join 2 leaves the first applicant pending while a second account joins and is approved
        // with review state 1.
        groupWithAMember(2);
        XUser other = logIn("13800000003");
        post("/group/member/create", ApiRequestParams.reasonParams(gid, "想交流"));
        logIn(OWNER);
        post("/group/member/review", ApiRequestParams.reviewStateParams(gid, 1, other.getUserid(), null));

        logIn("13800000003");
        GroupSettingActivity settings = settings();
        // An ordinary member sees no manage row in the settings.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_manager_group).getVisibility());
        GroupRequestListActivity requests = requests();
        row(requests.findViewById(R.id.xlv_request_list), "苗友小李").findViewById(R.id.item_tv_add).performClick();
        // The request screen opens for an ordinary member, but accepting is refused and the
        // applicant's state stays 0.
        toast("接受失败");
        assertEquals(0, memberOf().getInt("state"));

        logIn(OWNER);
        // The owner makes the second account an admin (type 52); as admin it can then accept.
        post("/group/member/type/update", ApiRequestParams.gidTypeUserParams(gid, 52, other.getUserid()));
        logIn("13800000003");
        requests = requests();
        row(requests.findViewById(R.id.xlv_request_list), "苗友小李").findViewById(R.id.item_tv_add).performClick();
        toast("接受成功");
        assertEquals(1, memberOf().getInt("state"));

        // The admin is not the owner, so the button reads "退出小组" and leaving is allowed.
        settings = settings(); // anyone but the owner may leave
        Button quit = settings.findViewById(R.id.btn_quit);
        assertEquals("退出小组", quit.getText().toString());
        quit.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(settings::isFinishing);
        assertEquals("退出小组成功!", ShadowToast.getTextOfLatestToast());
        // After leaving, the group reports member_state -1 to that account.
        assertEquals(-1, group().getInt("member_state"));
    }

    /** The join requests as a group notice opens them. */
    private GroupRequestListActivity requests() throws InterruptedException {
        // Opened with only INTENT_GROUP_ID, as a group notice opens it, and returned once the
        // applicant's row has loaded.
        GroupRequestListActivity requests = Robolectric.buildActivity(GroupRequestListActivity.class,
                new Intent(app, GroupRequestListActivity.class).putExtra("INTENT_GROUP_ID", gid)).setup().get();
        ListView list = requests.findViewById(R.id.xlv_request_list);
        waitFor(() -> row(list, "苗友小李") != null);
        return requests;
    }

    /** The owner's way to the administration screen: group home, settings, manage. */
    private GroupManageActivity manage() throws InterruptedException {
        GroupSettingActivity settings = settings();
        // Asserting the row is visible first gives a clear failure when the owner lacks rights,
        // instead of a missing screen in next().
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_manager_group).getVisibility());
        settings.findViewById(R.id.ll_manager_group).performClick();
        return next(settings, GroupManageActivity.class);
    }

    /** The member search a management list's "添加" opened: the user finds 苗友小李. */
    private GroupMemberManage2Activity search(Activity from) throws InterruptedException {
        // Built from the Intent the list's "添加" started; the search by part of the nickname must
        // list the applicant.
        GroupMemberManage2Activity add = next(from, GroupMemberManage2Activity.class);
        ((EditText) add.findViewById(R.id.actionbar_et_title)).setText("小李");
        add.findViewById(R.id.actionbar_tv_right).performClick();
        ListView found = add.findViewById(R.id.xlv_group_members);
        waitFor(() -> row(found, "苗友小李") != null);
        return add;
    }

    /** Finds 苗友小李 from the list's "添加", taps its button and comes back to the list. */
    private void pick(Activity list, String done) throws InterruptedException {
        GroupMemberManage2Activity add = search(list);
        TextView button = row(add.findViewById(R.id.xlv_group_members), "苗友小李").findViewById(R.id.item_tv_add);
        // The row button must read "添加" before the tap; the search screen then closes and the list
        // screen is handed result code 1 so it reloads.
        assertEquals("添加", button.getText().toString());
        button.performClick();
        waitFor(add::isFinishing);
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, 1, null);
    }

    /** A row the user taps: it has a size and shows its word. */
    private static View shows(Activity screen, int id, String word) throws InterruptedException {
        // Waits for layout, since height is 0 until then, and checks the word in the view's text
        // or any of its children; returns the view so callers can tap it.
        View v = screen.findViewById(id);
        waitFor(() -> v.getHeight() > 0);
        assertTrue("no size", v.getWidth() > 0 && v.getHeight() > 0);
        assertTrue(word + " not shown", words(v).contains(word));
        return v;
    }

    /** A view the user taps, once laid out (TradeScreens.tappable). */
    private static View tappable(Activity screen, int id) throws InterruptedException {
        // Waits for layout, then lets TradeScreens.tappable check the view before it is clicked.
        View v = screen.findViewById(id);
        waitFor(() -> v.getHeight() > 0);
        return TradeScreens.tappable(v);
    }

    /**
     * Collects the text of the view and of all its descendants depth first, so a label nested
     * inside a row layout is found.
     */
    private static String words(View v) {
        StringBuilder s = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(words(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** The member's row on the server, as the owner's member list returns it. */
    private JSONObject memberOf() throws Exception {
        // Asks the member list with state -1, then -2, and returns the first entry whose user id
        // is the applicant's; if neither list holds it, the test fails with "not a member".
        for (int state : new int[]{-1, -2}) {
            JSONArray all = new JSONObject(post("/group/members", HttpClientManager.newRequest().put("gid", gid).put("state", state)))
                    .getJSONArray("members");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getJSONObject("user").getString("userid").equals(member.getUserid())) return all.getJSONObject(i);
            }
        }
        throw new AssertionError("not a member");
    }

    /**
     * An 8x8 JPEG in the cache directory; its path is handed back as the picked picture for the
     * upload screens.
     */
    private String photo(String name) throws Exception {
        File photo = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo.getPath();
    }
}
