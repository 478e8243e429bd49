/*
 * Lets the user apply to join the group held in the static currentGroup, which must be set before
 * this screen starts. As the reason is typed, a counter shows how many of 30 characters remain. A
 * click sends the reason with the group id to the member-create endpoint. An "OK" reply writes
 * member state 0 and member type 1 to both the group and GroupActivity's static fields, then
 * closes the screen.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import org.json.JSONObject;

/**
 * 申请加入圈子
 */
public class GroupWantedActivity extends BaseActivity
        implements TextWatcher {

    /**
     * Shared static input, read for the title, the click check and the request. It is cleared in
     * onDestroy only when the activity is finishing, so an instance recreated without finishing
     * still sees it.
     */
    public static Group currentGroup;

    private EditText reasonInput;
    private TextView countText;

    @Override
    public void onClick(View view) {
        // With no group set, a click does nothing at all, not even a toast.
        if (currentGroup != null) {
            String reason = reasonInput.getText().toString();
            if (TextUtils.isEmpty(reason)) {
                ToastUtils.show(activity, "申请理由不能为空");
            } else {
                applyToGroup(reason);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Counts remaining characters from 30: typing 12 characters shows "18字". A null editable
        // counts as empty and shows "30字".
        int length = (editable == null) ? 0 : editable.length();
        String string = (30 - length) + "字";
        countText.setText(string);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_wanted;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) currentGroup = null;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        String titleString = "申请加入";
        // Without a group the title is just "申请加入".
        if (currentGroup != null)
            titleString += currentGroup.getName();
        DuTitleNormal.create(this, null).setTitleText(titleString);

        reasonInput = findViewById(R.id.et_content);
        countText = findViewById(R.id.tv_count);
    }

    @Override
    protected void initData() {
        // Needs reasonInput to have been found in initBasic first.
        reasonInput.addTextChangedListener(this);
    }

    @Override
    protected void initListener() {

    }

    private void applyToGroup(String reason) {
        String url = ApiRequestParams.apiUrl("/group/member/create");
        HttpRequest.RequestParams params = ApiRequestParams
                .reasonParams(currentGroup.getId(), reason);

        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // The reply is skipped if the activity is gone or the body doesn't parse as a JSON
                // object. Any message other than "OK" counts as a failed application.
                if (activity == null)
                    return;

                JSONObject jsonObject = JsonUtils.parseObject(content);
                if (jsonObject == null)
                    return;

                String message = JsonUtils.getString(jsonObject, "message");

                if ("OK".equals(message)) {
                    ToastUtils.show(activity, "申请成功");
                    // The chained assignment stores 0 and 1 in GroupActivity's static fields and
                    // the same values on currentGroup, so both copies stay in step.
                    currentGroup.setMember_state(GroupActivity.memberState = 0);
                    currentGroup.setMember_type(GroupActivity.memberType = 1);
                    finish();
                } else {
                    ToastUtils.show(activity, "申请失败");
                }
            }

            // Transport failures leave the screen as it is and show no message.
            @Override
            public void onFailure(int statusCode, String content) {

            }
        });
    }

}
