/*
 * Lists a group's members page by page and lets the user apply one action to a chosen member,
 * picked by the "INTENT_OPERA_INT" extra: 0 makes an administrator, 1 sets review state 2 (禁言), 2
 * grants or cancels an honour, and 3 blacklists after a confirm dialog. initBasic reads the group
 * id and mode, builds the adapter and installs a per-mode row handler that decides how each row's
 * button looks. initListener attaches the adapter and loads the first page. A row button press
 * reaches onItemMore, which dispatches on the same mode to a request method. On success that
 * method updates the member bean, the static currentGroup counters and the result code.
 * Pull-to-refresh reloads the list, and load-more uses the last member's id as a paging cursor.
 */
package com.weltario.miaomubao.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.GroupMemberManageAdapter;
import com.weltario.miaomubao.beans.GMember;
import com.weltario.miaomubao.beans.Group;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 群成员管理：添加管理员，添加禁言，授予荣誉，设置黑名单
public class GroupMemberManageActivity extends BaseActivity implements
        XListView.IXListViewListener,
        OnItemMoreListener
{
    /**
     * Static and shared with other screens. This activity only adjusts its member, administrator,
     * ban and award-emblem counters after successful actions, and clears it in onDestroy when
     * finishing.
     */
    public static Group currentGroup;
    protected XListView listView;

    /**
     * Loaded once in initBasic. The mode-2 row handler reuses them to switch a button between its
     * green "授予" look and its grey "取消" look.
     */
    protected Drawable greenButtonBackground;
    protected Drawable grayButtonBackground;
    protected int whiteColor;
    protected int darkGrayColor;

    private DuTitleNormal titleBar;

    protected List<GMember> members;                    // 列表数据
    protected GroupMemberManageAdapter adapter;

    /**
     * Created only in mode 3 and stays null in every other mode, which onItemMore checks before
     * showing it.
     */
    protected AlertDialog blacklistDialog;

    /**
     * Both start at -1 and are overwritten from the launching Intent. An operaType outside 0..3
     * installs no row handler, and onItemMore then does nothing.
     */
    protected int groupId = -1;
    protected int operaType = -1;
    /**
     * Holds the row last tapped. The blacklist dialog's confirm button and the honour screen read
     * it, because neither receives the member any other way.
     */
    protected GMember selectedMember = null;

    /**
     * Fetches one page from /group/members. A negative last_id means a fresh load, so the list is
     * emptied first; any other value is passed in the request parameters and the results are
     * appended. For example, onLoadMore with a last member id of 120 calls loadMembers(120), and
     * the reply's members are added after the existing rows.
     */
    private void loadMembers(final int last_id)
    {
        // The list shows empty until the reply arrives and stays empty if the request fails.
        if (last_id < 0)
        {
            members.clear();
            adapter.notifyDataSetChanged();
        }

        String url = ApiRequestParams.apiUrl("/group/members");
        HttpRequest.RequestParams params = ApiRequestParams.gidTypeStateParams(groupId, 0, -1, last_id);

        presenter.get(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String obj)
            {
                // On failure only the loading indicator is stopped, and rows already loaded are
                // kept.
                XListUtils.stopLoading(listView);
            }

            @Override
            public void onSuccess(int code, String tag)
            {
                JSONObject json = JsonUtils.parseObject(tag);
                JSONArray array = JsonUtils.getArray(json, "members");
                int length = JsonUtils.length(array);

                JSONObject item;
                for (int i = 0; i < length; i++)
                {
                    item = JsonUtils.getObject(array, i);
                    members.add(new GMember(item));
                }
                adapter.notifyDataSetChanged();
                XListUtils.finishLoading(listView, length);
            }
        });
    }

    /**
     * Posts review state 41 for the member's user id. A null member and a member of type 55 are
     * skipped without a request. On success the member and its user are both marked 41, the shared
     * member count drops by one, result 1 is set and the screen closes, so at most one member is
     * blacklisted per visit.
     */
    protected void blacklistMember(final GMember member)
    {
        if (member == null)
        {
            return;
        }

        if (member.getType() == 55)
        {
            return;
        }

        String url = ApiRequestParams.apiUrl("/group/member/review");
        HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(groupId, 41, member.getUser().getUserid(), null);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String obj)
            {
                ToastUtils.show(activity, "设置黑名单失败");
            }

            @Override
            public void onSuccess(int code, String tag)
            {
                if (JsonUtils.isSuccess(tag))
                {
                    member.setState(41);
                    member.getUser().setMember_state(41);
                    adapter.notifyDataSetChanged();

                    ToastUtils.show(activity, "设置黑名单成功");
                    if (currentGroup != null)
                    {
                        // Counters are changed locally on the shared group instead of being
                        // reloaded from the server.
                        currentGroup.setCount_member(currentGroup.getCount_member() - 1);
                    }

                    setResult(1);

                    finish();
                }
                else
                {
                    ToastUtils.show(activity, "设置黑名单失败");
                }
            }
        });
    }

    /**
     * Deletes the user's first emblem by its id. The caller must ensure getEmblems() is non-null
     * and non-empty, which onItemMore checks first. On success all of the user's emblems are
     * cleared locally, the award-emblem count drops by one and result 1 is set, but the screen
     * stays open.
     */
    protected void cancelEmblem(final XUser member)
    {
        int emblem_id = member.getEmblems()[0].getId();

        String url = ApiRequestParams.apiUrl("/group/member/emblem/delete");
        HttpRequest.RequestParams params = ApiRequestParams.idValueParams(emblem_id);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String obj)
            {
                ToastUtils.show(activity, "取消荣誉失败");
            }

            @Override
            public void onSuccess(int code, String tag)
            {
                if (JsonUtils.isSuccess(tag))
                {
                    member.setEmblems(null);
                    adapter.notifyDataSetChanged();

                    ToastUtils.show(activity, "取消荣誉成功");
                    if (currentGroup != null)
                    {
                        currentGroup.setCount_award_emblem(currentGroup.getCount_award_emblem() - 1);
                    }

                    setResult(1);
                }
                else
                {
                    ToastUtils.show(activity, "取消荣誉失败");
                }
            }
        });
    }

    /**
     * Posts review state 2. Its guard matches the mode-1 row handler, so members whose button is
     * hidden (state 2 or type 55) get no request. On success the state is set on both member and
     * user, the ban count rises by one, result 1 is set and the screen closes.
     */
    protected void banMember(final GMember member)
    {
        if (member == null)
        {
            return;
        }

        // 只有显示添加按钮的成员才允许加入禁言
        if (member.getState() == 2 || member.getType() == 55)
        {
            return;
        }

        String url = ApiRequestParams.apiUrl("/group/member/review");
        HttpRequest.RequestParams params = ApiRequestParams.reviewStateParams(groupId, 2, member.getUser().getUserid(), null);

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String obj)
            {
                ToastUtils.show(activity, "设为禁言失败");
            }

            @Override
            public void onSuccess(int code, String tag)
            {
                if (JsonUtils.isSuccess(tag))
                {
                    member.setState(2);
                    member.getUser().setMember_state(2);
                    adapter.notifyDataSetChanged();

                    ToastUtils.show(activity, "设为禁言成功");
                    if (currentGroup != null)
                    {
                        currentGroup.setCount_ban(currentGroup.getCount_ban() + 1);
                    }

                    setResult(1);

                    finish();
                }
                else
                {
                    ToastUtils.show(activity, "设为禁言失败");
                }
            }
        });
    }

    /**
     * Changes the member type to 52 through /group/member/type/update. It skips null members and
     * types 52 and 55, exactly the rows whose button the mode-0 handler hides. On success both
     * member and user get type 52, the administrator count rises by one, result 1 is set and the
     * screen closes.
     */
    protected void setAdministrator(final GMember member)
    {
        if (member == null)
        {
            return;
        }

        // 只有显示添加按钮的成员才允许加入管理员
        if (member.getType() == 52 || member.getType() == 55)
        {
            return;
        }

        String url = ApiRequestParams.apiUrl("/group/member/type/update");
        HttpRequest.RequestParams params = ApiRequestParams.gidTypeUserParams(groupId, 52, member.getUser().getUserid());

        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onFailure(int code, String obj)
            {
                ToastUtils.show(activity, "设为管理员失败");
            }

            @Override
            public void onSuccess(int code, String tag)
            {
                if (JsonUtils.isSuccess(tag))
                {
                    member.setType(52);
                    member.getUser().setMember_type(52);


                    adapter.notifyDataSetChanged();

                    ToastUtils.show(activity, "设为管理员成功");
                    if (currentGroup != null)
                    {
                        currentGroup.setCount_administrator(currentGroup.getCount_administrator() + 1);
                    }

                    setResult(1);

                    finish();
                }
                else
                {
                    ToastUtils.show(activity, "设为管理员失败");
                }
            }
        });
    }

    // 列表项点击事件
    @Override
    public void onItemMore(View v, int position)
    {
        // Dispatches on operaType. Mode 3 only opens the confirm dialog, and the request waits for
        // its positive button. Modes 0 and 1 send their request at once. Mode 2 either cancels an
        // existing emblem or opens the honour screen.
        GMember gm = adapter.getItem(position);
        selectedMember = gm;

        switch (operaType)
        {
        case 3:
            if (blacklistDialog != null && gm != null)
            {
                // The message uses selectedMember, which was just set to gm, so the dialog names
                // the tapped row.
                blacklistDialog.setMessage("确定将“" + selectedMember.getUser().displayNickName() + "”加入黑名单吗");
                blacklistDialog.show();
            }
            break;

        case 1:
            banMember(gm);
            break;

        case 2:
            if (gm != null)
            {
                XUser user = gm.getUser();
                if (user != null)
                {
                    // A user with at least one emblem takes the cancel path and returns early.
                    // Everyone else falls through to the grant screen.
                    if (user.getEmblems() != null && user.getEmblems().length > 0)
                    {
                        cancelEmblem(user);
                        return;
                    }
                }
            }

            // The member goes through a static field of GroupConferredHonorary and the group id
            // through an Intent extra. Request code 2 brings control back to onActivityResult.
            GroupConferredHonorary.conferredMember = selectedMember;
            Intent it = new Intent(this, GroupConferredHonorary.class);
            it.putExtra("INTENT_GROUP_ID", groupId);
            startActivityForResult(it, 2);
            break;

        case 0:
            setAdministrator(gm);
            break;
        }
    }

    // 下拉刷新
    @Override
    public void onRefresh()
    {
        XListUtils.startRefresh(listView);
        // -1 makes loadMembers clear the list and reload from the start.
        loadMembers(-1);
    }

    // 上拉加载更多
    @Override
    public void onLoadMore()
    {
        // With no rows there is no cursor, so only the load-more indicator is stopped. Otherwise
        // the cursor is the last member's getId() value.
        if (members.size() > 0)
        {
            GMember lastMember = members.get(members.size() - 1);
            int user_id = lastMember.getId();
            loadMembers(user_id);
        }
        else
        {
            XListUtils.stopLoading(listView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning child triggers a full reload, whatever its request or result code, and
        // marks this screen's result as RESULT_OK.
        loadMembers(-1);

        // 通知上一级页面列表已被操作
        setResult(RESULT_OK);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.ll_search_lay:
            // Passes the same group id and mode on to the search screen. Request code 1 routes its
            // return through onActivityResult as well.
            Intent it = new Intent(activity, GroupMemberManage2Activity.class);
            it.putExtra("INTENT_GROUP_ID", groupId);
            it.putExtra("INTENT_OPERA_INT", operaType);
            startActivityForResult(it, 1);
            break;
        default:
            super.onClick(v);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The shared group is dropped only when the activity is really finishing, not when it is
        // destroyed for a configuration change.
        if (isFinishing()) currentGroup = null;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState)
    {
        titleBar = DuTitleNormal.create(this, null).applyDefaultBackground();

        Intent it = getIntent();
        // The current field values (-1) act as defaults when the extras are missing.
        groupId = it.getIntExtra("INTENT_GROUP_ID", groupId);
        operaType = it.getIntExtra("INTENT_OPERA_INT", operaType);
        TextView tv = findViewById(R.id.tv_search_hint);
        if (tv != null)
        {
            tv.setHint("搜索小组成员");
        }
        listView = findViewById(R.id.xlv_group_members);
        members = new ArrayList<GMember>();
        // The adapter holds this same list, so each change to members followed by
        // notifyDataSetChanged appears on screen.
        adapter = new GroupMemberManageAdapter(this, members);
        adapter.setActionListener(this);

        Resources res = getResources();

        greenButtonBackground = ContextCompat.getDrawable(this, R.drawable.button_green_round);
        grayButtonBackground = ContextCompat.getDrawable(this, R.drawable.button_lighter_gray_round);

        whiteColor = res.getColor(R.color.white);
        darkGrayColor = res.getColor(R.color.rgb_505050);

        // Each mode installs a GMember.Useful that the adapter calls with a row's member and
        // button. For modes 0 and 1 the visibility rules match the guards in setAdministrator and
        // banMember.
        switch (operaType)
        {
        case 0:
            titleBar.setTitleText("添加管理员");
            adapter.setExtraHandler(
                    new GMember.Useful() {//功能性设置
                        @Override
                        public void howToUse(GMember src, TextView btn, View... vs)
                        {
                            // 只有显示添加按钮的成员才允许加入管理员
                            if (src == null
                                    || src.getType() == 52
                                    || src.getType() == 55)
                            {
                                btn.setVisibility(View.INVISIBLE);
                            }
                            else
                            {
                                btn.setVisibility(View.VISIBLE);
                            }
                        }
                    }

            );
            break;
        case 1:
            titleBar.setTitleText("添加禁言成员");
            adapter.setExtraHandler(
                    new GMember.Useful() {
                        @Override
                        public void howToUse(GMember src, TextView btn, View... vs)
                        {
                            if (src != null)
                            {
                                // 只有显示添加按钮的成员才允许加入禁言
                                if (src.getState() == 2 || src.getType() == 55)
                                {
                                    btn.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    btn.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
            );
            break;
        case 3:
            titleBar.setTitleText("设置黑名单");
            adapter.setExtraHandler(
                    new GMember.Useful() {
                        @Override
                        public void howToUse(GMember src, TextView btn, View... vs)
                        {
                            if (src != null)
                            {
                                // Hidden for types 55 and 41. Whenever the button is shown, its
                                // text is set to "添加".
                                if (src.getType() == 55 || src.getType() == 41)
                                {
                                    btn.setVisibility(View.INVISIBLE);
                                }
                                else
                                {
                                    btn.setVisibility(View.VISIBLE);
                                    btn.setText("添加");
                                }
                            }
                        }
                    }

            );
            // Built once and reused. onItemMore only replaces its message before each show.
            blacklistDialog = new AlertDialog.Builder(this)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Reads selectedMember at confirm time, so the request targets the row
                            // whose name the dialog showed.
                            blacklistMember(selectedMember);
                            blacklistDialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .create();

            break;

        case 2:
            titleBar.setTitleText("授予成员荣誉");
            adapter.setExtraHandler(
                    new GMember.Useful() {
                        @Override
                        public void howToUse(GMember src, TextView btn, View... vs)
                        {
                            // Rows whose user has emblems get the grey "取消" style and return
                            // early. Every other case, including a null member or user, falls
                            // through to the green "授予" style, so text, colour and background are
                            // set on every call.
                            XUser user;
                            if (src != null)
                            {
                                user = src.getUser();
                                if (user != null)
                                {
                                    if (user.getEmblems() != null && user.getEmblems().length > 0)
                                    {
                                        btn.setText("取消");
                                        btn.setTextColor(darkGrayColor);
                                        ColorUtils.setBackground(btn, grayButtonBackground);
                                        return;
                                    }
                                }
                            }

                            btn.setText("授予");
                            btn.setTextColor(whiteColor);
                            ColorUtils.setBackground(btn, greenButtonBackground);

                        }
                    }
            );
            break;
        }
    }


    @Override
    protected void initListener()
    {
        listView.setAdapter(adapter);

        // This first load uses -1 and so starts from an empty list.
        loadMembers(-1);
    }

    @Override
    protected void initData()
    {
        // Makes this activity the list's refresh and load-more listener, and wires the search bar
        // to onClick, which opens the search screen.
        XListUtils.setup(listView, this);
        findViewById(R.id.ll_search_lay).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_group_member_manage;
    }
}
