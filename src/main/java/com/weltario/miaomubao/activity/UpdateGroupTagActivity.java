package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改群组标签
 */
public class UpdateGroupTagActivity extends BaseActivity implements TitleClickListener {

    /**
     * Set by the caller before this screen starts and cleared when it finishes, so a screen
     * recreated after rotation still has it; loadTags and submitTags read it, and submitTags
     * dereferences it without a null check.
     */
    public static Group editingGroup;

    private EditText tagEditText;
    private String groupTags;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_update_userinfo;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        DuTitleNormal.create(this, this)
                .applyDefaultBackground()
                .setTitleText("修改标签")
                .setRightestText("保存");
        tagEditText = (EditText) findViewById(R.id.et_update);
        tagEditText.setHint("修改标签，多个数值用空格隔开，最多3个");
        loadTags();
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
    }

    private void loadTags(){
        if (editingGroup != null && editingGroup.getTags() != null) {
            groupTags = editingGroup.getTags();
            try {
                tagEditText.setText("");
                // Tags are stored as a JSON array string such as ["a","b"]; a malformed value is
                // logged and leaves the field empty, and a group without tags is not read.
                JSONArray jsonArray = new JSONArray(groupTags);
                if (!JsonUtils.isEmpty(jsonArray)) {
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        // Tags are separated by single spaces, e.g. "a b", as the save splits them.
                        tagEditText.append((i > 0 ? " " : "") + jsonArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                LogUtils.error("Json Error: " + e.getMessage());
            }
        }
    }

    private void submitTags(final String finalTag) {
        //Progress
        ToastUtils.showLoading(activity, "修改中");
        //Request
        String url = ApiRequestParams.apiUrl("/group/update");
        HttpRequest.RequestParams params;
        // A limit of 3 caps the split at three parts; any further spaces stay inside the last
        // part. A leading space typed by the user yields an empty first tag.
        if (finalTag.contains(" ")) {
            params = ApiRequestParams.groupUpdateParams(editingGroup.getId(), editingGroup.getDesc(),
                    editingGroup.getAvatar(), editingGroup.getCover(),
                    finalTag.split(" ", 3));
        } else {
            params = ApiRequestParams.groupUpdateParams(editingGroup.getId(), editingGroup.getDesc(),
                    editingGroup.getAvatar(), editingGroup.getCover(), finalTag);
        }
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                ToastUtils.dismissLoading(activity);
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                // The callback may arrive after the screen is gone, so nothing is touched when
                // activity is null.
                if (activity == null) {
                    return;
                }
                ToastUtils.dismissLoading(activity);
                JSONObject jo = JsonUtils.parseObject(response);
                if (jo == null) {
                    return;
                }
                String message = JsonUtils.getString(jo, "message");
                // Only a response whose message is "OK" counts as success; anything else, or
                // unparseable JSON, keeps the screen open.
                if ("OK".equals(message)) {
                    ToastUtils.showToast(activity, "修改成功");
                    try {
                        // Unlimited split here, so the cached tags can differ from what was sent
                        // when the input had more than two spaces.
                        String[] tagSet = finalTag.split(" ");
                        JSONArray jsonArray = new JSONArray();
                        for (String t : tagSet) {
                            JsonUtils.appendToArray(jsonArray, t);
                        }
                        if (editingGroup != null) {
                            editingGroup.setTags(jsonArray.toString());
                        }
                    } catch (Exception e) {
                        LogUtils.error("String Error: " + e.getMessage());
                    }
                    finish();
                } else {
                    ToastUtils.showToast(activity, "修改失败");
                }
            }
        });
    }

    @Override
    public void onDuTitleClicked(View v) {
        // A true result means the input was rejected and the save is skipped.
        if (ToastUtils.isInputInvalid(activity, tagEditText, "标签", 2)) {
            return;
        }
        String finalTag = tagEditText.getText().toString();
        submitTags(finalTag);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so a later launch never edits a stale group.
        if (isFinishing()) editingGroup = null;
    }
}
