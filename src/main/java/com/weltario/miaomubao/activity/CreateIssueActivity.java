/*
 * Lets the user file a report about an item named by the launching intent. The source id and type
 * come from the intent, one of four type rows is picked by tapping, and the submit button posts
 * the typed text with these values to /issue/create. The chosen type lives in issueType. The row
 * listener sets it and only submitting reads it, so it stays 0 if no row was tapped. A reply whose
 * message is OK closes the screen; any other parsed reply only shows a failure toast.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class CreateIssueActivity extends BaseActivity {

    /**
     * Index i here pairs with index i of typeIconIds; the row listener relies on that order to
     * mark the right icon and to derive the type number.
     */
    private static final int[] typeLayoutIds = {R.id.ll_issue_type1, R.id.ll_issue_type2, R.id.ll_issue_type3, R.id.ll_issue_type4};

    private static final int[] typeIconIds = {R.id.iv_issue_type1, R.id.iv_issue_type2, R.id.iv_issue_type3, R.id.iv_issue_type4};

    private EditText contentEdit;

    private int sourceType;

    private int issueType;

    private String sourceId;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                submitIssue(contentEdit.getText().toString());
                break;
        }
        // The base class still receives every click after the submit case has run.
        super.onClick(v);
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("举报");

        // Missing extras give a null id and a type of 0, which are passed on to the request params
        // unchanged.
        sourceId = getIntent().getStringExtra("SOURCE_ID_WITH_TYPE");
        sourceType = getIntent().getIntExtra("SOURCE_TYPE", 0);
        LogUtils.debug("--------------------  type:" + sourceType + "        " + sourceId);

        contentEdit = findViewById(R.id.et_content);
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // 注册按钮事件
        findViewById(R.id.btn_submit).setOnClickListener(this);

        // 类型点击监听
        for (int id : typeLayoutIds) {
            findViewById(id).setOnClickListener(typeClickListener);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_create_issue;
    }

    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            for (int i = 0; i < typeIconIds.length; i++) {
                int idInArray = typeLayoutIds[i];
                ImageView ivIcon = findViewById(typeIconIds[i]);
                // Tapping the third row (index 2) sets issueType to 3 and shows the pressed icon
                // there, while the other three get the normal icon, so only one row looks
                // selected.
                if (idInArray == id) {
                    ivIcon.setImageResource(R.drawable.icon_select_pressed);
                    issueType = i + 1;
                } else {
                    ivIcon.setImageResource(R.drawable.icon_select_normal);
                }
            }
        }
    };


    /**
     * 提交举报
     *
     * @param content 举报内容
     */
    private void submitIssue(String content) {
        HttpRequest.RequestParams params = ApiRequestParams.issueReportParams(sourceId, sourceType, content, issueType);
        presenter.request(activity, ApiRequestParams.apiUrl("/issue/create"), params,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int responseCode, String content) {
                        // The reply can arrive after the screen is gone, so a null activity ends
                        // the handler before any toast or finish.
                        if (activity == null) {
                            return;
                        }
                        JSONObject jsonObj = JsonUtils.parseObject(content);
                        if (jsonObj == null) {
                            return;
                        }
                        String message = JsonUtils.getString(jsonObj, "message");
                        if ("OK".equals(message)) {
                            ToastUtils.showToast(activity, "举报成功！");
                            finish();
                        } else {
                            ToastUtils.showToast(activity, "举报失败！");
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String errorContent) {
                    }
                });
    }


}
