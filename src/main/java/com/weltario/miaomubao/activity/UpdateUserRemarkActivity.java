/*
 * Lets the user set a remark for another user, passed in as the serializable extra
 * "other_user_info". initBasic reads the extra and finds the views, initListener pre-fills the
 * remark and shows the nickname, and the save button submits the remark to the followed-remark
 * endpoint. On an "OK" reply the remark is stored on the passed user object and a RemarkData event
 * is dispatched to two user-page activity classes before the screen closes.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.startup.Event;
import com.weltario.miaomubao.startup.EventBus2;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import org.json.JSONObject;

public class UpdateUserRemarkActivity extends BaseActivity  {
    /**
     * Null when the extra is missing; initListener checks for that before filling the views.
     */
    private XUser user ;

    private EditText remarkInput;
    private TextView nicknameView;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_update_remark;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {

        setSetting1("保存", 0);
        Intent data = getIntent();
        user = (XUser) data.getSerializableExtra("other_user_info");
        setTitle("修改备注");
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        remarkInput = (EditText) findViewById(R.id.et_remark);

    }


    @Override
    protected void initListener() {
        if(user!= null){
            // With no remark yet the input keeps its hint.
            if(!TextUtils.isEmpty(user.getRemark())){
                remarkInput.setText(user.getRemark());
            }
            nicknameView.setText(user.getNickname());
        }

    }

    @Override
    protected void initData() {


    }

    @Override
    protected void onSettingClick(View v) {
        // The text is sent as typed; an empty string is submitted too.
        submitRemark(remarkInput.getText().toString());
    }

    private void submitRemark( final String remark ) {
        ToastUtils.showLoading(activity, "修改中");
        String url = ApiRequestParams.buildUrl("/discover/followed/remark/create");
        HttpRequest.RequestParams params =  ApiRequestParams.followRemarkParams(user.getUserid(),remark);
        presenter.request(
                activity,
                url,
                params,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (activity == null)
                            return;
                        JSONObject data = JsonUtils.parseObject(content);

                        if (data == null)
                            return;
                        // Success is judged by the body's message being exactly "OK"; any other
                        // message shows the failure toast and keeps the screen open.
                        if ("OK".equals(JsonUtils.getString(data, "message"))) {
                            ToastUtils.showToast(activity, "修改成功！");
                            //更新全局数据
                            user.setRemark(remark);
                            // 通知用户主页更新备注
                            EventBus2.dispatchToClasses(new RemarkData(remark), OtherUserHomeActivity.class,  OtherUserIndexMoreActivity.class);
                            finish();
                        } else
                            ToastUtils.showToast(activity, "修改失败！请稍候重试");
                        ToastUtils.dismissLoading(activity);

                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        ToastUtils.dismissLoading(activity);
                    }


                }
        );

    }
    /**
     * Event carrying the new remark text; its constructor is protected, so instances are built
     * inside this activity's submit callback.
     */
    public static class RemarkData implements Event<String> {
        private String remark;
        protected RemarkData(String remark) {
            this.remark = remark;
        }
        public String getRemark() {
            return remark;
        }
    }

}
