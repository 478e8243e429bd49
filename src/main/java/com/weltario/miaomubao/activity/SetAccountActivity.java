/*
 * Lets the user set their account name once: the save button checks the text locally, asks for
 * confirmation, and only then sends it to the server. A reply whose message is "OK" closes the
 * screen with result code 112, any other reply shows a failure toast, and a failed request shows
 * nothing.
 */
package com.weltario.miaomubao.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class SetAccountActivity extends BaseActivity {

    private EditText etId;

    /**
     * Runs on confirmation; it reads the field again at that moment and sends it with a PUT to the
     * account update endpoint.
     */
    private DialogInterface.OnClickListener saveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            presenter.put(activity, ApiRequestParams.apiUrl("/user/account/update"), ApiRequestParams.accountParam(etId.getText().toString()), new EmptyCallback() {
                @Override
                public void onFailure(int statusCode, String error_msg) {

                }

                @Override
                public void onSuccess(int statusCode, String content) {
                    JSONObject obj = JsonUtils.parseObject(content);
                    String message = JsonUtils.getString(obj, "message");
                    if ("OK".equals(message)) {
                        ToastUtils.showToast(activity, "更新成功！");
                        setResult(112);
                        finish();
                    } else {
                        ToastUtils.showToast(activity, "更新失败！");
                    }
                }
            });
        }
    };

    @Override
    protected void onSettingClick(View view) {
        // The checks run in order and stop at the first failure: not empty, 6 to 20 characters,
        // first character a letter a–z in either case, then only letters, digits and underscores.
        // For example, "a_1234" passes, "1abcde" fails the letter check and "ab-cdef" fails the
        // pattern.
        if (view.getId() == R.id.tv_setting1) {
            String newId = etId.getText().toString();
            if (TextUtils.isEmpty(newId)) {
                ToastUtils.showToast(activity, "苗客号不能为空");
                return;
            }
            if (newId.length() < 6 || newId.length() > 20) {
                ToastUtils.showToast(activity, "苗客号长度必须为6-20位");
                return;
            }
            boolean pass = 'a' <= newId.toLowerCase().charAt(0) && 'z' >= newId.toLowerCase().charAt(0);
            if (!pass) {
                ToastUtils.showToast(activity, "苗客号必须以字母开头");
                return;
            }
            pass = ACCOUNT_PATTERN.matcher(newId).matches();
            if (!pass) {
                ToastUtils.showToast(activity, "苗客号只能包含字母、数字、下划线");
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("提示");
            builder.setMessage(String.format("苗客号只能设置一次，确定要将%s设置为苗客号吗?", newId));
            builder.setPositiveButton("确定", saveClickListener);
            builder.setNegativeButton("取消", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Anchored to the whole string; length and the first letter are checked separately.
     */
    private static final Pattern ACCOUNT_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("编辑苗客号");
        setSetting1("保存", 0);
        etId = (EditText) findViewById(R.id.et_account);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_account;
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {

    }
}
