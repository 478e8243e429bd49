/*
 * Lets a manager pick one of the group's emblems and an expiry date, then grant it to the member
 * held in the static conferredMember, which the caller must set before opening this screen.
 * initBasic reads the group id and builds the name picker. initListener then creates the date
 * picker, shows the member and loads the group's emblems into the name picker, so it relies on the
 * views and picker that initBasic assigned. Picking an emblem stores its id, and picking a date
 * stores a formatted string. The title's right button sends both through grantEmblem, which on
 * success updates the member, the shared group and the result code, then closes the screen.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.components.SingleDatetimePicker;
import com.weltario.components.SinglePicker;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Emblem;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 授予成员荣誉
 */
public class GroupConferredHonorary extends BaseActivity implements TitleClickListener, SinglePicker.PickListener {

    /**
     * 被授予荣誉的成员
     */
    public static GMember conferredMember;

    /**
     * Anchor view that both pickers are shown against.
     */
    private LinearLayout container;
    private TextView nameView;// 被授勋用户名字
    private RoundedImageView avatarView;
    private TextView honorNameView;// 荣誉名称
    private TextView deadlineView;// 期限
    private SinglePicker namePicker;// 荣誉名称选择器
    private SingleDatetimePicker datePicker;// 期限选择器
    private Calendar calendar = Calendar.getInstance();
    /**
     * Null until a date is picked; grantEmblem receives whatever value it holds when the title
     * button is pressed.
     */
    private String deadline;// 期限
    /**
     * Stays 0 until an emblem is picked; it is sent as-is, with no check that a pick was made.
     */
    private int emblemId;// 荣誉id
    private List<Emblem> emblems = new ArrayList<>();// 荣誉列表
    /**
     * -1 marks a missing group id; loadEmblems sends no request while it holds this value.
     */
    private int groupId = -1;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onPicked(Object presetData, int index) {
        String honorName = "";
        if (index >= 0 && index < emblems.size()) {
            Emblem emblem = emblems.get(index);
            emblemId = emblem.getId();
            honorName = emblem.getName();
        }
        honorNameView.setText(honorName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_honor_name:
                // The picker is created in initBasic, and this guard skips showing it if that has
                // not happened.
                if (namePicker != null) {
                    namePicker.show(container);
                }
                break;
            case R.id.tv_honor_deadline:
                datePicker.show(container);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    /**
     * 荣誉列表
     */
    private void loadEmblems() {
        if (groupId == -1) return;
        // Clearing first keeps a repeated load from appending a second copy of every emblem.
        emblems.clear();
        String url = ApiRequestParams.apiUrl("/group/emblems");
        HttpRequest.RequestParams params = ApiRequestParams.gidOnlyParams(groupId);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                JSONObject dataObj = JsonUtils.parseObject(responseBody);
                JSONArray emblemsArray = JsonUtils.getArray(dataObj, "bbs_emblems");
                int length = JsonUtils.length(emblemsArray);
                for (int i = 0; i < length; i++) {
                    JSONObject emblemObj = JsonUtils.getObject(emblemsArray, i);
                    Emblem emblem = new Emblem(emblemObj);
                    emblems.add(emblem);
                }
                // The picker only gets data once the reply arrives, so opening it earlier shows
                // whatever it held before.
                namePicker.setData(emblems);
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {

            }
        });
    }

