/*
 * Shows a paged feed of one user's posts under a header with that user's avatar, nickname and
 * cover, either for the signed-in user or for a user passed in the intent. initBasic decides
 * ownership and builds the views; initListener then binds the adapter, loads the first page and
 * sets up the picker popup and scroll listener; initData wires clicks and list callbacks. Paging
 * goes through loadDiscovers, with -1 meaning reset and any other value meaning continue after
 * that post id. A new cover goes from the popup to the gallery or camera, then through
 * onActivityResult, uploadImage and updateCover. Results from the detail and compose screens edit
 * the adapter in place, and notifications from the shared ObservableData trigger a reload at most
 * once per second.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.components.riv.RoundedImageView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.NewDiscoverAdapter;
import com.weltario.miaomubao.beans.Discover;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest.RequestParams;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.service.ObservableData;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserStateActivity extends BaseActivity implements XListView.IXListViewListener,
        AdapterView.OnItemClickListener, TitleClickListener, Observer {
    /**
     * Request code for the compose screen; onActivityResult dispatches on resultCode, so a new
     * post is recognised by result 317 and not by this value.
     */
    private final int sendRequestCode = 0x2b;
    /**
     * Type tag passed to Discover.parseFromJson for every row parsed in loadDiscovers.
     */
    private final String stateType = "MYSTATE";
    /**
     * List positions below this count belong to header rows; onItemClick subtracts it to get an
     * adapter index.
     */
    private final int headerCount = 2;
    private XListView listView;
    private RoundedImageView headImage;
    private TextView nicknameText;
    private ImageView coverImage, sendButton;
    /**
     * Handed to the adapter's constructor; loadDiscovers appends parsed rows here and then
     * notifies the adapter.
     */
    private List<Discover> discoverList = new ArrayList<>();
    private NewDiscoverAdapter discoverAdapter;
    private RelativeLayout emptyLayout;
    private View separatorLine;
    private PopupWindow pickImagePopup;
    private DuTitleNormal titleBar;
    private String picturePath;
    private int pageIndex = 0;
    /**
     * Last first-visible position seen by the scroll listener, compared with the new one to tell
     * the scroll direction.
     */
    private int lastFirstVisibleItem = 0, lastFirstChildTop = 0;
    /**
     * True when no user came in the intent or the passed user has the signed-in user's id; it
     * gates the send button, history notices, cover picking, the empty layout and the scroll
     * listener.
     */
    private boolean isOwnState = true;
    /**
     * Each flag allows one hide or show animation at a time; starting a hide clears
     * canHideSendButton, and only the end of a show animation sets it back, and the reverse for
     * canShowSendButton.
     */
    private boolean canShowSendButton = true, canHideSendButton = true;
    /**
     * Whose feed is shown: the intent's user, or the signed-in user loaded from shared
     * preferences.
     */
    private XUser user;
    // 后台Service观察者
    private ObservableData observableData;
    // 上次刷新时间
    private long lastUpdateTime;
    /**
     * Static, so the last uploaded cover URL outlives this instance and is shared by all
     * instances.
     */
    private static String cachedCoverUrl;
    /**
     * Permissions checked before the camera is opened from the picker popup.
     */
    protected String[] permissions = new String[]{Manifest.permission.CAMERA};

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // Must be matched by deleteObserver in onDestroy, or the shared instance keeps a reference
        // to a destroyed activity.
        observableData = ObservableData.getInstance();
        observableData.addObserver(this);
        titleBar = DuTitleNormal.create(this, this);
        titleBar.getLeftIcon().setImageResource(R.drawable.icon_back);
        titleBar.getRightestText().setTextColor(getResources().getColor(R.color.green_g155_main));
        titleBar.getTitleView().setTextColor(getResources().getColor(R.color.rgb_303030));
        titleBar.setDividerVisible(true);
        sendButton = findViewById(R.id.iv_send);
        emptyLayout = findViewById(R.id.rl_empty);
        sendButton.setOnClickListener(this);
        // Null when the screen is opened for the signed-in user's own feed.
        user = (XUser) this.getIntent().getSerializableExtra("INTENT_USER_INFO_ONLY_FROM_OTHER");
        // find view
        listView = findViewById(R.id.xlv_friends_state);
        View header = this.getLayoutInflater().inflate(R.layout.header_friends_state, null);
        // Added here, before initListener sets the adapter, because older ListView versions reject
        // header views added after setAdapter.
        listView.addHeaderView(header);
        headImage = header.findViewById(R.id.siv_user_head);
        nicknameText = header.findViewById(R.id.tv_nickname);
        coverImage = header.findViewById(R.id.iv_user_cover);
        separatorLine = header.findViewById(R.id.v_son_of_bitch_line);
        // Top: tv new notice
        View noticeText = header.findViewById(R.id.tv_new_notices);
        noticeText.setVisibility(View.GONE);
        discoverAdapter = new NewDiscoverAdapter(activity, discoverList);
        // No intent user means the signed-in user's own feed, filled from stored preferences into
        // a fresh object.
        if (user == null) {
            isOwnState = true;
            user = new XUser();
            SharedPrefsUtil.loadObject(activity, user);
            titleBar.setTitleText("我的动态");
            titleBar.setRightestText("历史通知");
            header.findViewById(R.id.ll_send_new).setOnClickListener(this);
        } else {
            isOwnState = false;
            titleBar.setTitleText("所有动态");
            XUser obj = new XUser();
            SharedPrefsUtil.loadObject(activity, obj);
            // Matching ids restore the own-feed features, but the title keeps its "all posts" text
            // and the inline compose row below stays hidden.
            if (obj.getUserid().equals(user.getUserid())) {
                titleBar.setRightestText("历史通知");
                isOwnState = true;
            }
            // 他人动态页面不是'我的动态'
            header.findViewById(R.id.ll_send_new).setVisibility(View.GONE);
        }
        // Only the floating send button follows isOwnState here; the other own-feed features check
        // the flag later.
        if (isOwnState) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * A positive direction hides the send button by sliding it up, a negative one shows it by
     * sliding it down, and zero does nothing. The visibility only changes when the animation ends,
     * so the button stays visible and clickable while it slides away.
     */
    private void toggleSendButton(int selectedDirection) {
        if (selectedDirection > 0) {
            if (sendButton.getVisibility() == View.VISIBLE) {
                if (!canHideSendButton) return;
                canHideSendButton = false;
                // The cast throws ClassCastException unless the animation resource's root element
                // is a translate.
                TranslateAnimation translateAnim = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.translate_up);
                sendButton.startAnimation(translateAnim);
                translateAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only once the slide-up finishes is a show animation allowed again.
                        sendButton.setVisibility(View.GONE);
                        canShowSendButton = true;
                    }
                });
            }
        } else if (selectedDirection < 0) {
            if (sendButton.getVisibility() == View.GONE) {
                if (!canShowSendButton) return;
                canShowSendButton = false;
                TranslateAnimation translateAnim = (TranslateAnimation) AnimationUtils.loadAnimation(activity, R.anim.translate_down);
                sendButton.startAnimation(translateAnim);
                translateAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only once the slide-down finishes is a hide animation allowed again.
                        sendButton.setVisibility(View.VISIBLE);
                        canHideSendButton = true;
                    }
                });
            }
        }
    }

    /**
     * The update endpoint takes the whole profile, so nickname, signature and avatar are sent
     * unchanged beside the new cover URL.
     */
    private void updateCover(final String coverUrl) {
        RequestParams requestParams = HttpClientManager.newRequest();
        requestParams.put("nickname", user.getNickname());
        requestParams.put("signature", user.getSignature());
        requestParams.put("avatar", user.getAvatar()); // 此处传递原Avatar
        requestParams.put("cover", coverUrl);

        presenter.post(activity,
                ApiRequestParams.apiUrl("/user/update"),
                requestParams, new EmptyCallback() {
                    // Callback: 更新失败
                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        ToastUtils.showToast(activity, "修改头像失败！请稍后再试！");
                    }

                    // Callback: json数据解析
                    @Override
                    public void onSuccess(int statusCode, String content) {
                        // The response may arrive after the screen has gone, so nothing is touched
                        // then.
                        if (activity == null) return;
                        JSONObject json = JsonUtils.parseObject(content);
                        if (json == null) return;
                        String msg = JsonUtils.getString(json, "message");
                        // Only a message of "OK" counts as success; any other message is ignored
                        // without a toast.
                        if ("OK".equals(msg)) {
                            ToastUtils.showToast(activity, "修改成功！");
                            // coverImage already shows the local bitmap set in onActivityResult,
                            // so only the stored user is updated here, in memory and then in
                            // preferences.
                            user.setCover(coverUrl);
                            SharedPrefsUtil.saveObjectAsync(activity, user);
                        }
                    }
                });
    }

    @Override
    protected void initListener() {
        // Expects initBasic to have run, since listView, the header and the adapter are all
        // created there.
        listView.setAdapter(discoverAdapter);
        showUserInfo();
        // -1 asks loadDiscovers for a fresh first page.
        loadDiscovers(-1);
        // picturePath must exist before any camera intent is built from it in onClick or after a
        // permission grant.
        initPathAndPopup();
        // The listener is only installed for an own feed, so isOwnState must already be settled by
        // initBasic.
        setScrollListener();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_user_state;
    }

    /**
     * 所有权限都已授予时返回true
     */
    private boolean allGranted(int[] grantResults) {
        // An empty result array, from a cancelled request, counts as not granted.
        if (grantResults.length == 0)
            return false;
        // A single denied entry fails the whole request; for example {GRANTED, DENIED} returns
        // false.
        for (int granResult : grantResults) {
            if (PackageManager.PERMISSION_GRANTED != granResult)
                return false;
        }
        return true;
    }

    /**
     * Asks for whatever is still denied with request code 0, whose answer arrives in
     * onRequestPermissionsResult; the camera opens here only if nothing is denied.
     */
    private void requestPermissionsOrStart(String... permissions) {
        List<String> deniedList = getDeniedPermissions9(permissions);
        if (deniedList != null && deniedList.size() > 0) {
            ActivityCompat.requestPermissions(this, (String[]) deniedList.toArray(new String[deniedList.size()]), 0);
            return;
        }

        // 已全被允许，则走相机
        startActivityForResult(ToastUtils.getCameraIntent(picturePath), 0x11);
    }

    /**
     * A permission is listed if it is not granted or the platform suggests showing a rationale for
     * it; the list is never null, only possibly empty.
     */
    private List<String> getDeniedPermissions9(String[] permissions) {
        List<String> deniedList = new ArrayList<>();

        for (String pms : permissions) {
            if (ContextCompat.checkSelfPermission(this, pms) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, pms)) {
                deniedList.add(pms);
            }
        }

        return deniedList;
    }

    /**
     * The popup gets this activity as click listener, so its take, pick and cancel buttons all
     * arrive in onClick.
     */
    private void initPathAndPopup() {
        picturePath = ToastUtils.createImagePath(activity, 0);
        pickImagePopup = ToastUtils.createPickImagePopup(activity, this);
    }

    /**
     * 显示用户信息
     */
    private void showUserInfo() {
        // initBasic always assigns user, so this check only matters if the calling order changes.
        if (user != null) {
            imageLoader.displayImage(user.getAvatar(), headImage, AppConstants.meHeadOptions);
            imageLoader.displayImage(user.getCover(), coverImage,
                    ImageOptions.buildOptions(R.drawable.dynamic_bg_default, false));
            nicknameText.setText(user.getNickname());
        }
    }

    /**
     * 加载用户动态
     *
     * @param messageId 分页加载时的参数，表示当前显示的ListView最后一条的id
     */
    private void loadDiscovers(final int messageId) {
        // A negative id clears the list and adapter and resets the page index; a real id keeps the
        // current rows and pages on from that post.
        if (messageId < 0) {
            discoverList.clear();
            discoverAdapter.clearItems();
            pageIndex = 0;
        } else if (user == null) {
            return;
        }

        final String url = ApiRequestParams.apiUrl("/user/discovers");
        // Filters the request by the paging post id and the shown user's id.
        RequestParams requestParams = ApiRequestParams.userIdFilterParams(messageId, user.getUserid());

        presenter.get(activity, url, requestParams, new CollectingCallback<Discover>() {
            @Override
            public void onMessage(String content) {
                // Rows parsed here are recorded with add() as well as appended, so onSuccess can
                // take exactly these rows back out with removeFrom before adding the network rows.
                JSONObject data = JsonUtils.parseObject(content);
                JSONArray discoversJSONArray = JsonUtils.getArray(data, "discovers");
                int rowCount = JsonUtils.length(discoversJSONArray);
                for (int i = 0; i < rowCount; i++) {
                    Discover discover = Discover.parseFromJson(JsonUtils.getObject(discoversJSONArray, i), stateType);
                    add(discover);
                    discoverList.add(discover);
                }
                discoverAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int errorNo, String strMsg) {
                // On failure the load indicator is stopped and the separator is set from what the
                // adapter already holds.
                XListUtils.stopLoad(listView);
                updateEmptyState();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                // Rows delivered earlier by onMessage are removed before the network rows are added.
                // Otherwise a cached page would show twice.
                removeFrom(discoverList);
                // 先删后添加
                discoverAdapter.notifyDataSetChanged();

                // After removing the early rows, a late response for a closed screen or an
                // unparseable body adds nothing.
                if (activity == null) return;
                JSONObject data = JsonUtils.parseObject(content);
                if (data == null) return;
                JSONArray discoversJSONArray = JsonUtils.getArray(data, "discovers");
                int rowCount = JsonUtils.length(discoversJSONArray);
                for (int i = 0; i < rowCount; i++) {
                    Discover discover = Discover.parseFromJson(JsonUtils.getObject(discoversJSONArray, i), stateType);
                    discoverList.add(discover);
                }
                // The empty layout is only toggled on an own feed; another user's empty feed never
                // shows it.
                if (isOwnState) {
                    if (discoverList.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                    }
                }
                //联网后刷新
                discoverAdapter.notifyDataSetChanged();
                // listview加载数据
                XListUtils.finishLoad(listView, rowCount);
                updateEmptyState();
            }
        });
    }

    /**
     * The header separator is shown only while the adapter has at least one row.
     */
    private void updateEmptyState() {
        if (discoverAdapter.getCount() == 0)
            separatorLine.setVisibility(View.GONE);
        else
            separatorLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDuTitleClicked(View view) {
        // History notices exist only for an own feed; for others a title click does nothing here.
        if (isOwnState) {
            // 查看历史通知
            startActivity(new Intent(activity, DiscoverNewsActivity.class));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // header
        if (position < headerCount)
            return;
        // With two header rows, list position 2 becomes adapter index 0.
        position -= headerCount;
        // The adapter index doubles as the request code, so a detail screen returning 325 lets
        // onActivityResult remove that row; tapping position 5 gives index 3 and a later
        // removeAt(3).
        startActivityForResult(new Intent(activity,
                        DiscoverDetailActivity.class)
                        .putExtra(DiscoverDetailActivity.DISCOVER_INFO_EXTRA,
                                discoverAdapter.getItem(position)),
                position);
    }

    @Override
    public void onRefresh() {
        // Paging may have been disabled after a short page, so a refresh turns it back on before
        // reloading.
        listView.setPullLoadEnable(true);
        loadDiscovers(-1);
    }

    @Override
    public void onLoadMore() {
        if (discoverAdapter.getCount() > 0) {
            // The id of the last loaded post is the paging cursor for the next page.
            int id = discoverAdapter.getItem(discoverAdapter.getCount() - 1)
                    .getId();
            loadDiscovers(id);
        } else {
            // With nothing loaded there is no cursor, so the footer is just stopped.
            XListUtils.stopLoad(listView);
            updateEmptyState();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_send:
            case R.id.ll_send_new:
                // The send button and the inline compose row open the same compose screen.
                startActivityForResult(new Intent(activity,
                        SendMyStateActivity.class), sendRequestCode);
                activity.overridePendingTransition(R.anim.activity_int,
                        R.anim.activity_out);
                break;
            case R.id.siv_user_head:
                // 查看大图
                startActivity(new Intent(activity, ShowImageActivity.class)
                        .putExtra(ShowImageActivity.EXTRA_URL, user.getAvatar()));
                break;
            case R.id.iv_user_cover:
                // Only the owner may change the cover; on other feeds a tap on the cover does
                // nothing.
                if (isOwnState) {
                    if (pickImagePopup != null && !pickImagePopup.isShowing()) {
                        pickImagePopup.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
                    }
                }
                break;
            case R.id.tv_pickImage:
                // do select image
                startActivityForResult(new Intent(activity,
                        PickMultiPictureActivity.class),
                        7101);
                if (pickImagePopup.isShowing())
                    pickImagePopup.dismiss();
                break;
            case R.id.tv_cancel:
            case R.id.v_pick_img_pop_blank:
                if (pickImagePopup.isShowing())
                    pickImagePopup.dismiss();
                break;
            case R.id.tv_takeImage:
                // With the camera already granted it opens at once; the camera writes to
                // picturePath, which onActivityResult reads back.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(ToastUtils.getCameraIntent(picturePath),
                            0x11);
                } else {
                    // Otherwise the permission flow takes over, and the camera opens from
                    // onRequestPermissionsResult if access is granted.
                    requestPermissionsOrStart(permissions);
                }

                // The popup closes now whichever branch ran, so a permission dialog shows without
                // it.
                if (pickImagePopup.isShowing())
                    pickImagePopup.dismiss();
                break;
            default:
                // Clicks not handled here go to the base class.
                super.onClick(view);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode = position

        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug("----------------   requestCode = " + requestCode + "   resultCode = " + resultCode);
        // Dispatches on resultCode: RESULT_OK carries a new cover picture, 325 a deleted post and
        // 317 a newly sent post.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // Any request other than 7101 is taken to be the camera, whose image sits at
                // picturePath.
                String path = picturePath;
                Bitmap bitmap = null;
                if (requestCode == 7101) {
                    path = data.getStringExtra("RESULT_SINGLE_PICTURE");
                    LogUtils.debug("----------------   path = " + path);
                } else {
                    LogUtils.debug("----------------   path = " + path);
                }
                // Only a decodable image goes on: it is shown at once, a compressed copy is
                // written, and that copy's path is uploaded.
                bitmap = ToastUtils.decodeBitmap(path);
                if (bitmap != null) {
                    coverImage.setImageBitmap(bitmap);
                    path = ToastUtils.compressImage(activity, bitmap, path, 87);
                    uploadImage(path);
                }
                break;
            case 325:
                // 删除动态
                discoverAdapter.removeAt(requestCode);
                break;
            case 317:
                // The new post is rebuilt field by field from the "bundle" extra and inserted at
                // the top.
                Discover discover = new Discover();
                Bundle bundle = data.getBundleExtra("bundle");
                discover.setId(bundle.getInt("id"));
                discover.setWmsg(bundle.getString("wmsg"));
                discover.setMedia(bundle.getString("media"));
                discover.setType(bundle.getInt("type"));
                discover.setLongitude(bundle.getDouble("longitude"));
                discover.setLatitude(bundle.getDouble("latitude"));
                discover.setAddress(bundle.getString("address"));
                discover.setCreate_time(bundle.getString("create_time"));
                try {
                    // The creator is the signed-in user from preferences; if loading fails the
                    // error is logged and the post is still inserted without a creator.
                    XUser user = new XUser();
                    SharedPrefsUtil.loadObject(activity, user);
                    discover.setCreate_user(user);
                } catch (Exception e) {
                    LogUtils.error("Discover Error: " + e.getMessage());
                }
                discoverAdapter.addItem(0, discover);
                break;
            default:
                break;
        }
        // Runs after every result, including ones that changed nothing.
        discoverAdapter.notifyDataSetChanged();
    }

    /**
     * Scroll direction comes from the change in first visible position: moving from 3 to 4 hides
     * the send button, and moving from 4 to 2 shows it.
     */
    private void setScrollListener() {
        // 自身动态才设置监听，根据滑动控制发布按钮的显示隐藏
        if (isOwnState) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view,
                                     int firstVisibleItem,
                                     int visibleItemCount,
                                     int totalItemCount) {
                    // With no child yet, nothing is recorded, so the first real scroll compares
                    // against the starting value of 0.
                    if (view.getChildAt(0) != null) {
                        int top = view.getChildAt(0).getTop();
                        if (firstVisibleItem != lastFirstVisibleItem) {
                            if (firstVisibleItem > lastFirstVisibleItem) {
                                // 往下浏览
                                toggleSendButton(1);
                            } else { // firstVisibleItem < lastFirstVisibleItem
                                toggleSendButton(-1);
                            }
                            lastFirstChildTop = top;
                        }
                        // Updated on every callback so the next change is compared with the latest
                        // position.
                        lastFirstVisibleItem = firstVisibleItem;
                    }
                }
            });
        }
    }

    @Override
    protected void initData() {
        // The avatar and cover live in the list header, and their taps reach onClick through these
        // listeners.
        coverImage.setOnClickListener(this);
        headImage.setOnClickListener(this);

        // Pull-to-refresh and load-more call back into onRefresh and onLoadMore through the
        // XListView listener set below.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(this);
        listView.setXListViewListener(this);
    }

    /**
     * Uploads the compressed image file; the URL the server returns is then saved as the cover
     * through updateCover.
     */
    private void uploadImage(String url) {
        ToastUtils.showLoading(activity, "图片上传中……");
        RequestParams params = ApiRequestParams.uploadFilePathParams(url);
        LogUtils.debug(params.toString());
        presenter.post(activity,
                ApiRequestParams.apiUrl("/user/image/upload"), params, new EmptyCallback() {
                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        ToastUtils.showToast(activity, "图片上传失败请稍后再试");
                        ToastUtils.hideLoading(activity);
                    }

                    @Override
                    public void onSuccess(int statusCode, String content) {
                        if (activity == null) return;
                        JSONObject data = JsonUtils.parseObject(content);
                        if (data == null) return;
                        // The returned "image" value is kept in the static field and sent on as
                        // the new cover.
                        cachedCoverUrl = JsonUtils.getString(data, "image");
                        updateCover(cachedCoverUrl);
                        ToastUtils.hideLoading(activity);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addObserver in initBasic.
        observableData.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        int id;
        Message message = (Message) data;
        long currentTime = Calendar.getInstance().getTimeInMillis();
        long timeDiff = currentTime - lastUpdateTime;
        if (timeDiff > 1000L) {
            lastUpdateTime = currentTime;
            switch (message.what) {
                case 1:
                    id = -1;
                    loadDiscovers(id);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (!allGranted(grantResults)) {
                // 引导用户至设置页手动授权
                DialogUtils.ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int clickIndex) {
                        if (clickIndex == 0) {
                            // Cancel
                            if (pickImagePopup.isShowing())
                                pickImagePopup.dismiss();
                        } else if (clickIndex == 1) {
                            // Confirm
                            openAppSettings();
                        }
                    }
                });
            } else {
                // Access granted, so the camera opens as if the permission had been there from the
                // start.
                startActivityForResult(ToastUtils.getCameraIntent(picturePath),
                        0x11);
            }
        }
    }

    @Override
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }
}
