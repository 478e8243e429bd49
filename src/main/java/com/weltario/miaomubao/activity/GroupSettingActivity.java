/*
 * Shows the settings screen for the group held in the static group field and acts on taps for its
 * avatar, QR code, members, creator, invite, management and quit/delete. The user's role and state
 * are read from GroupActivity.memberType and memberState, which decide which rows and buttons
 * refreshView shows and whether the bottom button deletes or leaves the group. initBasic binds the
 * views and creates the image picker that refreshView and the click handlers rely on. refreshView
 * also runs on every onResume, so edits other screens make to the same shared group object appear
 * on return. A picked image comes back through onActivityResult, reaches onPickerCallback, and
 * updateAvatar sends it to /group/update.
 */
package com.weltario.miaomubao.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.DialogUtils;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.PopupPicker;
import com.weltario.miaomubao.widget.pub.ShareTools;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSettingActivity extends BaseActivity implements PopupPicker.PickerCallback {
    private Intent intent;
    /**
     * Handed in by the caller rather than through the intent, and cleared when the screen
     * finishes, so a screen recreated after rotation keeps it.
     */
    public static Group group;
    
    private RoundedImageView groupHead;
    private ImageView avatarArrow;
    private TextView groupName, tagText, membersText, masterText;
    private LinearLayout wholeLayout, masterLayout, managerGroupLayout;
    private View managerGroupView;
    private Button quitButton;
    
    /**
     * Set by refreshView to the delete or quit label whenever it makes the quit button visible;
     * the confirm dialog uses it for its title and question.
     */
    private String actionText;
    
    /**
     * Built on the first invite tap and reused after that, so the share text and icon reflect the
     * group as it was at that first tap.
     */
    private ShareTools shareTools = null;
    private PopupPicker popupPicker;
    /**
     * Created once on the first tap, so its text holds whatever actionText was at that moment.
     */
    private Dialog confirmDialog = null;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker was given this activity as its callback in initData, so a chosen image ends
        // up in onPickerCallback.
        if (null != popupPicker) {
            popupPicker.dealWithResult(requestCode, resultCode, data, true, true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_setting;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity; the rows looked up with findViewById get their listeners
        // in initData and refreshView.
        if (v == quitButton) {
            if (null != group) {
                if (null == confirmDialog) {
                    confirmDialog = DialogUtils.createConfirmDialog(activity, actionText, 
                        "确定" + actionText + "吗？", new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request runs asynchronously, so the dialog is dismissed before
                            // the server replies.
                            quitOrDeleteGroup();
                            confirmDialog.dismiss();
                        }
                    });
                }
                confirmDialog.show();
            }
        } else if (v == findViewById(R.id.ll_group_qrcode)) {
            if (null != group) {
                // The QR screen receives the group through its own static field, not through the
                // intent.
                GroupQRCodeActivity.group = group;
                startActivity(new Intent(activity, GroupQRCodeActivity.class));
            }
        } else if (v == findViewById(R.id.ll_group_head)) {
            if (null != group) {
                // Only creators reach this branch, because refreshView registers the head row's
                // listener only when the stored user id matches the creator's id.
                if (null != popupPicker) {
                    popupPicker.showDefault(wholeLayout);
                }
            } 
        } else if (v == findViewById(R.id.ll_group_name)) {
            if (null != group) {
                ToastUtils.show(activity, "修改小组");
            }
        } else if (v == findViewById(R.id.ll_members)) {
            if (null != group) {
                startActivity(new Intent(activity, GroupMembersActivity.class)
                        .putExtra("MEMBER_COUNT", group.getCount_member())
                        .putExtra("GROUP_ID", group.getId()));
            }
        } else if (v == masterLayout) {
            if (null != group) {
                Intent intent = new Intent(activity, OtherUserHomeActivity.class);
                intent.putExtra("USER_INFO", group.getCreate_user());
                startActivity(intent);
            }
        } else if (v == findViewById(R.id.ll_invite)) {
            if (null != group && null == shareTools) {
                shareTools = new ShareTools(this);
                XUser user = new XUser();
                // Fills the user object from shared preferences; its user id is embedded in the
                // share URL.
                SharedPrefsUtil.loadObject(this, user);
                String iconURL = ToastUtils.getImageUrl(group.getAvatar());
                // Uses the cached bitmap for the group's avatar URL as the share icon, and falls
                // back to the launcher icon when nothing is cached for that URL.
                Bitmap iconBitmap = BitmapCache.getBitmap(iconURL);
                if (null == iconBitmap) {
                    iconBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                }
                shareTools.initShareContent(ApiRequestParams.bbsShareUrl(group.getId(), user.getUserid()), 
                        group.getName(), "苗木宝-打造永不落幕的苗交会", iconBitmap);
            }
            if (null != shareTools) {
                shareTools.show(wholeLayout);
            }
        } else if (v == managerGroupLayout) {
            if (null != group) {
                // Hands over the same group object, so changes made on the manage screen show here
                // when onResume refreshes.
                GroupManageActivity.currentGroup = group;
                startActivity(new Intent(activity, GroupManageActivity.class));
            }
        } else if (v == groupHead) {
            if (null != group) {
                startActivity(new Intent(activity, ShowImageActivity.class)
                        .putExtra(ShowImageActivity.EXTRA_URL, group.getAvatar()));
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) group = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, so changes made by screens opened from here are
        // shown.
        refreshView();
    }
    
    private void quitOrDeleteGroup() {
        String url;
        HttpRequest.RequestParams params;
        int result;
        String message;
        
        // member type 55 may delete the whole group, everyone else only quits it
        if (GroupActivity.memberType == 55) {
            url = ApiRequestParams.apiUrl("/group/delete");
            params = ApiRequestParams.gidOnlyParams(group.getId());
            // result code telling the caller that the group is gone
            result = 5154;
            message = "删除小组";
        } else {
            url = ApiRequestParams.apiUrl("/group/member/quit");
            params = ApiRequestParams.gidOnlyParams(group.getId());
            result = 0;
            message = "退出小组";
        }
        
        // Both branches send only the group id; only the URL, result code and toast prefix differ.
        presenter.post(activity, url, params, new EmptyCallback() {
            
            @Override
            public void onSuccess(int statusCode, String response) {
                // The screen may already be gone by the time the response arrives.
                if (null == activity) {
                    return;
                }
                final JSONObject jsonObject = JsonUtils.parseObject(response);
                // An unparseable response ends here without any toast.
                if (null == jsonObject) {
                    return;
                }
                final String string = JsonUtils.getString(jsonObject, "message");
                if ("OK".equals(string)) {
                    ToastUtils.show(activity, message + "成功!");
                    
                    // After a successful quit, role and state become -1 both in GroupActivity and
                    // on the group, so screens that read them treat the user as a non-member;
                    // refreshView hides the quit button for type -1. Nothing is reset after a
                    // delete.
                    if (GroupActivity.memberType != 55) {
                        GroupActivity.memberState = -1;
                        group.setMember_state(-1);
                        GroupActivity.memberType = -1;
                        group.setMember_type(-1);
                    }
                    // The quit branch passes 0, the same value as Activity.RESULT_CANCELED.
                    setResult(result);
                    finish();
                } else {
                    ToastUtils.show(activity, message + "失败!");
                }
            }
            
            @Override
            public void onFailure(int statusCode, String response) {
            }
        });
    }
    
    private void refreshView() {
        if (null == group) {
            return;
        }
        // The current user is loaded from shared preferences and compared by user id with the
        // group's creator; a creator without an id counts as someone else.
        XUser user = new XUser();
        SharedPrefsUtil.loadObject(activity, user);
        XUser creator = group.getCreate_user();
        if (null != creator) {
            if (null != creator.getUserid() &&
                    creator.getUserid().equals(user.getUserid())) {
                avatarArrow.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_group_head).setOnClickListener(this);
            } else {
                avatarArrow.setVisibility(View.INVISIBLE);
            }
            masterText.setText(creator.displayNickName());
        }
        imageLoader.displayImage(group.getAvatar(), groupHead, AppConstants.groupHeadOptions);
        groupName.setText("" + group.getName());
        membersText.setText(group.getCount_member() + "人");
        // Cleared first because this runs on every resume and the tags are appended below.
        tagText.setText("");
        try {
            // Tags are stored as JSON array text; for example ["a","b"] becomes "a b ". Text that
            // is not an array is logged, and the tag line stays empty.
            JSONArray tagArray = new JSONArray(group.getTags());
            if (!JsonUtils.isEmpty(tagArray)) {
                int tagIndex = 0;
                while (tagIndex < tagArray.length()) {
                    tagText.append(tagArray.getString(tagIndex) + " ");
                    tagIndex++;
                }
            }
        } catch (JSONException e) {
            LogUtils.error("JSON Error: " + e.getMessage());
        } catch (NullPointerException e) {
            LogUtils.error("NullPointer Error: " + e.getMessage());
        }
        
        int memberState = GroupActivity.memberState;
        int memberType = GroupActivity.memberType;
        // member types 52 and 55 may manage the group
        if (memberType == 52) {
            this.managerGroupView.setVisibility(View.VISIBLE);
            managerGroupLayout.setVisibility(View.VISIBLE);
        }
        if (memberType == 55) {
            this.managerGroupView.setVisibility(View.VISIBLE);
            managerGroupLayout.setVisibility(View.VISIBLE);
            quitButton.setVisibility(View.VISIBLE);
            actionText = "删除小组";
            quitButton.setText("删除小组");
        } else if (memberType == -1) {
            quitButton.setVisibility(View.INVISIBLE);
        } else if (memberState == 1 || memberState == 2) {
            quitButton.setVisibility(View.VISIBLE);
            actionText = "退出小组";
            quitButton.setText("退出小组");
        } else {
            quitButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initBasic(Bundle bundle) {
        intent = getIntent();
        
        setTitle("小组设置");
        groupHead = (RoundedImageView) findViewById(R.id.siv_group_head);
        avatarArrow = (ImageView) findViewById(R.id.iv_avatar_arrow);
        groupName = (TextView) findViewById(R.id.tv_group_name);
        tagText = (TextView) findViewById(R.id.tv_tag);
        membersText = (TextView) findViewById(R.id.tv_members);
        wholeLayout = (LinearLayout) findViewById(R.id.ll_whole_lay);
        quitButton = (Button) findViewById(R.id.btn_quit);
        managerGroupView = findViewById(R.id.v_manager_group);
        masterLayout = (LinearLayout) findViewById(R.id.ll_master);
        managerGroupLayout = (LinearLayout) findViewById(R.id.ll_manager_group);
        masterText = (TextView) findViewById(R.id.tv_master);
        // Created here so that onActivityResult, the click handlers and initData all use the same
        // picker.
        popupPicker = new PopupPicker(this);
    }

    @Override
    protected void initListener() {
        refreshView();
    }

    @Override
    protected void initData() {
        // The head row is not registered here; refreshView registers it for the creator only.
        groupHead.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        findViewById(R.id.ll_group_qrcode).setOnClickListener(this);
        findViewById(R.id.ll_members).setOnClickListener(this);
        findViewById(R.id.ll_invite).setOnClickListener(this);
        managerGroupLayout.setOnClickListener(this);
        masterLayout.setOnClickListener(this);
        
        popupPicker.setOnPickerCallback(this);
    }

    @Override
    public void onPickerCallback(String imagePath, Bitmap imageBitmap, String imageURL) {
        // The new image is shown at once, and the local group takes the new URL before the server
        // has answered.
        groupHead.setImageBitmap(imageBitmap);
        if (null != group) {
            group.setAvatar(imageURL);
            updateAvatar(imageURL);
        }
    }
    
    private void updateAvatar(final String imageURL) {
        // /group/update takes the full set of fields, so the description, cover and tags are
        // resent from the group and only the avatar changes.
        HttpRequest.RequestParams params = ApiRequestParams.groupUpdateParams(group.getId(), 
                group.getDesc(), imageURL, group.getCover(), group.getTags());
        String url = ApiRequestParams.apiUrl("/group/update");
        presenter.post(activity, url, params, new EmptyCallback() {
            
            @Override
            public void onSuccess(int statusCode, String message) {
                if (null == activity) {
                    return;
                }
                final JSONObject jsonObject = JsonUtils.parseObject(message);
                if (null == jsonObject) {
                    return;
                }
                final String string = JsonUtils.getString(jsonObject, "message");
                if ("OK".equals(string)) {
                    ToastUtils.show(activity, "修改头像成功！");
                    group.setAvatar(imageURL);
                    // refreshView reloads the head through imageLoader from the new URL.
                    refreshView();
                } else {
                    ToastUtils.show(activity, "修改头像失败！");
                }
            }
            
            @Override
            public void onFailure(int statusCode, String message) {
                ToastUtils.show(activity, "修改头像失败！");
            }
        });
    }
}
