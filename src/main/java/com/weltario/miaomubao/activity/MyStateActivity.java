/*
 * Shows the logged-in user's own posts in a pull-to-refresh list under a header with avatar,
 * nickname and cover image. Posts come from /user/discovers in pages keyed by the id of the last
 * shown post, with -1 meaning start over. Tapping the cover opens a popup whose buttons are routed
 * back to onClick to take a picture or pick one from the gallery; the result is decoded, shown,
 * saved and uploaded, and the profile is then updated with the new cover. Results from screens
 * started with REQUEST_CODE are matched by result code to insert or remove rows without a reload.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.models.Discover;
import com.weltario.miaomubao.models.XUserInfo;
import com.weltario.components.riv.RoundedImageView;
import com.weltario.components.xlist.XListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import adapter.DiscoverAdapter;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import common.Constants;
import common.UploadHelper;
import db.DaoFactory;
import db.UserDao;
import helper.ImageOptions;
import helper.RequestHelper;

public class MyStateActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
    /**
     * Request code shared by the detail and new-post screens; their results are told apart by
     * result code.
     */
    private final int REQUEST_CODE = 43;
    private ImageView coverView;
    private RoundedImageView avatarView;
    private TextView nicknameView;
    XListView listView;
    DiscoverAdapter adapter;
    private final String TAG = "MYSTATE";
    UserDao userDao;
    List discovers = new ArrayList();
    /**
     * The list shows two rows before the adapter's items, so list row n maps to adapter item n -
     * 2.
     */
    private final int HEADER_COUNT = 2;
    XUserInfo userInfo;
    /**
     * Camera target file, also read back when the camera returns RESULT_OK.
     */
    private String tmpImagePath;

    @Override
    protected void onSettingClick(View v) {
        super.onSettingClick(v);
        startActivity(new Intent(mContext, DiscoverNewsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_state);
        setTitle("我的动态");
        setSetting1("历史通知", 0);
        listView = (XListView) findViewById(R.id.xlv_friends_state);
        View header = getLayoutInflater().inflate(R.layout.header_friends_state, null);
        avatarView = (RoundedImageView) header.findViewById(R.id.siv_user_head);
        nicknameView = (TextView) header.findViewById(R.id.tv_nickname);
        coverView = (ImageView) header.findViewById(R.id.iv_user_cover);
        coverView.setOnClickListener(this);
        header.findViewById(R.id.tv_new_notices).setVisibility(View.GONE);
        header.findViewById(R.id.ll_send_new).setOnClickListener(this);
        avatarView.setOnClickListener(this);
        userDao = DaoFactory.getUserDao();
        adapter = new DiscoverAdapter(mContext, discovers);
        // Profile comes from the local user table for the logged-in id; showUserInfo and
        // updateCover both read this cached copy.
        userInfo = userDao.getUser(MyApp.getLogin_user_id());
        listView.addHeaderView(header);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(this);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
        //设定滚动监听器
        listView.setOnScrollListener(new cp.c_2(imageLoader, true, true));
        showUserInfo();
        // -1 clears the list and loads the first page.
        loadDiscovers(-1);
        initPickPhoto();
    }

    /**
     * 拍照或本地获取封面图片
     */
    private void initPickPhoto() {
        tmpImagePath = ToastUtils.createImagePath(mContext, 0);
        // The popup uses this activity as its click listener, so its buttons arrive in onClick.
        pickPhotoMenu = ToastUtils.createPickImagePopup(mContext, this);
    }

    private void showUserInfo() {
        imageLoader.a(userInfo.getAvatar(), avatarView, Constants.AVATAR_OPTIONS);
        imageLoader.a(userInfo.getCover(), coverView, ImageOptions.create(R.color.transparent));
        nicknameView.setText(userInfo.getNickname());
    }

    private int clickedPosition;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int rowId, long id) {
        if (rowId >= 2) {
            // Kept so a later result code 325 can remove this row.
            clickedPosition = rowId;
            startActivityForResult(new Intent(mContext, DiscoverDetailActivity.class).putExtra(DiscoverDetailActivity.EXTRA_DISCOVER, (Serializable) adapter.getItem(rowId - 2)), REQUEST_CODE);
        }
    }

    static String cachedText;

    private PopupWindow pickPhotoMenu;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d("----------------   " + "requestCode = " + requestCode + "   resultCode = " + resultCode);
        // Switches on resultCode: 317 and 325 are custom result codes, while RESULT_OK is handled
        // as a new cover image.
        switch (resultCode) {
            case 317:
                // A new post comes back field by field in a bundle extra and is put at the top of
                // the list.
                Bundle bundle = data.getBundleExtra("bundle");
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
                    // If the creator lookup throws, the error is logged and the post is still
                    // inserted without a creator.
                    discover.setCreate_user(userDao.getUser(bundle.getString("create_userid")));
                } catch (Exception e) {
                    LogUtils.e("Discover Error: " + e.getMessage());
                }
                adapter.addAdtData(0, discover);
                break;
            case 325:
                // Removes the row last opened; e.g. list row 5 removes adapter item 3.
                adapter.removeAdtData(clickedPosition - 2);
                break;
            case RESULT_OK:
                String path = "";
                // Gallery picks return the path in the single-picture extra; any other request,
                // such as the camera's code 17, reads the preset temp file.
                if (requestCode == PickMultiPicture.REQUEST_CODE) {
                    path = data.getStringExtra(PickMultiPicture.RESULT_SINGLE_PICTURE);
                    LogUtils.d("----------------   " + "path = " + path);
                } else {
                    path = tmpImagePath;
                    LogUtils.d("----------------   " + "path = " + path);
                }
                Bitmap bmp = ToastUtils.decodeSmallerFromFile(path);
                // A null decode skips both display and upload.
                if (bmp != null) {
                    coverView.setImageBitmap(bmp);
                    // The bitmap is saved back to a file with 85 as the last argument, and the
                    // path that call returns is what gets uploaded.
                    uploadCover(ToastUtils.saveBitmapToFile(mContext, bmp, path, 85));
                }
                break;
        }
        // Runs for every result, including cancelled ones.
        adapter.notifyDataSetChanged();
    }

    private void uploadCover(String mimg) {
        ToastUtils.showLoading(mContext, "图片上传中……");
        cb.aw_2 params = RequestHelper.getInstance().getUploadParams(mimg);
        LogUtils.d(params.toString());
        // The upload response goes to MyStateCoverUploadHandler with this activity.
        UploadHelper.getInstance().upload(mContext, httpClient, params, new MyStateCoverUploadHandler(this));
    }

    /**
     * Sends nickname, signature and avatar from the cached userInfo together with the new cover
     * path, so those fields go out unchanged.
     */
    final void updateCover(String path) {
        cb.aw_2 params = new cb.aw_2();
        params.a("nickname", userInfo.getNickname());
        params.a("signature", userInfo.getSignature());
        params.a("avatar", userInfo.getAvatar());
        params.a("cover", path);
        httpClient.post(mContext, RequestHelper.getInstance().getUrl("/user/update"), params, new MyStateUserUpdateHandler(this, path));
    }

    private void loadDiscovers(int last_id) {
        // A negative id starts over: local list, adapter data and page counter are reset before
        // the first page is requested.
        if (last_id < 0) {
            discovers.clear();
            adapter.cleanAdtData();
            page = 0;
        }
        String url = RequestHelper.getInstance().getUrl("/user/discovers");
        cb.aw_2 params = RequestHelper.getInstance().getDiscoversParams(last_id, MyApp.getLogin_user_id());
        httpClient.get(mContext, url, params, new MyStateDiscoversHandler(this, url, params));
    }

    /**
     * Page counter, reset to 0 when loading starts over.
     */
    private int page = 0;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_send_new:// 发布新动态
                startActivityForResult(new Intent(mContext, SendMyStateActivity.class), REQUEST_CODE);
                break;
            case R.id.siv_user_head:
                startActivity(new Intent(mContext, ShowImageActivity.class).putExtra(ShowImageActivity.EXTRA_IMAGE_URL, userInfo.getAvatar()));
                break;
            case R.id.iv_user_cover:// 更换封面
                // The null and showing checks keep a second tap from showing the popup twice.
                if (pickPhotoMenu != null && !pickPhotoMenu.isShowing()) {
                    pickPhotoMenu.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.v_pick_img_pop_blank:
            case R.id.tv_cancel:
                if (pickPhotoMenu.isShowing()) {
                    pickPhotoMenu.dismiss();
                }
                break;
            case R.id.tv_pickImage://从相册选择图片
                if (pickPhotoMenu.isShowing()) pickPhotoMenu.dismiss();
                startActivityForResult(new Intent(mContext, PickMultiPicture.class), PickMultiPicture.REQUEST_CODE);
                break;
            case R.id.tv_takeImage://拍照
                if (pickPhotoMenu.isShowing()) pickPhotoMenu.dismiss();
                startActivityForResult(ToastUtils.getCameraIntent(tmpImagePath), 17);
                LogUtils.d("----------------   " + "take picture");
                break;
        }
        // Every click, including the popup's, also reaches BaseActivity.onClick.
        super.onClick(v);
    }

    @Override
    public void onRefresh() {
        // Refresh turns load-more back on, since onLoadMore turns it off when the list is empty.
        listView.setPullLoadEnable(true);
        loadDiscovers(-1);
    }

    @Override
    public void onLoadMore() {
        // The id of the last loaded post is the cursor for the next page.
        int count = adapter.getCount();
        if (count > 0) {
            Discover d = (Discover) adapter.getItem(count - 1);
            loadDiscovers(d.getId());
        } else {
            // With nothing to page from, no request is made, so the loading indicators are stopped
            // here.
            listView.setPullLoadEnable(false);
            stopLoading();
        }
    }

    /**
     * Ends both the refresh and load-more animations and sets the refresh label to 刚刚.
     */
    final void stopLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime("刚刚");
    }

}
