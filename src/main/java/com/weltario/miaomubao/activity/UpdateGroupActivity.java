/*
 * Edits one field of a group, its notice text (mode 0) or its tags (mode 1), and posts the change.
 * onCreate reads the mode and the Group from the intent, sets title and hint from tabTitles, and
 * loadFields puts the current value in the editor. The save button runs onSettingClick, which
 * checks the input and calls saveGroup; saveGroup sends every group field to "/group/update",
 * replacing only the edited one.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.Group;

import org.json.JSONArray;
import org.json.JSONException;

import api.RequestBuilder;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import http.HttpParams;

public class UpdateGroupActivity extends BaseActivity {
    private EditText contentEdit;
    /**
     * modifyWhat indexes this array, so it must be 0 or 1; mode 1 gives the title "修改标签".
     */
    private final String[] tabTitles = {"公告", "标签"};
    Intent intent;
    Group group;

    public static final String MODIFY_WHAT_KEY = "modify_what";
    int modifyWhat = 0;
    private String description, tags;
    public static final String GROUP_INFO_KEY = "GROUP_INFO";
    public static final int UPDATE_REQUEST_CODE = 5289;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_userinfo);
        contentEdit = (EditText) findViewById(R.id.et_update);
        setSetting1("保存", 0);

        intent = getIntent();
        modifyWhat = intent.getIntExtra(MODIFY_WHAT_KEY, 0);
        // The Group extra must be present, since loadFields reads it straight away.
        group = (Group) intent.getSerializableExtra(GROUP_INFO_KEY);
        setTitle("修改" + tabTitles[modifyWhat]);
        if (modifyWhat == 1) {
            contentEdit.setHint("请输入" + tabTitles[modifyWhat] + "，多个数值用空格隔开，最多3个");
        } else {
            contentEdit.setHint("请输入" + tabTitles[modifyWhat]);
        }
        loadFields();
    }

    @Override
    protected void onSettingClick(View view) {
        String content = contentEdit.getText().toString();
        // Saves only when the helper, given the editor and the field's title, reports the input as
        // valid.
        if (!ToastUtils.isInputInvalid(mContext, contentEdit, tabTitles[modifyWhat], 2)) {
            saveGroup(content);
        }
    }

    private void loadFields() {
        // Both current values are kept, though only the one for modifyWhat is shown.
        description = group.getDesc();
        tags = group.getTags();
        switch (modifyWhat) {
            case 0:
                contentEdit.setText(description);
                break;
            case 1:// 标签
                // Empty tags leave the editor as the layout has it; a parse error is logged and
                // leaves whatever text was appended before it.
                if (!TextUtils.isEmpty(tags)) {
                    // The tags are stored as a JSON array and shown as space-separated words; for
                    // example, ["a","b"] is shown as "a b".
                    contentEdit.setText("");
                    try {
                        JSONArray array = new JSONArray(tags);
                        if (!JsonUtils.isEmpty(array)) {
                            for (int i = 0; i < array.length(); i++) {
                                contentEdit.append((i > 0 ? " " : "") + array.getString(i));
                            }
                        }
                    } catch (JSONException ex) {
                        LogUtils.e("Json Error: " + ex.getMessage());
                    }
                }
                break;
        }
    }

    private void saveGroup(String content) {
        ToastUtils.showLoading(mContext, "修改中");
        RequestBuilder Builder = RequestBuilder.getInstance();
        String url = Builder.getUrl("/group/update");
        HttpParams params;
        if (modifyWhat == 0) {
            // Notice mode sends the new text and passes the stored tag string unsplit as a
            // one-element array.
            params = Builder.getGroupUpdateParams(group.getId(), content, group.getAvatar(), group.getCover(), group.getJoin(), new String[]{group.getTags()});
        } else {
            // Tag mode keeps the stored description; input with no space is sent as a single tag.
            if (content.contains(" ")) {
                // A limit of 3 gives at most three pieces, and the third keeps any later spaces;
                // for example, "a b c d" becomes ["a", "b", "c d"]. A leading space
                // typed by the user gives an empty first piece.
                params = Builder.getGroupUpdateParams(group.getId(), group.getDesc(), group.getAvatar(), group.getCover(), group.getJoin(), content.split(" ", 3));
            } else {
                params = Builder.getGroupUpdateParams(group.getId(), group.getDesc(), group.getAvatar(), group.getCover(), group.getJoin(), new String[]{content});
            }
        }
        // The callback receives the saved text.
        httpClient.post(mContext, url, params, new GroupUpdateCallback(this, content));
    }
}
