package com.weltario.miaomubao.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.beans.XUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Group settings, administration and member management through the app's own screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest extends LoggedInScreens {

    private static final String OWNER = "13800000002";

    private int gid;
    private XUser member;

    /** The owner's group, with the logged-in user (nickname 苗友小李) as a member; the owner is logged in afterwards. */
    private void groupWithAMember(int join) throws Exception {
        logIn(OWNER);
        gid = new JSONObject(post("/group/create", ApiRequestParams.groupParams("红叶石楠小组", null, null, null, 1, 0, join, "红叶"))).getInt("id");
        member = logIn(PHONE);
        post("/user/update", HttpClientManager.newRequestWithParam("nickname", "苗友小李"));
        post("/group/member/create", ApiRequestParams.reasonParams(gid, "种植红叶石楠十年"));
        logIn(OWNER);
    }

    /** The group home as the owner reaches it, its data loaded. */
    private GroupActivity home() throws InterruptedException {
        GroupActivity home = Robolectric.buildActivity(GroupActivity.class, new Intent(app, GroupActivity.class).putExtra("GROUP_ID", gid)).setup().get();
        waitFor(() -> GroupActivity.currentGroup != null && GroupActivity.currentGroup.getMember_type() != 0);
        return home;
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void toast(String text) throws InterruptedException {
        waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private JSONObject group() throws Exception {
        return new JSONObject(get("/group", "gid", String.valueOf(gid))).getJSONObject("group");
    }

    // H4
    @Test
    public void settings_theOwnerEditsBulletinTagsAndUpgradeAndSeesMembersAndTheQrCode() throws Exception {
        groupWithAMember(0);
        GroupActivity home = home();
        home.findViewById(R.id.actionbar_fl_rightest).performClick();
        GroupSettingActivity settings = next(home, GroupSettingActivity.class);
        assertEquals("2人", ((TextView) settings.findViewById(R.id.tv_members)).getText().toString());

        settings.findViewById(R.id.ll_members).performClick();
        GroupMembersActivity members = next(settings, GroupMembersActivity.class);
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
        assertTrue(((ImageView) qr.findViewById(R.id.iv_qrcode)).getDrawable() instanceof BitmapDrawable);

        settings.findViewById(R.id.ll_manager_group).performClick();
        GroupManageActivity manage = next(settings, GroupManageActivity.class);
        manage.findViewById(R.id.ll_bulletin).performClick();
        GroupUpdateBulletinActivity bulletin = next(manage, GroupUpdateBulletinActivity.class);
        ((EditText) bulletin.findViewById(R.id.et_content)).setText("每周六交流红叶石楠养护");
        bulletin.findViewById(R.id.actionbar_fl_rightest).performClick();
        waitFor(bulletin::isFinishing);
        assertEquals("每周六交流红叶石楠养护", group().getString("desc"));
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, 0, null);
        assertEquals("每周六交流红叶石楠养护", ((TextView) manage.findViewById(R.id.tv_bulletin)).getText().toString());

        manage.findViewById(R.id.ll_tags).performClick();
        UpdateGroupTagActivity tags = next(manage, UpdateGroupTagActivity.class);
        ((EditText) tags.findViewById(R.id.et_update)).setText("红叶 乔木");
        tags.findViewById(R.id.actionbar_fl_rightest).performClick();
        waitFor(tags::isFinishing);
        assertEquals("[\"红叶\",\"乔木\"]", group().getString("tags"));
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, 0, null);
        assertEquals("红叶 乔木", ((TextView) manage.findViewById(R.id.tv_tags)).getText().toString().trim());

        manage.findViewById(R.id.ll_upgrade).performClick();
        GroupUpgradeActivity upgrade = next(manage, GroupUpgradeActivity.class);
        waitFor(() -> ((TextView) upgrade.findViewById(R.id.tv_organize_type)).getText().length() > 0);
        ((EditText) upgrade.findViewById(R.id.et_name)).setText("红叶石楠合作社");
        ((EditText) upgrade.findViewById(R.id.et_license_no)).setText("91330100MA27XK3");
        ((EditText) upgrade.findViewById(R.id.et_contact)).setText("王经理");
        ((EditText) upgrade.findViewById(R.id.et_contact_number)).setText("13800000002");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000); // a card with free space
        upgrade.findViewById(R.id.iv_image).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_pickImage).performClick();
        shadowOf(upgrade).receiveResult(shadowOf(upgrade).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_SINGLE_PICTURE", photo("licence.jpg")));
        toast("图片上传成功！");
        upgrade.findViewById(R.id.btn_submit).performClick();
        waitFor(upgrade::isFinishing);
        assertEquals("提交认证信息成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(3, group().getInt("cer_enterprise"));
        JSONObject cer = new JSONObject(get("/group/cer/enterprise", "gid", String.valueOf(gid))).getJSONObject("cer_enterprise");
        assertEquals("红叶石楠合作社", cer.getString("enterprise"));
        assertTrue(cer.getString("licence_pic").length() > 0);
    }

    private String photo(String name) throws Exception {
        File photo = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo.getPath();
    }
}
