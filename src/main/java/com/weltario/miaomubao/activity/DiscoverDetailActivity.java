/*
 * Shows one discover post with its comment list, and lets the current user praise or unpraise it,
 * comment or reply, delete or report the post or one comment, and page through comments. The post
 * arrives either as a serialized Discover in the intent, which is bound and has its comments
 * loaded at once, or as a bare id, which loadDiscover fetches before doing the same. Shared fields
 * tie the flow together: discover and createUser feed the header, replyUser decides whether a sent
 * comment carries a reply target, and discoverSelected plus the position stored in morePopTools
 * tell the popup whether it acts on the post or on one comment. Every network result is applied in
 * a callback that returns early if activity is null or the body does not parse as a JSON object.
 */
package com.weltario.miaomubao.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltario.components.DialogUtils;
import com.weltario.view.NoScrollGridView;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.DiscoverCommentAdapter;
import com.weltario.miaomubao.adapter.SimpleImageAdapter;
import com.weltario.miaomubao.beans.Discover;
import com.weltario.miaomubao.beans.DiscoverComment;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.widget.pub.MorePopTools;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.EditPanelUtils;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.AndroidBug5497Workaround;
import com.weltario.miaomubao.utils.TextUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for the list's pull refresh and load-more, comment long-presses, the
 * edit panel's send button, the adapter's reply taps and the popup menu; initData wires all of
 * these up.
 */
