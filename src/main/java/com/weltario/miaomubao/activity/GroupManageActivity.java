/*
 * Shows and edits one group held in the static currentGroup field, which must be set before this
 * screen starts. refreshGroupInfo copies that object's fields into the rows, icons and counters.
 * onClick either passes the same object to a sub-screen through that screen's static field,
 * usually with the group id as an extra, and starts it for a result, or sends a PUT that flips the
 * privacy or join-verification flag. Every returning result runs refreshGroupInfo again, so edits
 * that sub-screens make to the shared Group show up here. The honor rows are gated first on the
 * upgrade state, then on how many honors exist.
 */
package com.weltario.miaomubao.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupManageActivity extends BaseActivity {
    /**
     * Shared by reference with the sub-screens, which may change it; onActivityResult re-reads it.
     * When null, refreshGroupInfo does nothing and the guarded rows open nothing, though requests,
     * forbidden, upgrade and add-manager still start their screen without a group.
     */
    public static Group currentGroup;
    private DuTitleNormal titleBar;
    private TextView tagsText, bulletinText, requestsText, addManagerText, forbiddenText,
            upgradeText, honorsText, setHonorText;
    private ImageView requireVerifyIcon, publicIcon;
    private View addManagerLayout;


    /**
     * Shown when cer_enterprise is not 1. Confirming hands the group to GroupUpgradeActivity
     * through its static field and starts it with plain startActivity, so returning from it does
     * not go through onActivityResult.
     */
    private void showUpgradeDialog() {
        new AlertDialog.Builder(this)
                .setMessage("升级为组织才可设置和授予荣誉")
                .setNegativeButton("取消", null)
                .setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        GroupUpgradeActivity.group = currentGroup;
                        Intent intent = new Intent(activity, GroupUpgradeActivity.class);
                        startActivity(intent);
                        d.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Shown when the group is upgraded but has zero honors. Confirming opens GroupHonorActivity
     * with only the group id, also without asking for a result.
     */
    private void showHonorDialog() {
        new AlertDialog.Builder(this)
                .setMessage("设置完荣誉才能进行授权")
                .setNegativeButton("取消", null)
                .setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        if (currentGroup != null) {
                            Intent intent = new Intent(activity, GroupHonorActivity.class);
                            intent.putExtra("INTENT_GROUP_ID", currentGroup.getId());
                            startActivity(intent);
                        }
                        d.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * operation 1 toggles privacy and any other value toggles join verification, so one flag
     * changes per call. The value to send comes from the state at call time. The local Group and
     * icon change only after the server answers OK, so a failed request leaves both as they were.
     */
    private void updateGroupSetting(int operation) {
        final boolean privacyChange = (operation == 1);
        // Any privacy value other than 1 is treated as 0, so 1 - privacy is always 0 or 1; e.g.
        // privacy 1 sends 0.
        final int privacy = ((currentGroup.getPrivacy() == 1) ? 1 : 0); //1是私有，0是公共
        // Only join 2 counts as on. The request sends 0 when it is 2 and sends 2 for any other
        // value; e.g. join 0 sends 2.
        final boolean join = (currentGroup.getJoin() == 2);

        String url;
        HttpRequest.RequestParams params;
        if (privacyChange) {
            url = ApiRequestParams.apiUrl("/group/privacy/update");
            params = ApiRequestParams.gidPrivacyParams(currentGroup.getId(),
                    1 - privacy);
        } else {
            url = ApiRequestParams.apiUrl("/group/join/update");
            //join为2时，是需要验证
            params = ApiRequestParams.gidJoinParams(currentGroup.getId(),
                    join ? 0 : 2);
        }

        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String message) {
                ToastUtils.show(activity, "修改失败");
            }

            @Override
            public void onSuccess(int code, String body) {
                JSONObject rTree = JsonUtils.parseObject(body);
                // Success means the body's message field equals OK. Any other message, or a body
                // without one, shows the failure toast even though the callback reported success.
                String status = JsonUtils.getString(rTree, "message");
                if ("OK".equals(status)) {
                    if (privacyChange) {
                        // Branches on the captured value, so the stored state is the opposite of
                        // the old one; e.g. privacy 1 sent 0, so 0 is stored and the pressed icon
                        // shown.
                        if (privacy != 0) {
                            currentGroup.setPrivacy(0);
                            publicIcon.setImageResource(R.drawable.icon_segment_pressed);
                        } else {
                            currentGroup.setPrivacy(1);
                            publicIcon.setImageResource(R.drawable.icon_segment_normal);
                        }
                    } else {
                        // Mirrors the request: join was not 2, so 2 was sent, stored and shown
                        // pressed; otherwise 0 is stored and the normal icon shown.
                        if (!join) {
                            currentGroup.setJoin(2);
                            requireVerifyIcon.setImageResource(R.drawable.icon_segment_pressed);
                        } else {
                            currentGroup.setJoin(0);
                            requireVerifyIcon.setImageResource(R.drawable.icon_segment_normal);
                        }
                    }
                    ToastUtils.show(activity, "修改成功");
                } else {
                    ToastUtils.show(activity, "修改失败");
                }
            }
        });
    }

    private void refreshGroupInfo() {
        if (currentGroup != null) {
            // Only member_type 55 shows the upgrade row, the add-manager divider and the
            // add-manager row; any other value hides all three.
            if (currentGroup.getMember_type() == 55) {
                findViewById(R.id.ll_group_update).setVisibility(View.VISIBLE);
                findViewById(R.id.v_add_manager).setVisibility(View.VISIBLE);
                addManagerLayout.setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ll_group_update).setVisibility(View.GONE);
                findViewById(R.id.v_add_manager).setVisibility(View.GONE);
                addManagerLayout.setVisibility(View.GONE);
            }
            titleBar.setTitleText(currentGroup.getName());

            // A pressed icon means the setting is on: join 2 for verification and privacy 0 for
            // public. These match the values updateGroupSetting stores.
            if (currentGroup.getJoin() == 2) {
                requireVerifyIcon.setImageResource(R.drawable.icon_segment_pressed);
            } else {
                requireVerifyIcon.setImageResource(R.drawable.icon_segment_normal);
            }

            if (currentGroup.getPrivacy() == 0) {
                publicIcon.setImageResource(R.drawable.icon_segment_pressed);
            } else {
                publicIcon.setImageResource(R.drawable.icon_segment_normal);
            }

            // Cleared first because the loop appends. Tags are a JSON array string, so ["a","b"]
            // shows as "a b " with a trailing space. A string that fails to parse is caught and
            // leaves the text blank.
            tagsText.setText("");
            try {
                JSONArray array = new JSONArray(currentGroup.getTags());
                if (!JsonUtils.isEmpty(array)) {
                    for (int i = 0; i < array.length(); i++) {
                        tagsText.append(array.getString(i) + " ");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (TextUtils.isEmpty(currentGroup.getDesc())) {
                bulletinText.setText("未填写");
            } else {
                bulletinText.setText(currentGroup.getDesc());
            }

            // Counters are shown as raw numbers, including 0.
            requestsText.setText("" + currentGroup.getCount_applicant());  //申请人
            addManagerText.setText("" + currentGroup.getCount_administrator());
            forbiddenText.setText("" + currentGroup.getCount_ban());  //禁言个数

            // Labels are set here only for cer_enterprise 0, 2 and 3; for any other value the
            // view's text is not changed by this method.
            if (currentGroup.getCer_enterprise() == 0) {
                upgradeText.setText("未升级");
            } else if (currentGroup.getCer_enterprise() == 2) {
                upgradeText.setText("升级失败");
            } else if (currentGroup.getCer_enterprise() == 3) {
                upgradeText.setText("审核中");
            }

            // Zero shows a not-set label instead of the count. The awarded-honor counter below
            // follows the same rule.
            if (currentGroup.getCount_emblem() == 0) {
                honorsText.setText("未设置");
            } else {
                honorsText.setText("" + currentGroup.getCount_emblem());
            }

            if (currentGroup.getCount_award_emblem() == 0) {
                setHonorText.setText("未授予");
            } else {
                setHonorText.setText("" + currentGroup.getCount_award_emblem());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes whatever the request or result code is, so returning from any screen started
        // with startActivityForResult redraws the rows from the shared Group.
        super.onActivityResult(requestCode, resultCode, data);
        refreshGroupInfo();
    }

    @Override
    public void onClick(View view) {
        // intent stays null for rows that only show a dialog or send a request, and for guarded
        // rows when currentGroup is null. Only a non-null intent is launched.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.ll_tags:  //更新标签
                if (currentGroup != null) {
                    UpdateGroupTagActivity.editingGroup = currentGroup;
                    intent = new Intent(activity, UpdateGroupTagActivity.class);
                }
                break;
            case R.id.ll_bulletin:  //群组公告
                if (currentGroup != null) {
                    GroupUpdateBulletinActivity.group = currentGroup;
                    intent = new Intent(activity, GroupUpdateBulletinActivity.class);
                }
                break;
            case R.id.ll_requests:  //申请列表
                intent = new Intent(activity, GroupRequestListActivity.class);
                if (currentGroup != null) {
                    GroupRequestListActivity.group = currentGroup;
                    intent.putExtra("INTENT_GROUP_ID", currentGroup.getId());
                }
                break;
            case R.id.ll_forbidden:  //禁言
                intent = new Intent(activity, GroupForbiddenActivity.class);
                if (currentGroup != null) {
                    GroupForbiddenActivity.group = currentGroup;
                    intent.putExtra("INTENT_GROUP_ID", currentGroup.getId());
                }
                break;
            case R.id.ll_remove:  //拉黑名单
                //使用GroupBlacklistActivity.currentGroup需要把currentGroup设置
                GroupBlacklistActivity.currentGroup = currentGroup;
                if (currentGroup != null) {
                    intent = new Intent(activity, GroupBlacklistActivity.class);
                    intent.putExtra("INTENT_GROUP_ID", currentGroup.getId());
                }
                break;
            case R.id.ll_upgrade:  //升级 （跳到升级页面）
                GroupUpgradeActivity.group = currentGroup;
                intent = new Intent(activity, GroupUpgradeActivity.class);
                break;
            case R.id.ll_honors:  //荣誉（跳到荣誉页面）
                // Opening honors needs cer_enterprise 1; otherwise the upgrade dialog is shown
                // instead of navigating.
                if (currentGroup != null) {
                    if (currentGroup.getCer_enterprise() == 1) {
                        intent = new Intent(activity, GroupHonorActivity.class);
                        intent.putExtra("INTENT_GROUP_ID", currentGroup.getId());
                    } else {
                        showUpgradeDialog();
                    }
                }
                break;
            case R.id.ll_set_honor:  //授予荣誉
                if (currentGroup != null) {
                    // Awarding needs cer_enterprise 1 and at least one honor. Zero honors shows
                    // the honor dialog, a non-upgraded group shows the upgrade dialog, and
                    // otherwise GroupMemberManageActivity opens with INTENT_OPERA_INT 2.
                    if (currentGroup.getCer_enterprise() == 1) {
                        if (currentGroup.getCount_emblem() == 0) {
                            showHonorDialog();
                        } else {
                            GroupMemberManageActivity.currentGroup = currentGroup;
                            intent = new Intent(activity, GroupMemberManageActivity.class);
                            intent.putExtra("INTENT_GROUP_ID", currentGroup.getId());
                            intent.putExtra("INTENT_OPERA_INT", 2);
                        }
                    } else {
                        showUpgradeDialog();
                    }
                }
                break;
            case R.id.ll_add_manager:  //添加管理员
                intent = new Intent(activity, GroupAddManagerActivity.class);
                if (currentGroup != null) {
                    GroupAddManagerActivity.currentGroup = currentGroup;
                    intent.putExtra("INTENT_GROUP_ID", currentGroup.getId());
                }
                break;
            // These two rows send a request in place instead of opening a screen: argument 1
            // selects privacy and 0 selects join verification.
            case R.id.ll_public:  //设置公共
                updateGroupSetting(1);
                break;
            case R.id.ll_require_verify:  //需要验证信息
                updateGroupSetting(0);
                break;
        }
        if (intent != null) {
            // Every screen uses request code 2; onActivityResult does not check it.
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the static reference once this screen finishes, so the group is not held past it.
        // A new launch needs the field set again; a screen recreated after rotation keeps it.
        if (isFinishing()) currentGroup = null;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        titleBar = DuTitleNormal.create(this, null)
                .applyDefaultBackground();
        tagsText = findViewById(R.id.tv_tags);
        bulletinText = findViewById(R.id.tv_bulletin);
        requestsText = findViewById(R.id.tv_requests);
        addManagerText = findViewById(R.id.tv_add_manager);
        forbiddenText = findViewById(R.id.tv_forbidden);
        upgradeText = findViewById(R.id.tv_upgrade);
        honorsText = findViewById(R.id.tv_honors);
        setHonorText = findViewById(R.id.tv_set_honor);
        requireVerifyIcon = findViewById(R.id.iv_require_verify);
        publicIcon = findViewById(R.id.iv_public);
        addManagerLayout = findViewById(R.id.ll_add_manager);
    }

    @Override
    protected void initListener() {
        // Fills the rows from currentGroup for the first time.
        refreshGroupInfo();
    }

    @Override
    protected void initData() {
        // Registers this activity as click handler for each row. addManagerLayout is the
        // ll_add_manager view bound in initBasic.
        findViewById(R.id.ll_tags).setOnClickListener(this);
        findViewById(R.id.ll_bulletin).setOnClickListener(this);
        findViewById(R.id.ll_requests).setOnClickListener(this);
        findViewById(R.id.ll_forbidden).setOnClickListener(this);
        findViewById(R.id.ll_remove).setOnClickListener(this);
        findViewById(R.id.ll_upgrade).setOnClickListener(this);
        findViewById(R.id.ll_honors).setOnClickListener(this);
        findViewById(R.id.ll_set_honor).setOnClickListener(this);
        findViewById(R.id.ll_require_verify).setOnClickListener(this);
        findViewById(R.id.ll_public).setOnClickListener(this);
        addManagerLayout.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_manage;
    }
}
