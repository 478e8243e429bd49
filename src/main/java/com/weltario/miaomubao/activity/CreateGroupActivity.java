/*
 * Lets the user create a group from a name and space-separated tags. The apply button checks that
 * both fields are non-empty, then createGroup sends the request to /group/create with
 * presenter.put. A reply with a positive id opens that group and closes this screen.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivity {
    private EditText nameEditText, tagEditText;

    /**
     * Tags are split on single spaces, so "a b" gives ["a", "b"] and "a  b" gives ["a", "", "b"].
     * The remaining arguments are passed as fixed values.
     */
    private void createGroup() {
        String url = ApiRequestParams.apiUrl("/group/create");
        HttpRequest.RequestParams p = ApiRequestParams.groupParams(nameEditText.getText().toString(),
                null, null, null, 1, 0, 0, tagEditText.getText().toString().split(" "));
        LogUtils.d("Http Request Result:   " + p);
        presenter.put(activity, url, p, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String data) {
                if (activity == null) return;
                JSONObject resultObj = JsonUtils.parse(data);
                if (resultObj == null) return;
                // A positive id in the reply is the only success check, and the same id is passed
                // to GroupActivity as GROUP_ID.
                if (JsonUtils.getInt(resultObj, "id").intValue() > 0) {
                    ToastUtils.show(activity, "创建小组成功");
                    // Result 5183 is set for the caller before this screen finishes.
                    setResult(5183);
                    Intent intent = new Intent(CreateGroupActivity.this, GroupActivity.class).putExtra(
                            "GROUP_ID", JsonUtils.getInt(resultObj, "id"));
                    startActivity(intent);
                    finish();
                } else {
                    ToastUtils.show(activity, "创建小组失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String data) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_apply:
            // A failed check returns before super.onClick, so the base handler runs only after a
            // request has been sent.
            if (TextUtils.isEmpty(nameEditText.getText())) {
                ToastUtils.show(activity, "小组名称不能为空！");
                return;
            } else if (TextUtils.isEmpty(tagEditText.getText())) {
                ToastUtils.show(activity, "小组标签不能为空！");
                return;
            } else {
                createGroup();
            }
            super.onClick(view);
            break;

        default:
            super.onClick(view);
            break;
        }
        
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_create_group;
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        findViewById(R.id.btn_apply).setOnClickListener(this);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("新建小组");
        nameEditText = (EditText) findViewById(R.id.et_group_name);
        tagEditText = (EditText) findViewById(R.id.et_group_tags);
    }
}