public class DiscoverDetailActivity extends BaseActivity implements XListView.IXListViewListener,
        AdapterView.OnItemLongClickListener, EditPanelUtils.OnSendCallBack, OnItemMoreListener, MorePopTools.OnPopClick {

    public static String DISCOVER_INFO_EXTRA = "discover_info";//被评论的信息
    public static String CREATE_USER_EXTRA = "DISCOVER_CREATE_USER_UNNECESSARY";//动态发布者，可不携带，为空时从动态中获取
    /**
     * The int read under this key defaults to 0 when absent, and it is only used when no Discover
     * extra was passed.
     */
    public static String ID_ONLY_EXTRA = "DISCOVER_ID_ONLY_WITHOUT_INFO";//只带discover_id，没有动态信息时使用
    /**
     * Read only once, in initListener, to choose the screen's starting layout.
     */
    public static String DIRECT_COMMENT_EXTRA = "DISCOVER_Direct_Comment";//为true时默认开启评论
    /**
     * Number of list rows before the first comment; onItemLongClick subtracts it from the raw
     * position, so raw position 2 maps to comments index 0.
     */
    private final int headerCount = 2;
    /**
     * Backing list shared with commentAdapter: loadComments appends to it and deleteComment
     * removes from it, each followed by notifyDataSetChanged.
     */
    private List<DiscoverComment> comments = new ArrayList<>();
    private int discoverId;
    private DiscoverCommentAdapter commentAdapter;
    private XListView commentListView;
    private LinearLayout operationLayout;
    private View bottomLine;
    private RoundedImageView userHeadView;
    private TextView nickNameView;
    private TextView timeView;
    private TextView contentView;
    private TextView addressView;
    private TextView praiseCountView;
    private TextView commentCountView;
    private NoScrollGridView imageGrid;
    private ImageView praiseIcon;
    private Discover discover;
    private XUser createUser; //为空时从动态中获取
    private View wholeLayout;
    private MorePopTools morePopTools;
    private boolean discoverSelected = true; //true 为动态本身被选中，false 为单条评论被选中
    private View blankView;
    private EditPanelUtils editPanel;
    private boolean replyMode;//判断是否是回复
    private XUser replyUser;//被回复的User
    /**
     * Filled from shared preferences in initBasic; its user id is compared with post and comment
     * authors to choose between report and delete, and to decide who may delete a comment.
     */
    private XUser currentUser = new XUser();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_discover_detail;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        AndroidBug5497Workaround.assist(this);
        setTitle("动态详情");
        commentListView = (XListView) findViewById(R.id.xlv_discover_comment);
        operationLayout = (LinearLayout) findViewById(R.id.ll_operation_lay);
        praiseIcon = (ImageView) findViewById(R.id.iv_praise_image);
        bottomLine = findViewById(R.id.v_bottom_line);
        blankView = findViewById(R.id.v_blank);
        wholeLayout = findViewById(R.id.ll_whole_lay);
        SharedPrefsUtil.loadObject(activity, currentUser);
        editPanel = new EditPanelUtils(activity);
        editPanel.initViews();
        editPanel.setSendHiddenWhenEmpty(false);
        setIgnoredViews(editPanel.getPanelView(), editPanel.getMorePanelView());

        Intent intent = getIntent();
        // Any of the three extras may be absent: discover and createUser then stay null and
        // discoverId becomes 0, and initListener picks the loading path from whether discover is
        // null.
        discover = (Discover) intent.getSerializableExtra(DISCOVER_INFO_EXTRA);
        createUser = (XUser) intent.getSerializableExtra(CREATE_USER_EXTRA);
        discoverId = intent.getIntExtra(ID_ONLY_EXTRA, 0);

        commentAdapter = new DiscoverCommentAdapter(activity, comments);
        // The header is inflated without a parent and added to the list, so it scrolls with the
        // comments; its views are kept in fields so bindDiscover can refill them after every
        // change.
        View headerView = getLayoutInflater().inflate(R.layout.header_discover_comment, null);
        userHeadView = (RoundedImageView) headerView.findViewById(R.id.siv_user_head);
        nickNameView = (TextView) headerView.findViewById(R.id.tv_name);
        timeView = (TextView) headerView.findViewById(R.id.tv_time);
        contentView = (TextView) headerView.findViewById(R.id.tv_content);
        TextUtil.setCopyOnLongClick(activity, contentView);
        addressView = (TextView) headerView.findViewById(R.id.tv_address);
        praiseCountView = (TextView) headerView.findViewById(R.id.tv_praise_count);
        commentCountView = (TextView) headerView.findViewById(R.id.tv_comment_count);
        imageGrid = (NoScrollGridView) headerView.findViewById(R.id.ngv_images);

        headerView.findViewById(R.id.tv_praise_count_text).setOnClickListener(this);

        commentListView.addHeaderView(headerView);

        // The popup is created with both report and delete; each opening narrows it to one item
        // through updateVisibility.
        morePopTools = new MorePopTools(activity, R.layout.pop_more_view, MorePopTools.DEFAULT_CHILD, MorePopTools.V0_REPORT | MorePopTools.V1_DELETE);
    }

    @Override
    protected void initListener() {
        boolean isDirectComment = getIntent().getBooleanExtra(DIRECT_COMMENT_EXTRA, false);
        // Direct-comment mode opens the edit panel with keyboard and focus and hides the operation
        // bar behind the blank area; otherwise the bar shows and the panel stays closed.
        if (isDirectComment) {
            operationLayout.setVisibility(View.GONE);
            blankView.setVisibility(View.VISIBLE);
            editPanel.showPanel();
            editPanel.toggleKeyboard();
            editPanel.requestInputFocus();
        } else {
            editPanel.hidePanel();
            operationLayout.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.GONE);
        }
        editPanel.hideMorePanel();
        editPanel.hideEmoBoard();
        commentListView.setAdapter(commentAdapter);
        // With a Discover extra the header is filled at once and the first comment page requested;
        // otherwise the post is fetched by id and loadDiscover does both when it arrives.
        if (discover != null) {
            bindDiscover();
            loadComments(-1);
        } else {
            loadDiscover(discoverId);
        }
    }

    /**
     * Refills every header view from discover and createUser; it is called on first load and after
     * each praise change, and sets both the shown and hidden branch of each view so repeated calls
     * leave no stale state.
     */
    private void bindDiscover() {
        if (discover==null) return;
        // A createUser passed as an extra takes precedence; only when it is absent is the author
        // taken from the post.
        if(createUser==null){
            createUser = discover.getCreate_user();
        }
        if (createUser!=null) {
            imageLoader.displayImage(createUser.getAvatar(), userHeadView, AppConstants.meHeadOptions);
            nickNameView.setText(createUser.displayNickName());
        }
        if(discover!=null){
            timeView.setText(ToastUtils.formatTime(discover.getCreate_time()));
            if (TextUtils.isEmpty(discover.getWmsg())) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(discover.getWmsg());
            }
            if (TextUtils.isEmpty(discover.getAddress())) {
                addressView.setVisibility(View.GONE);
            } else {
                addressView.setVisibility(View.VISIBLE);
                addressView.setText(discover.getAddress());
            }
            // commentCountView is later overwritten by loadComments with the number of comments
            // loaded so far.
            commentCountView.setText("" + discover.getComment_count());
            praiseCountView.setText("" + discover.getPraise_count());
            //加载图片
            JSONArray medias = null;
            try {
                // media is a JSON array string; a missing or unparsable value leaves medias null,
                // so the grid is hidden.
                if (!TextUtils.isEmpty(discover.getMedia())) {
                    medias = new JSONArray(discover.getMedia());
                }
            } catch (Exception e) {
                LogUtils.log("Media Error: " + e.getMessage());
            }
            if (!JsonUtils.isEmpty(medias)) {
                imageGrid.setVisibility(View.VISIBLE);
                List<String> imageList = new ArrayList<>();
                for (int m = 0; m < medias.length(); m++) {
                    // Each entry's "url" field becomes one grid image, in array order.
                    imageList.add(JsonUtils.getString(JsonUtils.getObjectAt(medias, m), "url"));
                }

                // Fewer than 3 images use 2 columns, giving one or two images wider cells; for
                // example 2 images give 2 columns, while 4 images give 3 columns over two rows.
                if (imageList.size() < 3) {
                    imageGrid.setNumColumns(2);
                } else {
                    imageGrid.setNumColumns(3);
                }
                SimpleImageAdapter adapter = new SimpleImageAdapter<String>(activity, imageList);
                imageGrid.setAdapter(adapter);
                imageGrid.setOnItemClickListener(adapter);
            } else {
                imageGrid.setVisibility(View.GONE);
            }
            // praise_state 1 shows the green icon and any other value the normal one; the praise
            // button applies the same test to choose between praise and cancelPraise.
            if (discover.getPraise_state() == 1) {
                praiseIcon.setImageResource(R.drawable.dynamic_praise_green);
            } else {
                praiseIcon.setImageResource(R.drawable.dynamic_praise_normal);
            }
        }
    }

    @Override
    protected void initData() {
        // Listeners are attached here, after initBasic has created every view they refer to.
        blankView.setOnClickListener(this);
        findViewById(R.id.ll_praise_lay).setOnClickListener(this);
        findViewById(R.id.ll_comment_lay).setOnClickListener(this);
        findViewById(R.id.ll_more_lay).setOnClickListener(this);
        editPanel.setSendCallBack(this);
        praiseCountView.setOnClickListener(this);
        commentAdapter.setOnReplyListener(this);
        userHeadView.setOnClickListener(this);
        // Both pull directions are on: pulling down calls onRefresh, pulling up calls onLoadMore.
        commentListView.setPullLoadEnable(true);
        commentListView.setPullRefreshEnable(true);
        commentListView.setOnItemLongClickListener(this);
        commentListView.setXListViewListener(this);
        // Universal Image Loader's PauseOnScrollListener pauses image loading both while scrolling
        // and while flinging, as the two true arguments request.
        commentListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
        morePopTools.setOnPopClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_more_lay:
                //根据是否为本人的动态切换菜单项
                if (discover == null || createUser == null) break;
                discoverSelected = true;
                // Someone else's discover gets the report item, and the user's own discover
                // gets delete. The same rule is applied to single comments in onItemLongClick.
                if (!createUser.getUserid().equals(currentUser.getUserid())) {
                    morePopTools.updateVisibility(MorePopTools.V0_REPORT);
                } else {
                    morePopTools.updateVisibility(MorePopTools.V1_DELETE);
                }
                morePopTools.showAtLocation(wholeLayout, Gravity.BOTTOM, 0, 0);
                break;
            case R.id.ll_praise_lay:
                if (discover == null) break;
                // Acts as a toggle: a praised post gets its praise removed, any other state sends
                // a new praise.
                if(discover.getPraise_state() == 1){
                    cancelPraise(discover.getId());
                }else{
                    praise(discover.getId());
                }
                break;
            case R.id.ll_comment_lay:
                // A plain comment clears reply mode and replyUser, because
                // postComment decides whether to send a reply target from replyUser alone.
                replyMode = false;
                replyUser = null;
                // The panel is opened only when hidden, so repeated taps do not toggle the
                // keyboard closed again.
                if (editPanel.isPanelHidden()) {
                    editPanel.showPanel();
                    operationLayout.setVisibility(View.GONE);
                    editPanel.toggleKeyboard();
                    editPanel.requestInputFocus();
                }
                break;
            case R.id.tv_praise_count:
            case R.id.tv_praise_count_text:
                if (discover == null) break;
                Intent myPraise = new Intent(activity, PraiseListActivity.class);
                // The praise list screen receives the endpoint path with this post's id as the
                // discover_id query value.
                myPraise.putExtra("PRAISE_URL", "/discover/praises?discover_id=" + discover.getId());
                startActivity(myPraise);
                break;
            case R.id.siv_user_head:
                //进入用户主页
                startActivity(new Intent(activity, OtherUserHomeActivity.class).putExtra("USER_INFO", createUser));
                break;
            case R.id.v_blank:
                // Tapping the blank area closes the panel, its extra boards and the keyboard only
                // while the keyboard is active and the panel shown, then restores the operation
                // bar.
                if(editPanel.isKeyboardActive()&&editPanel.isPanelShown()){
                    editPanel.hidePanel();
                    editPanel.hideMorePanel();
                    editPanel.hideEmoBoard();
                    operationLayout.setVisibility(View.VISIBLE);
                    editPanel.hideKeyboard();
                }
                break;
        }
        // Runs after every click: blankView is shown exactly when the operation bar is not
        // visible, keeping the two in opposite states.
        switch (operationLayout.getVisibility()) {
            case View.VISIBLE:
                blankView.setVisibility(View.GONE);
                break;
            case View.INVISIBLE:
            case View.GONE:
                blankView.setVisibility(View.VISIBLE);
                break;
        }
        super.onClick(v);
    }

    /**
     * id acts as a cursor: a negative value clears the list and loads from the start; otherwise it
     * is the id of the last loaded comment, and the returned page is appended to comments.
     */
    private void loadComments(int id) {
        if (discover == null) return;
        if (id < 0) {   // -1 表示重新加载
            // The list is emptied and redrawn before the request, so a refresh shows no stale rows
            // while it waits.
            comments.clear();
            commentAdapter.notifyDataSetChanged();
        }
        String apiPath = "/discover/comments";
        String url = ApiRequestParams.apiUrl(apiPath);
        HttpRequest.RequestParams params = ApiRequestParams.discoverIdParams(discover.getId(), id);
        EmptyCallback callback = new EmptyCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(data);
                if(obj == null)return;
                JSONArray commentsArray = JsonUtils.getArray(obj, "comments");
                int length = JsonUtils.length(commentsArray);
                for (int i = 0; i < length; i++) {
                    JSONObject objectItem = JsonUtils.getObjectAt(commentsArray, i);
                    DiscoverComment item = new DiscoverComment();
                    item.setCreate_time(JsonUtils.getString(objectItem, "create_time"));
                    item.setId(JsonUtils.getInt(objectItem, "id"));
                    // Both users of each comment are built from their JSON objects; the reply
                    // button later reads create_user to set the reply target.
                    XUser toUser = new XUser(JsonUtils.getObject(objectItem, "to_user"));
                    XUser createUser = new XUser(JsonUtils.getObject(objectItem, "create_user"));
                    item.setTo_user(toUser);
                    item.setCreate_user(createUser);
                    item.setWmsg(JsonUtils.getString(objectItem, "wmsg"));
                    item.setReview(JsonUtils.getString(objectItem, "review"));
                    comments.add(item);
                }
                commentAdapter.notifyDataSetChanged();
                // Shows the count of loaded comments rather than the post's stored total; for
                // example, after pages of 10 and then 5 comments it shows 15.
                commentCountView.setText("" + comments.size());
                // This page's size is handed to XListUtils.finishLoading, which ends the list's
                // loading state.
                XListUtils.finishLoading(commentListView, length);
            }

            @Override
            public void onFailure(int code, String errorInfo) {
                // On failure only the loading state stops; comments already loaded stay in the
                // list.
                XListUtils.stopLoading(commentListView);
            }
        };
        presenter.get(activity, url, params, callback);
    }

    /**
     * Used only when the intent carried an id and no Discover; binding and the first comment load
     * wait for this response.
     */
    private void loadDiscover(int discoverId) {
        String apiPath = "/discover";
        String url = ApiRequestParams.apiUrl(apiPath);
        HttpRequest.RequestParams params = ApiRequestParams.idParams(discoverId);
        EmptyCallback callback = new EmptyCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(data);
                if(obj == null)return;
                JSONObject discoverObj = JsonUtils.getObject(obj, "discover");
                discover = Discover.parseFromJson(discoverObj,null);
                // A missing post, or one with neither media nor text, opens DataIsDeletedActivity
                // and finishes this screen; bindDiscover and loadComments still run below but
                // return at once when discover is null.
                if (discover==null || (TextUtils.isEmpty(discover.getMedia()) && TextUtils.isEmpty(discover.getWmsg()))) {
                    startActivity(new Intent(activity, DataIsDeletedActivity.class));
                    finish();
                }
                bindDiscover();
                loadComments(-1);
            }

            @Override
            public void onFailure(int code, String errorInfo) {
            }
        };
        presenter.get(activity, url, params, callback);
    }

    private void praise(int id) {
        String apiPath = "/discover/praise/create";
        String url = ApiRequestParams.apiUrl(apiPath);
        HttpRequest.RequestParams params = ApiRequestParams.idIfNonNegativeParams(id);
        EmptyCallback callback = new EmptyCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(data);
                if(obj == null)return;
                String messageStatus = JsonUtils.getString(obj, "message");
                // Only a "message" of "OK" counts as success; any other value shows the failure
                // toast and leaves local state unchanged.
                if ("OK".equals(messageStatus)) {
                    ToastUtils.show(activity, "点赞成功");
                    // The local Discover is updated and rebound instead of refetched, keeping
                    // icon, count and the next toggle choice in step; for example count 4 with
                    // state 0 becomes count 5 with state 1.
                    discover.setPraise_state(1);
                    discover.setPraise_count(discover.getPraise_count() + 1);
                    bindDiscover();
                } else {
                    ToastUtils.show(activity, "点赞失败，请稍后再试");
                }
            }

            @Override
            public void onFailure(int code, String errorInfo) {
            }
        };
        presenter.post(activity, url, params, callback);
    }

    private void cancelPraise(int id) {
        String apiPath = "/discover/praise/delete";
        String url = ApiRequestParams.apiUrl(apiPath);
        HttpRequest.RequestParams params = ApiRequestParams.idIfNonNegativeParams(id);
        EmptyCallback callback = new EmptyCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(data);
                if(obj == null)return;
                String messageStatus = JsonUtils.getString(obj, "message");
                if ("OK".equals(messageStatus)) {
                    ToastUtils.show(activity, "成功取消点赞");
                    // The reverse of praise: count 5 with state 1 becomes count 4 with state 0,
                    // and the header is rebound.
                    discover.setPraise_state(0);
                    discover.setPraise_count(discover.getPraise_count() - 1);
                    bindDiscover();
                } else {
                    ToastUtils.show(activity, "取消点赞失败，请稍后再试");
                }
            }

            @Override
            public void onFailure(int code, String errorInfo) {
            }
        };
        presenter.post(activity, url, params, callback);
    }

    @Override
    public void onLoadMore() {
        // The cursor is the id of the last comment in the adapter; with an empty list there is
        // nothing to page from, so the loading state is simply stopped.
        if (commentAdapter.getCount() > 0) {
            loadComments(commentAdapter.getItem(commentAdapter.getCount() - 1).getId());
        } else {
            XListUtils.stopLoading(commentListView);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh always restarts from the first page, discarding loaded comments.
        XListUtils.startRefresh(commentListView);
        loadComments(-1);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Raw positions count the headerCount header rows, so raw position 3 is comments index 1;
        // the shifted index is stored in morePopTools for onPopClick and deleteComment.
        position = position - headerCount;
        morePopTools.setPosition(position);
        DiscoverComment item = commentAdapter.getItem(position);
        if (item != null) {
            //删除和举报
            discoverSelected = false;
            // Same rule as for the post: another user's comment offers report, the current user's
            // own comment offers delete.
            if (!item.getCreate_user().getUserid().equals(currentUser.getUserid())) {
                morePopTools.updateVisibility(MorePopTools.V0_REPORT);
            } else {
                morePopTools.updateVisibility(MorePopTools.V1_DELETE);
            }
            morePopTools.showAtLocation(wholeLayout, Gravity.BOTTOM, 0, 0);
        }
        // Returns false, leaving the long-click event unconsumed.
        return false;
    }

    @Override
    public void onPopClick(View v) {
        // The stored position is written only by onItemLongClick, so discoverComment is consulted
        // only when discoverSelected is false.
        int mode = morePopTools.getPosition();
        DiscoverComment discoverComment = commentAdapter.getItem(mode);
        switch (v.getId()) {
            case R.id.ll_more_pop_delete:
                // The post is deleted straight away, while a comment first needs confirmation in a
                // dialog.
                if (discoverSelected) {
                    deleteDiscover(discover.getId());
                } else if (discoverComment!=null) {
                    Dialog dialog = DialogUtils.createConfirmDialog(activity, "删除评论", "确定删除这条评论吗",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteComment(morePopTools.getPosition());
                                }
                            });
                    // The dialog appears only when the current user wrote the comment or owns the
                    // post; in every other case the tap does nothing. On confirm, deleteComment
                    // reads the position from morePopTools again.
                    if (discoverComment.getCreate_user().getUserid().equals(currentUser.getUserid()) || createUser.getUserid().equals(currentUser.getUserid())) {
                        dialog.show();
                    }
                }
                break;
            case R.id.ll_more_pop_report:
                if (discoverSelected) {
                    // The report screen receives the id as a string plus a source type code; the
                    // post uses 5 and a comment uses 51.
                    startActivity(new Intent(activity, CreateIssueActivity.class).putExtra("SOURCE_ID_WITH_TYPE", ""
                            + discover.getId()).putExtra("SOURCE_TYPE", 5));
                } else if (discoverComment!=null) {
                    startActivity(new Intent(activity, CreateIssueActivity.class).putExtra("SOURCE_ID_WITH_TYPE", ""
                            + discoverComment.getId()).putExtra("SOURCE_TYPE", 51));
                }
                break;
        }
    }

    @Override
    public void onItemMore(View view, int position) {
        // Only the reply tap is handled; other views passed here are ignored.
        if (view.getId() == R.id.item_tv_reply) {
            if (editPanel.isPanelHidden()) {//处于未显示评论时  展开
                editPanel.showPanel();
                operationLayout.setVisibility(View.GONE);
                editPanel.toggleKeyboard();
                editPanel.requestInputFocus();
            }
            // Here position indexes comments directly, without the headerCount shift used in
            // onItemLongClick.
            DiscoverComment discoverComment = comments.get(position);
            // The stored replyUser makes every following postComment send this user's id as reply
            // target until the comment button clears it.
            replyUser = discoverComment.getCreate_user();
            editPanel.setInputHint("回复 " + ToastUtils.safeText(replyUser.displayNickName()));
            replyMode = true;
        }
    }

    @Override
    public void onSendCallBack(View v) {
        String message = editPanel.getInputText();
        // The link check runs first and the empty check second, so only non-empty text without a
        // link is posted.
        if (ToastUtils.containsLink(message)) {
            ToastUtils.show(activity, "不允许包含链接");
        } else {
            if (!TextUtils.isEmpty(message)) {
                postComment(discover.getId(), message);
            } else {
                ToastUtils.show(activity, "评论不能为空");
            }
        }
    }

    /**
     * mode is the comments index stored by onItemLongClick; the same index is used to remove the
     * row once the server answers.
     */
    private void deleteComment(int mode) {
        DiscoverComment discoverComment = commentAdapter.getItem(mode);
        String apiPath = "/discover/comment/delete";
        String url = ApiRequestParams.apiUrl(apiPath);
        HttpRequest.RequestParams params = ApiRequestParams.idIfNonNegative(discoverComment.getId());
        EmptyCallback callback = new EmptyCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(data);
                if(obj == null)return;
                String messageStatus = JsonUtils.getString(obj, "message");
                if ("OK".equals(messageStatus)) {
                    ToastUtils.show(activity, "删除评论成功");
                    // The row is removed by the index captured before the request; the comment
                    // count in the header is not changed here.
                    comments.remove(mode);
                    commentAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int code, String errorInfo) {
            }
        };
        presenter.post(activity, url, params, callback);
    }

    private void deleteDiscover(int id) {
        String apiPath = "/discover/delete";
        String url = ApiRequestParams.apiUrl(apiPath);
        // On success the screen finishes, so nothing here updates the header.
        HttpRequest.RequestParams params = ApiRequestParams.idIfValidOnly(id);
        EmptyCallback callback = new EmptyCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(data);
                if(obj == null)return;
                String messageStatus = JsonUtils.getString(obj, "message");
                if ("OK".equals(messageStatus)) {
                    ToastUtils.show(activity, "删除成功");
                    // Other observers of ObservableData are asked to refresh before this screen
                    // closes.
                    ObservableData.getInstance().postRefresh();//刷新
                    // 325 tells the list that opened this screen (UserStateActivity) to drop the row.
                    setResult(325);
                    finish();
                } else {
                    ToastUtils.show(activity, "删除失败，请稍后再试");
                }
            }

            @Override
            public void onFailure(int code, String errorInfo) {
            }
        };
        presenter.post(activity, url, params, callback);
    }

    private void postComment(int id, String message) {
        String apiPath = "/discover/comment/create";
        String url = ApiRequestParams.apiUrl(apiPath);
        // The reply target is replyUser's id when one is set and non-empty, otherwise an empty
        // string.
        HttpRequest.RequestParams params = ApiRequestParams.idMessageParams(id, message,
                replyUser != null && !TextUtils.isEmpty(replyUser.getUserid()) ? replyUser.getUserid() : "");
        EmptyCallback callback = new EmptyCallback() {
            @Override
            public void onSuccess(int code, String data) {
                if (activity == null) return;
                JSONObject obj = JsonUtils.parseObject(data);
                if(obj == null)return;
                String messageStatus = JsonUtils.getString(obj, "message");
                if ("OK".equals(messageStatus)) {
                    ToastUtils.show(activity, "评论成功");
                    // On success the input is cleared, the panel, boards and keyboard are closed,
                    // and the operation bar returns before new comments are fetched.
                    editPanel.setInputText("");
                    editPanel.hidePanel();
                    editPanel.hideMorePanel();
                    editPanel.hideEmoBoard();
                    editPanel.hideKeyboard();
                    operationLayout.setVisibility(View.VISIBLE);
                    //加载最后一条之后的新评论
                    int page = comments.size() > 0 ? comments.get(comments.size() - 1).getId() : -1;
                    loadComments(page);
                } else {
                    ToastUtils.show(activity, "评论失败！请稍后再试");
                }
            }

            @Override
            public void onFailure(int code, String errorInfo) {
            }
        };
        presenter.post(activity, url, params, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is handled, the camera request as the dialog text and openCamera
        // show; other codes do nothing beyond the super call.
        switch (requestCode) {
            case 0:
                if (!allPermissionsGranted(grantResults)) {
                    ShowMissingPermission.show(this, "温馨提示",
                            "苗木宝请求相机权限!", "取消", "确定");
                    ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                        @Override
                        public void call(int index) {
                            // Index 0 is the cancel button and only shows a toast; index 1 is the
                            // confirm button and opens this app's settings page.
                            switch (index) {
                                case 0:
                                    ToastUtils.show(DiscoverDetailActivity.this, "没有相关权限或被拒绝，请到设置中开启");
                                    break;
                                case 1:
                                    openAppSettings();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                } else {
                    // With every permission granted the camera is opened directly through the edit
                    // panel.
                    editPanel.openCamera();
                }
                break;
        }
    }

    /**
     * Returns true only when the array is non-empty and each entry equals PERMISSION_GRANTED; for
     * example {GRANTED, DENIED} gives false.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int res : grantResults) {
            // An empty result array counts as not granted.
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        // ACTION_APPLICATION_DETAILS_SETTINGS takes a "package:" URI, so this opens the system
        // details page for this app's own package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

}
