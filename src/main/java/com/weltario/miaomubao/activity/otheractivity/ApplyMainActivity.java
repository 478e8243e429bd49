/*
 * Shows one enrollment record, chosen by the "id" query parameter of the launch URI: its guide
 * images in a vertical list at their source aspect ratio, its guide name as the title, and one of
 * two action texts depending on whether a business enrollment already exists. Either action first
 * fetches the current user; a user with enterprise or ID certification goes on to
 * ApplyComiteActivity with the id and a state flag, anyone else gets a full-screen prompt leading
 * to MyIdentificationActivity. A "CANCEL_PLANT" event reloads the record into the same list the
 * adapter reads.
 */
package com.weltario.miaomubao.activity.otheractivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weltario.components.popuwindows.CommonPopupWindow;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.MyIdentificationActivity;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.beans.ApplyActBean;
import com.weltario.miaomubao.beans.EventMessage;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.GlideUtil;
import com.weltario.miaomubao.utils.GsonUtil;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.TextUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ApplyMainActivity extends BaseActivity {

    private LinearLayout rootLayout;
    private RecyclerView recyclerView;
    private TextView stateText;
    private TextView seeApplyText;

    private Uri dataUri;

    /**
     * Backing list shared with the adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    private List<String> imageUrls = new ArrayList<>();
    private CommonAdapter adapter;


    private CommonPopupWindow popupWindow;

    /**
     * Set in onCreate from the launch URI; stays null when the activity is started without data.
     */
    private String applyId;

    /**
     * The list is cleared before the request and the adapter is notified only on success, so after
     * a failed reload the old rows may stay drawn until the next notify. The response must carry
     * enroll, guide and spec objects, or the chain below throws.
     */
    private void loadApplyInfo(){
        imageUrls.clear();
        presenter.request(activity,
                ApiRequestParams.buildUrl("/user/enroll/business"),
                ApiRequestParams.idStringOnlyParams(applyId),
                new CollectingCallback<ApplyActBean>() {
                    @Override
                    public void onSuccess(int i, String s) {
                        ApplyActBean applyActBean = GsonUtil.fromJson(s,ApplyActBean.class);
                        imageUrls.addAll(applyActBean.getEnroll().getGuide().getSpec().getUrl());
                        setTitle(applyActBean.getEnroll().getGuide().getName());
                        adapter.notifyDataSetChanged();

                        //判断显示内容
                        if(applyActBean.getEnroll_business() != null) {
                            seeApplyText.setVisibility(View.VISIBLE);
                            stateText.setVisibility(View.GONE);
                        }else {
                            seeApplyText.setVisibility(View.GONE);
                            stateText.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onMessage(String msg) {

                    }
                    @Override
                    public void onFailure(int i, String s) {

                    }
                });
    }


    private void initViews() {
        rootLayout = findViewById(R.id.bg);
        recyclerView = findViewById(R.id.rlv);
        stateText = findViewById(R.id.tv_state);
        seeApplyText = findViewById(R.id.tv_see_apply);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new CommonAdapter<String>(activity, R.layout.item_img, imageUrls) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                RoundedImageView imageView = holder.getView(R.id.iv_1);

                //加载图片适配屏幕，显示原比例
                GlideUtil.loadAspectRatio(mContext, s, new StringResultCallback() {
                    @Override
                    public void onResult(String handWRoat) {
                        if (!TextUtil.isEmpty(handWRoat)) {
                            Log.e("handWRoat", "===" + handWRoat);
                            imageView.setRatio(Float.valueOf(handWRoat));
                        }
                        GlideUtil.loadImage(mContext, s, imageView);
                    }
                });
            }
        };
        recyclerView.setAdapter(adapter);
    }


    /**
     * flag goes out as the "state" extra: 2 from the viewing text, 1 from the state text. Handling
     * stops silently if the activity is gone or the body is not JSON, and a failed request does
     * nothing.
     */
    private void checkCertificationAndGo(int flag) {
        //实名认证,获取个人信息
        presenter.request(activity,
                ApiRequestParams.buildUrl("/user"),
                null,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int i, String s) {
                        if (activity == null) {
                            return;
                        }
                        JSONObject json = JsonUtils.parseObject(s);
                        if (json == null) {
                            return;
                        }
                        JSONObject user = JsonUtils.getJsonObject(json, "user");
                        XUser xUser = new XUser(user);

                        // Either certification is enough: a value of 1 in cer_enterprise or cer_id
                        // passes.
                        if (xUser.getCer_enterprise() == 1 || xUser.getCer_id() == 1) {
                            startActivity(new Intent(activity,ApplyComiteActivity.class).putExtra("applyId",applyId).putExtra("state",flag));
                        } else {
                            showCertificationPopup();
                        }
                    }
                    @Override
                    public void onFailure(int i, String s) {

                    }
                } );
    }

    /**
     * Both buttons dismiss through the popupWindow field, so they act on whichever popup is
     * current when tapped.
     */
    private void bindPopupViews(View contentView) {
        TextView titleText = (TextView) contentView.findViewById(R.id.tv_title);
        RelativeLayout bg = (RelativeLayout) contentView.findViewById(R.id.rl_bg);
        titleText.setText("您还未实名认证，请立即前往认证，\n保证报名活动顺利参加。");

        TextView cancleText = (TextView) contentView.findViewById(R.id.tv_cancle);
        TextView sureText = (TextView) contentView.findViewById(R.id.tv_sure);

        cancleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        sureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, MyIdentificationActivity.class));
                popupWindow.dismiss();
            }
        });
    }


    public void showCertificationPopup() {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.pop_normal_toast, null);
        bindPopupViews(contentView);
        // The view is inflated and bound before this check, so a call while the popup is showing
        // does that work and then returns without showing it.
        if (popupWindow != null && popupWindow.isShowing()) return;
        // Fills the screen, dims the background to 0.5 and ignores outside touches, so the user
        // must pick cancel or go.
        popupWindow = new CommonPopupWindow.Builder(activity)
                .setView(contentView)
                .setWidthAndHeight( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .setBackgroundLevel(0.5f)                    //屏幕透明度
                .setOutsideTouchable(false)                 //popupwindow是否可点击外部取消
                .create();

        popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }



    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()){
            case R.id.tv_see_apply:
                //未认证则显示弹窗否则进入发布内容字段
                checkCertificationAndGo(2);
                break;
            case R.id.tv_state:
                //已认证部分认证都转向一个页面
                checkCertificationAndGo(1);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // applyId is set before super.onCreate so it is ready when the base class starts setup.
        dataUri = getIntent().getData();
        if (dataUri != null) {
            applyId = dataUri.getQueryParameter("id");
        }
        super.onCreate(savedInstanceState);
        // initViews also runs from initBasic; each call binds the views again and installs a new
        // adapter over the same imageUrls.
        initViews();
    }

    @Override
    public void onReceiveEvent(EventMessage eventMessage) {
        super.onReceiveEvent(eventMessage);

        // Reloads when another screen posts CANCEL_PLANT; getCode() must not be null here.
        if (eventMessage.getCode().equals("CANCEL_PLANT")) {
            loadApplyInfo();
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Turning the event bus on is what lets onReceiveEvent receive the CANCEL_PLANT reload
        // signal.
        setEventBusEnabled(true);

        initViews();
        loadApplyInfo();
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initData() {
        // Both texts route to onClick above, which picks the state flag by view id.
        stateText.setOnClickListener(this);
        seeApplyText.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_apply_main;
    }
}
