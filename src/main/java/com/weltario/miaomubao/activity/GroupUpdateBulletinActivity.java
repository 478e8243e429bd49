/*
 * Lets the user edit the description ("bulletin") of the group held in the static group field, and
 * publishes it to /group/update. The text box is pre-filled from the group, and a watcher shows
 * how many of 200 characters are left. A title-bar click publishes the current text. On an OK
 * reply, the new text is written into the shared group object and the screen closes, so the screen
 * that opened it sees the change.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.text.Editable;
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
import com.weltario.miaomubao.utils.title.TitleClickListener;

import org.json.JSONObject;

public class GroupUpdateBulletinActivity extends BaseActivity implements TitleClickListener, TextWatcher {
    private DuTitleNormal titleBar;
    private EditText contentEdit;
    private TextView countText;
    /**
     * Shared with the screen that opens this one and cleared in onDestroy once the screen
     * finishes.
     */
    public static Group group;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_update_bulletin;
    }

    @Override
    public void onDuTitleClicked(View view) {
        // Title-bar clicks routed here publish the text exactly as typed, including empty text.
        String updateText = contentEdit.getText().toString();
        updateBulletin(updateText);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int length = 0;
        if (null != s) {
            length = s.length();
        }
        // The count is 200 minus the current length; for example, 35 characters shows "165字".
        countText.setText(200 - length + "字");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) group = null;
    }

    @Override
    protected void initBasic(Bundle bundle) {
        titleBar = DuTitleNormal.create(this, this).applyDefaultBackground();
        titleBar.setTitleText("编辑公告");
        titleBar.setRightestText("发布");
        contentEdit = (EditText) findViewById(R.id.et_content);
        countText = (TextView) findViewById(R.id.tv_count);
    }

    @Override
    protected void initListener() {
        if (null != group) {
            // Pre-fills the box with the group's current description.
            contentEdit.setText(group.getDesc());
        }
    }

    @Override
    protected void initData() {
        contentEdit.addTextChangedListener(this);
    }
    
    private void updateBulletin(final String desc) {
        if (null == group) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/group/update");
        // Avatar, cover and tags are resent unchanged so that only the description changes.
        HttpRequest.RequestParams params = ApiRequestParams.groupUpdateParams(group.getId(), 
                desc, group.getAvatar(), group.getCover(), group.getTags());
        presenter.post(activity, url, params, new EmptyCallback() {
            
            @Override
            public void onSuccess(int statusCode, String message) {
                if (null == activity) {
                    return;
                }
                // The progress indicator is dismissed in both the success and failure callbacks.
                ToastUtils.dismissProgress(activity);
                final JSONObject jsonObject = JsonUtils.parseObject(message);
                if (null == jsonObject) {
                    return;
                }
                final String string = JsonUtils.getString(jsonObject, "message");
                if ("OK".equals(string)) {
                    ToastUtils.show(activity, "修改成功");
                    // group can already be null here if the screen finished and onDestroy cleared
                    // it before the response arrived.
                    if (null != group) {
                        group.setDesc(desc);
                    }
                    finish();
                } else {
                    ToastUtils.show(activity, "修改失败");
                }
            }
            
            @Override
            public void onFailure(int statusCode, String message) {
                ToastUtils.dismissProgress(activity);
            }
        });
    }
}
