/*
 * Shows the alliance application form, prefilled from the XUser passed under USER_INFO, and posts
 * it to the intermediary update endpoint. initData reads user, so it relies on initBasic having
 * set it first. The button state comes only from cer_intermediary: 3 means an application is
 * pending and keeps the button disabled. After a successful post, the pending state is saved to
 * shared preferences, so later reads of the stored user see it.
 */
package com.weltario.miaomubao.fragment.children;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.utils.BaseFragment;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;

/**
 * 申请加入经纪人联盟：还不是经纪人的用户填写联系人、电话（必填）、公司和备注，提交后等待审核
 * （cer_intermediary 置为 3）。
 */
public class JoinAllianceFragment extends BaseFragment {

    private EditText contactEdit, telephoneEdit, enterpriseEdit, remarkEdit;
    private TextView submitButton;
    private XUser user;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_join_alliance;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        contactEdit = (EditText) findViewById(R.id.et_contact);
        telephoneEdit = (EditText) findViewById(R.id.et_telephone);
        enterpriseEdit = (EditText) findViewById(R.id.et_enterprise);
        remarkEdit = (EditText) findViewById(R.id.et_remark);
        submitButton = (TextView) findViewById(R.id.btn_submit);
        // With no arguments, or no user under that key, an empty XUser is used so user is never
        // null below; the form then starts blank.
        user = getArguments() == null ? null : (XUser) getArguments().getSerializable("USER_INFO");
        if (user == null) user = new XUser();
    }

    @Override
    protected void initData() {
        contactEdit.setText(user.getFamily_name());
        telephoneEdit.setText(user.getTelephone());
        enterpriseEdit.setText(user.getEnterprise());
        showState();
    }

    @Override
    protected void initListener() {
        submitButton.setOnClickListener(this);
    }

    /**
     * Called once at start and again after success. Any value other than 3, for example 0, leaves
     * the form open for sending.
     */
    private void showState() {
        // 3 = 已提交，等待审核
        boolean pending = user.getCer_intermediary() == 3;
        submitButton.setEnabled(!pending);
        submitButton.setText(pending ? "申请审核中" : "提交申请");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            submit();
        } else {
            // Any other click goes to BaseFragment's handling.
            super.onClick(v);
        }
    }

    private void submit() {
        // Only contact and telephone are required, and both are trimmed, so spaces alone count as
        // empty; enterprise and remark may be empty.
        String contact = contactEdit.getText().toString().trim();
        String telephone = telephoneEdit.getText().toString().trim();
        if (TextUtils.isEmpty(contact)) {
            ToastUtils.show(activity, "请填写联系人");
            return;
        }
        if (TextUtils.isEmpty(telephone)) {
            ToastUtils.show(activity, "请填写联系电话");
            return;
        }
        // Disabled before the request, so a second tap cannot send a duplicate; it is enabled
        // again only on failure.
        submitButton.setEnabled(false);
        MyHTTP.getHttpCompat().postForm(activity, ServerApi.getUrl("/user/cer/intermediary/update"),
                ServerApi.updateIntermediaryAndRecommend(contact, telephone,
                        enterpriseEdit.getText().toString().trim(), remarkEdit.getText().toString().trim()),
                new SingleCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        // Moves the local copy to the pending state and stores it, so showState
                        // and later reads of the saved user see 3 without fetching again.
                        user.setCer_intermediary(3);
                        SharedPrefsUtil.saveObject(activity, user);
                        ToastUtils.show(activity, "申请已提交，请等待审核");
                        showState();
                    }

                    @Override
                    public void onFailure(int statusCode, String failureResult) {
                        // The user's state is left as it was, so the form can be sent again.
                        submitButton.setEnabled(true);
                        ToastUtils.show(activity, "提交失败，请稍候重试");
                    }
                });
    }
}
