/*
 * Friends' feed screen. Its list header shows the cached user's cover, avatar and nickname, plus
 * an unread-notice badge read from UserCountManager. loadDiscovers fetches "FRIEND" posts: items
 * that arrive through onMessage are collected, then removed in onSuccess before the server's items
 * are added. A negative id clears the list for a refresh, and the last item's id pages further.
 * Tapping the cover opens a picker popup; a photo from the camera (request 17, gated on the camera
 * permission) or the picker (7101) is shown, compressed, uploaded, and its returned URL saved as
 * the user's cover. Scrolling fades the title bar from transparent to white.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.components.xlist.XListUtils;
import com.weltario.components.xlist.XListView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.DiscoverAdapter;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.api.HttpClientManager;
import com.weltario.miaomubao.api.ImageOptions;
import com.weltario.miaomubao.net.http.CollectingCallback;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest.RequestParams;
import com.weltario.miaomubao.beans.Discover;
import com.weltario.miaomubao.beans.XUser;
import com.weltario.miaomubao.pub.AppConstants;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.SharedPrefsUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.title.DuTitleNormal;
import com.weltario.miaomubao.utils.title.TitleClickListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsStateActivity extends BaseActivity implements
        XListView.IXListViewListener, CountListener, TitleClickListener {

    /**
     * Request code used when the title bar's right text starts SendMyStateActivity.
     */
    private final int sendStateRequestCode = 317;
    /**
     * Passed to Discover.parseFromJson for every post parsed in loadDiscovers.
     */
    private final String discoverType = "FRIEND";
    private final int loadType = 2;

    private View headerView;
    private XListView listView;
    private ImageView coverImage;
    private TextView newNoticesView;
    private RoundedImageView avatarView;
    private TextView nicknameView;
    private DuTitleNormal titleBar;
    private View dividerLine;

    /**
     * This list is the adapter's backing list. It is changed in place and followed by
     * notifyDataSetChanged; assigning a new list to the field would detach it from the adapter.
     */
    private List<Discover> discovers = new ArrayList<>();
    private DiscoverAdapter adapter;
    /**
     * Loaded from shared preferences in initBasic. It supplies the header data and the profile
     * fields that are resent along with a cover change.
     */
    private XUser user;

    /**
     * 拍照或从相册选图设置封面
     */
    private String cameraPath;
    /**
     * Server URL of the most recently uploaded cover image, as returned by the upload request.
     */
    private String uploadedImageUrl;
    private PopupWindow pickPopup;
    protected String[] cameraPermissions = {Manifest.permission.CAMERA};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friends_state;
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        // 标题栏
        titleBar = DuTitleNormal.create(this, this);
        titleBar.setTitleText("苗友圈");
        titleBar.setTitleColor(getResources().getColor(R.color.white));
        titleBar.setRightestText("发布动态");
        titleBar.setRightestTextColor(getResources().getColor(R.color.green_g155_main));
        titleBar.setDividerVisible(false);
        // Lets the title bar sit below the status bar in immersive mode.
        ImmersionBar.setTitleBar(activity, titleBar.getLayout());

        // Starts fully transparent because the list opens at its top, with the cover behind the
        // title bar.
        updateTitleAlpha(0f);

        // 列表
        listView = (XListView) findViewById(R.id.xlv_friends_state);
        headerView = getLayoutInflater().inflate(R.layout.header_friends_state,
                null);
        avatarView = (RoundedImageView) headerView.findViewById(R.id.siv_user_head);
        nicknameView = (TextView) headerView.findViewById(R.id.tv_nickname);
        newNoticesView = (TextView) headerView.findViewById(R.id.tv_new_notices);
        // The header's own send entry is hidden. Posting goes through the title bar's right text,
        // which opens SendMyStateActivity in onDuTitleClicked.
        headerView.findViewById(R.id.ll_send_new).setVisibility(View.GONE);
        coverImage = (ImageView) headerView.findViewById(R.id.iv_user_cover);
        dividerLine = (View) headerView.findViewById(R.id.v_son_of_bitch_line);
        // Clicks on these three views, and on the picker popup's buttons, are all handled in
        // onClick below.
        coverImage.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        newNoticesView.setOnClickListener(this);

        adapter = new DiscoverAdapter(activity, discovers);
        // 封面与头像
        user = new XUser();
        // Fills the new XUser from shared preferences. This must run before bindUserInfo in
        // initListener reads its fields.
        SharedPrefsUtil.loadObject(activity, user);

        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(headerView);
        XListUtils.init(listView, this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
                true, true));

        // 相机拍照或选择文件设置封面
        cameraPath = ToastUtils.createImagePath(activity, 0);
        pickPopup = ToastUtils.createPickImagePopup(activity, this);
    }

    @Override
    protected void initListener() {
        bindUserInfo();
        // A negative id loads the first page and clears anything already in the list.
        loadDiscovers(-1);
        // Registers for count changes so that onUpdated can refresh the badge. The listener is
        // removed in onDestroy.
        UserCountManager.getInstance().init(activity).addListener(this);
    }

    @Override
    protected void initData() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Alpha is (title window y − cover window y) / (cover bottom − title height).
                // Example: cover bottom 600, title height 100, title at window y 0, cover scrolled
                // to y −250 gives offsetY 250, denominator 500, so alpha is 0.5.
                int[] topLocation = new int[]{0, 0};
                int coverBottom = coverImage.getBottom();

                int[] titleLocation = new int[]{0, 0};
                titleBar.getLayout().getLocationInWindow(titleLocation);

                coverImage.getLocationInWindow(topLocation);
                float offsetY = titleLocation[1] - topLocation[1];
                float denominator = coverBottom - titleBar.getLayout().getHeight();
                float alpha = offsetY * 1.0f / denominator;

                // Values below 0.15 snap to 0, so small drags keep the bar fully transparent. When
                // the cover's window is not visible, the bar is forced opaque. Alpha can exceed 1,
                // and updateTitleAlpha treats anything above 0.99 as opaque.
                if (coverImage.getWindowVisibility() == View.VISIBLE) {
                    alpha = alpha < 0.15 ? 0f : alpha;
                } else {
                    alpha = 1f;
                }

                updateTitleAlpha(alpha);
            }

        });
    }


    /**
     * 向服务器上传封面图片
     *
     * @param path 上传文件本地绝对路径
     */
    private void uploadImage(final String path) {
        // The loading dialog is dismissed on failure, or in onSuccess after a reply that parses.
        ToastUtils.showLoading(activity, "图片上传中……");
        RequestParams params = ApiRequestParams.uploadFilePathParams(path);
        presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"),
                params, new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        if (activity == null) {
                            return;
                        }
                        JSONObject jsonObject = JsonUtils.parseObject(response);
                        if (jsonObject == null) {
                            return;
                        }
                        // The returned "image" URL feeds straight into updateCover, so changing
                        // the cover is a second request chained after the upload.
                        uploadedImageUrl = JsonUtils.getString(jsonObject, "image");
                        updateCover(uploadedImageUrl);
                        ToastUtils.dismissLoading(activity);
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        ToastUtils.show(activity, "图片上传失败！请稍后再试");
                        ToastUtils.dismissLoading(activity);
                    }
                }
        );
    }

    /**
     * 向服务器请求修改封面
     *
     * @param cover 请求接口参数：封面url
     */
    private void updateCover(final String cover) {
        // The update request carries the current nickname, signature and avatar alongside the new
        // cover. A null signature is sent as an empty string.
        String signature = user.getSignature();
        if (signature == null) {
            signature = "";
        }
        RequestParams params = HttpClientManager.newRequest();
        params.put("nickname", user.getNickname());
        params.put("signature", signature);
        params.put("avatar", user.getAvatar());
        params.put("cover", cover);
        presenter.post(activity,
                ApiRequestParams.apiUrl("/user/update"),
                params, new EmptyCallback() {

                    @Override
                    public void onSuccess(int statusCode, String response) {
                        if (activity == null) {
                            return;
                        }
                        JSONObject jsonObject = JsonUtils.parseObject(response);
                        if (jsonObject == null) {
                            return;
                        }
                        String message = JsonUtils.getString(jsonObject, "message");
                        if ("OK".equals(message)) {
                            ToastUtils.show(activity, "修改背景成功！");
                            // The local copy is changed only after an "OK" reply. It is then saved
                            // in the background so that the next load of XUser sees the new cover.
                            user.setCover(cover);
                            SharedPrefsUtil.saveObjectAsync(activity, user);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String error_msg) {
                        ToastUtils.show(activity, "修改背景失败！请稍后再试");
                    }
                });
    }

    private void loadDiscovers(final int discoverId) {
        // A negative id means refresh: the list is emptied before the request so new results
        // replace it. A non-negative id is the last item's id from onLoadMore, and the results are
        // appended.
        if (discoverId < 0) { // 刷新时discovers有变
            discovers.clear();
            adapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/discovers");
        RequestParams params = ApiRequestParams.idOptionalParams(discoverId);
        presenter.get(activity, url, params, new CollectingCallback<Discover>() {

            // 先显示缓存的数据，并记录下来以便请求成功后替换
            @Override
            public void onMessage(String response) {
                // Each item here is added to the list and also recorded with collect, so that
                // onSuccess can take it out again.
                JSONArray discoverArray = JsonUtils.getArray(JsonUtils.parseObject(response), "discovers");
                int arrayCount = JsonUtils.length(discoverArray);
                for (int i = 0; i < arrayCount; i++) {
                    Discover discover = Discover.parseFromJson(JsonUtils.getObject(discoverArray, i), discoverType);
                    collect(discover);
                    discovers.add(discover);
                }
                adapter.notifyDataSetChanged();
                XListUtils.onLoadFinished(listView, arrayCount);

                // The divider is hidden while the list is empty and shown otherwise. Each of the
                // three callbacks repeats this check.
                if (adapter.getCount() == 0) {
                    dividerLine.setVisibility(View.GONE);
                } else {
                    dividerLine.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, String response) {
                // Runs before the activity and parse checks, so collected items are dropped even
                // when the reply is then ignored. Example: if 10 collected items are showing and
                // the server returns 10, the list ends with 10 items, not 20.
                removeFrom(discovers);

                if (activity == null) {
                    return;
                }
                JSONObject jsonObject = JsonUtils.parseObject(response);
                if (jsonObject == null) {
                    return;
                }
                JSONArray discoverArray = JsonUtils.getArray(jsonObject, "discovers");
                int arrayCount = JsonUtils.length(discoverArray);
                for (int i = 0; i < arrayCount; i++) {
                    JSONObject discoverObject = JsonUtils.getObject(discoverArray, i);
                    Discover discover = Discover.parseFromJson(discoverObject, discoverType);
                    discovers.add(discover);
                }
                adapter.notifyDataSetChanged();
                XListUtils.onLoadFinished(listView, arrayCount);

                if (adapter.getCount() == 0) {
                    dividerLine.setVisibility(View.GONE);
                } else {
                    dividerLine.setVisibility(View.VISIBLE);
                }

                // Loading the feed resets the count stored at countKeys[5] to 0. UserCountManager
                // is then asked to notify, with this activity passed as the source.
                UserCountManager.getInstance().init(activity)
                        .saveCount(UserCountManager.countKeys[5], 0);
                UserCountManager.getInstance().notifyOthers(FriendsStateActivity.this);
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                // The list is told the load failed when collecting is disabled, or when the
                // collected count is no greater than the list size.
                if (!isEnabled() || size() <= discovers.size()) {
                    XListUtils.onLoadFailed(listView);
                }
                if (adapter.getCount() == 0) {
                    dividerLine.setVisibility(View.GONE);
                } else {
                    dividerLine.setVisibility(View.VISIBLE);
                }
            }

        });
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_user_cover:
                // The null and isShowing checks stop the popup from being shown twice.
                if (pickPopup != null && !pickPopup.isShowing()) {
                    pickPopup.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.siv_user_head:
                // Tapping the avatar shows the cached avatar URL full-screen.
                startActivity(new Intent(activity, ShowImageActivity.class)
                        .putExtra(ShowImageActivity.EXTRA_URL, user.getAvatar()));
                break;

            case R.id.tv_new_notices:
                startActivity(new Intent(activity, DiscoverNewsActivity.class));
                // Only the badge view is hidden here; the stored count itself is not changed in
                // this method.
                newNoticesView.setVisibility(View.GONE);
                break;

            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if (pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                break;
            case R.id.tv_takeImage:
                if (pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                // The camera starts only once the permission is granted. Otherwise a request is
                // made, and onRequestPermissionsResult starts the same camera intent with request
                // code 17.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(cameraPermissions);
                } else {
                    startActivityForResult(ToastUtils.getCameraIntent(cameraPath),
                            17);
                }
                break;
            case R.id.tv_pickImage:
                if (pickPopup.isShowing()) {
                    pickPopup.dismiss();
                }
                // The picker returns its image path under RESULT_SINGLE_PICTURE, which
                // onActivityResult reads when the request code is 7101.
                startActivityForResult(new Intent(activity, PickMultiPictureActivity.class),
                        7101);
                break;
        }
    }

    private void requestPermissions(String... permissions) {
        List<String> permissionList = findUngrantedPermissions(permissions);
        // Request code 0 matches the check in onRequestPermissionsResult. If nothing needs
        // requesting, the camera opens directly.
        if (permissionList != null && permissionList.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    permissionList.toArray(new String[permissionList.size()]), 0);
        } else {
            startActivityForResult(ToastUtils.getCameraIntent(cameraPath),
                    17);
        }
    }

    private List<String> findUngrantedPermissions(String... permissions) {
        List<String> ungrantedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int checkSelfPermission = ContextCompat.checkSelfPermission(this, permission);
            // A permission is added if it is not granted, or if the system suggests showing a
            // rationale for it; either condition is enough.
            if (checkSelfPermission != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ungrantedPermissions.add(permission);
            }
        }
        return ungrantedPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // On a denial, a dialog offers two choices. Choice 0 closes the picker popup, and
            // choice 1 opens this app's settings page.
            if (!allGranted(grantResults)) {
                ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!",
                        "取消", "确定");
                ShowMissingPermission
                        .setCallBack(new ShowMissingPermission.CallBack() {
                            @Override
                            public void call(int which) {
                                switch (which) {
                                    case 0:
                                        if (pickPopup.isShowing()) {
                                            pickPopup.dismiss();
                                        }
                                        break;
                                    case 1:
                                        openAppSettings();
                                        break;
                                }
                            }
                        });
            } else {
                startActivityForResult(ToastUtils.getCameraIntent(cameraPath),
                        17);
            }
        }
    }

    @Override
    protected void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI points the settings screen at this app's own details page.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        boolean allGranted = true;
        // An empty result array counts as not granted.
        for (int result : grantResults) {
            // Stops at the first denial, since one refused permission is enough to fail.
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        return allGranted;
    }

    @Override
    public void onUpdated() {
        // This path only shows or updates the badge when the count is positive; it never hides the
        // badge, unlike a direct call to updateNoticeBadge.
        int count = UserCountManager.getInstance()
                .init(activity)
                .getCount(UserCountManager.countKeys[1]);
        if (count > 0) {
            updateNoticeBadge();
        }
    }

    @Override
    public void onLoadMore() {
        // The id of the last adapter item serves as the paging cursor. With an empty list, or a
        // null last item, no request is made.
        if (adapter.getCount() > 0) {
            Discover discover = (Discover) adapter
                    .getItem(adapter.getCount() - 1);
            if (discover != null) {
                // 获取discover_id
                int discoverId = discover.getId();
                loadDiscovers(discoverId);
            }
        }
    }

    @Override
    public void onRefresh() {
        // A refresh starts again from the first page, emptying the list.
        XListUtils.onRefreshStarted(listView);
        loadDiscovers(-1);
    }

    @Override
    public void onDuTitleClicked(View view) {
        Intent intent = new Intent(activity, SendMyStateActivity.class);
        startActivityForResult(intent, sendStateRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Branches on the result code rather than the request code. The request code is only read
        // in the -1 case to pick the image source.
        switch (resultCode) {
            case sendStateRequestCode:
                // Rebuilds the new post from the returned bundle and inserts it at the top. If
                // loading the cached user throws, the error is logged and the post is still added,
                // without an author.
                Bundle bundle = intent.getBundleExtra("bundle");
                Discover discover = new Discover();
                discover.setId(bundle.getInt("id"));
                discover.setWmsg(bundle.getString("wmsg"));
                discover.setMedia(bundle.getString("media"));
                discover.setType(bundle.getInt("type"));
                discover.setLongitude(bundle.getDouble("longitude"));
                discover.setLatitude(bundle.getDouble("latitude"));
                discover.setAddress(bundle.getString("address"));
                discover.setCreate_time(bundle.getString("create_time"));
                try {
                    XUser user = new XUser();
                    SharedPrefsUtil.loadObject(activity, user);
                    discover.setCreate_user(user);
                } catch (Exception e) {
                    LogUtils.error("Discover Error: " + e.getMessage());
                }
                discovers.add(0, discover);
                adapter.notifyDataSetChanged();
                // 发布朋友圈成功后3s后刷新列表
                refreshHandler.sendEmptyMessageDelayed(0, 3000);
                break;
            // -1 is Activity.RESULT_OK. Request code 7101 takes the path from the picker's extra;
            // any other request code uses the camera file at cameraPath.
            case -1:
                String path;
                if (requestCode == 7101) {
                    path = intent.getStringExtra("RESULT_SINGLE_PICTURE");
                    LogUtils.debug("----------------   path = " + path);
                } else {
                    path = cameraPath;
                    LogUtils.debug("----------------   path = " + path);
                }
                Bitmap bitmap = ToastUtils.decodeBitmap(path);
                if (bitmap != null) {
                    // The decoded bitmap is shown at once as a preview, while the compressed
                    // copy's path is what gets uploaded. If decoding yields null, nothing is
                    // uploaded.
                    coverImage.setImageBitmap(bitmap);
                    uploadImage(ToastUtils.compressBitmap(activity, bitmap, path, 87));
                }
                break;
            // Result code 325 reloads the feed from the first page.
            case 325:
                loadDiscovers(-1);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops count callbacks from reaching this activity after it is destroyed.
        UserCountManager.getInstance().removeListener(this);
    }

    /**
     * Example: 0.25 gives icon and title opacity |0.5−0.25|×2 = 0.5 with white icons and a
     * background alpha of 63. 0.5 fades them out completely, 0.75 brings them back at 0.5 in dark
     * colors, and above 0.99 the bar is opaque white with a dark title.
     */
    private void updateTitleAlpha(float alpha) {
        if (alpha > 0.99f) {
            titleBar.getLeftIcon().setAlpha(1f);
            titleBar.getRightestText().setAlpha(1f);
            int onColor = Color.rgb(255, 255, 255);
            titleBar.getLayout().setBackgroundColor(onColor);
            titleBar.getTitleView().setTextColor(Color.rgb(30, 30, 30));
        } else {
            float offset = (float) Math.abs(0.5 - alpha) * 2;
            titleBar.getLeftIcon().setAlpha(offset);
            titleBar.getRightestText().setAlpha(offset);
            titleBar.getTitleView().setAlpha(offset);
            // The icons switch from white to dark at 0.49, close to the point where they are fully
            // faded, so the swap is barely visible.
            if (alpha > 0.49f) {
                titleBar.getLeftIcon().setImageResource(R.drawable.icon_back);
                titleBar.getRightestText().setTextColor(getResources().getColor(R.color.green_g155_main));
                titleBar.getTitleView().setTextColor(Color.rgb(30, 30, 30));
            } else {
                titleBar.getLeftIcon().setImageResource(R.drawable.icon_back_white);
                titleBar.getRightestText().setTextColor(getResources().getColor(R.color.white));
                titleBar.getTitleView().setTextColor(Color.rgb(255, 255, 255));
            }
            offset = alpha * 255f;
            int onColor = Color.argb((int) offset, 255, 255, 255);
            titleBar.getLayout().setBackgroundColor(onColor);
        }
    }

    /**
     * Created during field initialization, so it uses the looper of the thread that builds the
     * activity. Its handler only redraws the adapter and does not reload from the server.
     */
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reads the cached user's fields, so user must already be loaded. The cover falls back to the
     * default drawable while loading or when it has no image.
     */
    private void bindUserInfo() {
        imageLoader.displayImage(user.getAvatar(), avatarView, AppConstants.meHeadOptions);
        imageLoader.displayImage(user.getCover(), coverImage,
                ImageOptions.buildOptions(R.drawable.dynamic_bg_default, false));
        nicknameView.setText(user.getNickname());
        updateNoticeBadge();
    }

    /**
     * The badge shows the count stored at countKeys[1] in parentheses after its label. It is
     * hidden when the count is zero or below.
     */
    private void updateNoticeBadge() {
        int count = UserCountManager.getInstance().init(activity).getCount(UserCountManager.countKeys[1]);
        if (count > 0) {
            newNoticesView.setVisibility(View.VISIBLE);
            newNoticesView.setText("新消息" + "(" + count + ")");
        } else {
            newNoticesView.setVisibility(View.GONE);
        }
    }

}