    /**
     * 授予荣誉
     */
    private void grantEmblem(final GMember member, final int emblemId, final String deadline) {
        // Without a member or a member user there is no user id to send, so no request is made.
        if (member == null) {
            return;
        }
        final XUser member_user = member.getUser();
        if (member_user == null) {
            return;
        }
        String url = ApiRequestParams.apiUrl("/group/member/emblem/create");
        HttpRequest.RequestParams params = ApiRequestParams.gidEmblemParams(groupId, member_user.getUserid(), emblemId, deadline);
        presenter.put(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String responseBody) {
                JSONObject dataObj = JsonUtils.parseObject(responseBody);
                // Only a positive "id" in the reply counts as a grant; any other value shows the
                // failure toast.
                int result = JsonUtils.getInteger(dataObj, "id");
                if (result > 0) {
                    ToastUtils.show(activity, "授予成功");
                    // The new emblem takes its name from the field's current text and the deadline
                    // captured when the request was sent.
                    Emblem getted = new Emblem(emblemId, honorNameView.getText().toString(), deadline);
                    Emblem[] user_emblems = member_user.getEmblems();
                    // An empty or missing array is replaced by a one-item array.
                    if (user_emblems == null || user_emblems.length == 0) {
                        user_emblems = new Emblem[]{getted};
                        member_user.setEmblems(user_emblems);
                    } else {
                        // Otherwise the array is copied into one that is one slot longer. For
                        // example, 2 existing emblems give a new length of 3, with the granted one
                        // at index 2.
                        int len = user_emblems.length;
                        Emblem[] new_emblems = new Emblem[len + 1];
                        for (int i = 0; i < len; i++) {
                            new_emblems[i] = user_emblems[i];
                        }
                        new_emblems[len] = getted;
                        member_user.setEmblems(new_emblems);
                    }
                    // The shared group object is changed in place, so the screen that set it sees
                    // the raised award count without reloading.
                    Group currentGroup = GroupMemberManageActivity.currentGroup;
                    if (currentGroup != null) {
                        currentGroup.setCount_award_emblem(currentGroup.getCount_award_emblem() + 1);
                    }
                    // Result code 3 tells the caller a grant succeeded; failures keep the screen
                    // open and set no result.
                    setResult(3);
                    finish();
                } else {
                    ToastUtils.show(activity, "授予失败");
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                ToastUtils.show(activity, "授予失败");
            }
        });
    }

    /**
     * 显示被授予荣誉的成员
     */
    private void showConferredMember() {
        // Nothing is shown if the caller did not set the member or the member has no user.
        if (conferredMember != null) {
            XUser user = conferredMember.getUser();
            if (user != null) {
                nameView.setText(user.displayNickName());
                String avatar = ToastUtils.getImageUrl(user.getAvatar());
                imageLoader.displayImage(avatar, avatarView, AppConstants.meHeadOptions);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static member is cleared only when the screen is really closing, so an instance
        // rebuilt after a configuration change still finds it.
        if (isFinishing()) conferredMember = null;
    }

    @Override
    public void onDuTitleClicked(View v) {
        // Sends the current picks, which may still be the defaults if nothing was chosen.
        grantEmblem(conferredMember, emblemId, deadline);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_conferred_honorary;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        DuTitleNormal.create(this, this)
                .applyDefaultBackground()
                .setTitleText("授予成员荣誉")
                .setRightestText("确定");
        // Keeps -1 when the intent carries no group id.
        groupId = getIntent().getIntExtra("INTENT_GROUP_ID", groupId);
        container = findViewById(R.id.ll_layout);
        nameView = findViewById(R.id.tv_name);
        avatarView = findViewById(R.id.riv_avatar);
        honorNameView = findViewById(R.id.tv_honor_name);
        deadlineView = findViewById(R.id.tv_honor_deadline);
        calendar.roll(Calendar.DAY_OF_YEAR, 1);
        namePicker = new SinglePicker(this, this);
    }

    @Override
    protected void initListener() {
        datePicker = SingleDatetimePicker.createDatePicker(activity, new SingleDatetimePicker.DatetimePickListener() {
            @Override
            public void onDatetimePicked(Date date, int year, int monthOfYear, int dayOfMonth, int hour, int minute) {
                // Builds a "year-month-day" string, zero-padding month and day below 10. For
                // example, month 3 and day 12 give "...-03-12". monthOfYear is appended exactly as
                // passed, with no offset.
                StringBuilder sb = new StringBuilder();
                sb.append(year)
                        .append("-");
                if (monthOfYear < 10) sb.append("0");
                sb.append(monthOfYear)
                        .append("-");
                if (dayOfMonth < 10) sb.append("0");
                sb.append(dayOfMonth);
                deadline = sb.toString();
                deadlineView.setText(deadline);
            }
        });
        showConferredMember();
        // The emblem request runs after the date picker exists, so a reply never meets a
        // half-set-up screen.
        loadEmblems();
    }

    @Override
    protected void initData() {
        honorNameView.setOnClickListener(this);
        deadlineView.setOnClickListener(this);
    }
}
