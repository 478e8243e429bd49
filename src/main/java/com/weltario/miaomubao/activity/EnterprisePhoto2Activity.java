/*
 * Shows an album's photos in a grid and, when no user id comes with the intent, lets them be added
 * and deleted, up to eight entries. The list items backs the adapter. It holds Album objects and,
 * in editable mode, a placeholder bitmap at its end that opens the pick-or-shoot popup. Picked or
 * shot images are compressed and uploaded, then registered as album entries; a counter of pending
 * uploads reloads the grid from the server once every upload has been answered. Deletes go to the
 * server and update the list in place, restoring the placeholder when the grid had been full.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.components.DialogUtils;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleEditableImageAdapter;
import com.weltario.miaomubao.beans.Album;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterprisePhoto2Activity extends BaseActivity implements OnItemMoreListener, AdapterView.OnItemClickListener {

    /**
     * Used as the screen title and also sent as the title of every album entry created from an
     * upload.
     */
    private final String title = "企业相册";
    /**
     * True when a user id arrives with the intent; then there is no placeholder, no popup and no
     * delete, and taps only open the viewer.
     */
    private boolean isReadOnly = false;
    private GridView pictureGrid;
    private SimpleEditableImageAdapter imageAdapter;
    /**
     * Backs the adapter directly, so each change here needs a notifyDataSetChanged; holds Album
     * entries and, in editable mode, at most one placeholder bitmap as the last element.
     */
    private List<Object> items = new ArrayList<>();
    /**
     * Decoded only in editable mode and null otherwise; code finds the add cell by checking
     * whether items contains it.
     */
    private Bitmap addPhotoPlaceholder;
    /**
     * Its length, eight, caps the number of grid entries; initData fills each slot with the file
     * path the camera writes to.
     */
    private String[] photoPaths = new String[8];
    private String userId;
    private PopupWindow popupWindow;
    /**
     * Handles the buttons of the pick-or-shoot popup built in initData.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_pickImage:
                    // Free slots, for example: 3 albums plus the placeholder make 4 items, so 8 -
                    // 4 = 4, and the next line adds 1 because the placeholder is not a photo,
                    // allowing 5 picks.
                    pickCount = photoPaths.length - items.size();
                    if (items.contains(addPhotoPlaceholder)) pickCount++;
                    startActivityForResult(new Intent(activity, PickMultiPictureActivity.class).putExtra("PICK_PICTURE_COUNTS", pickCount), 7101);
                    if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                    break;
                case R.id.tv_takeImage:
                    if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                    // The camera writes to the slot at the current item count; with 7 albums plus
                    // the placeholder that is 8, one past the last slot, so it is stepped back to
                    // 7.
                    takeImageIndex = items.size();
                    if (takeImageIndex == photoPaths.length && items.contains(addPhotoPlaceholder))
                        takeImageIndex -= 1;
                    // Without camera permission the request path runs first and the camera is
                    // started later from onRequestPermissionsResult; either way takeImageIndex is
                    // already set.
                    if (ContextCompat.checkSelfPermission(EnterprisePhoto2Activity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                        requestPermissionsOrTakePhoto(cameraPermissions);
                    else
                        startActivityForResult(ToastUtils.cameraIntent(photoPaths[takeImageIndex]), 17);
                    break;
                case R.id.v_pick_img_pop_blank:
                case R.id.tv_cancel:
                    if (popupWindow != null && popupWindow.isShowing()) popupWindow.dismiss();
                    break;
            }
        }
    };

    /**
     * Asks for any permission still listed as denied under request code 0, whose answer arrives in
     * onRequestPermissionsResult; if none is denied the camera starts at once for slot
     * takeImageIndex.
     */
    private void requestPermissionsOrTakePhoto(String... permissions) {
        List<String> deniedPermissions = getDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        } else {
            startActivityForResult(ToastUtils.cameraIntent(photoPaths[takeImageIndex]), 17);
        }
    }

    protected String[] cameraPermissions = {Manifest.permission.CAMERA};

    private int pickCount;
    /**
     * Slot in photoPaths that the pending camera shot is written to; kept across recreation by
     * onSaveInstanceState.
     */
    private int takeImageIndex;
    /** Uploads whose album entry is not answered yet; the last to be answered reloads the grid. */
    private int uploadsLeft;

    /**
     * Called once per upload whatever its outcome; the reload uses lastId -1, which clears items
     * first so albums are not listed twice.
     */
    private void uploadDone() {
        if (--uploadsLeft == 0) loadAlbums(-1);
    }

    /**
     * 创建相册
     */
    private synchronized void createAlbum(final String imageUrl, final String title) {
        // Registers an uploaded image URL as an album entry; success and failure both call
        // uploadDone so uploadsLeft returns to zero and the grid reloads.
        ToastUtils.show(activity, "提交照片中");
        String url = ApiRequestParams.apiUrl("/user/album/create");
        HttpRequest.RequestParams params = ApiRequestParams.urlTitleParams(imageUrl, title);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String rawData) {
                JSONObject data = JsonUtils.parseObject(rawData);
                // A positive id in the reply is taken as a created entry; any other reply only
                // skips the toast.
                if (JsonUtils.getInt(data, "id", 0) > 0)
                    ToastUtils.show(activity, "新增相册成功！");
                uploadDone();
            }

            @Override
            public void onFailure(int statusCode, String rawData) {
                uploadDone();
            }
        });
    }

    /**
     * 删除相册
     */
    private synchronized void deleteAlbum(final int position) {
        // The placeholder is not an Album, so a delete for the add cell sends nothing.
        final Object item = items.get(position);
        if (!(item instanceof Album)) return;
        String url = ApiRequestParams.apiUrl("/user/album/delete");
        HttpRequest.RequestParams params = ApiRequestParams.idOnlyValueParams(((Album) item).getId());
        LogUtils.debug("-------------   " + url + "?" + params);
        presenter.post(activity, url, params, new EmptyCallback() {
            @Override
            public void onSuccess(int statusCode, String rawData) {
                JSONObject data = JsonUtils.parseObject(rawData);
                String message = JsonUtils.getString(data, "message");
                // Only a message of exactly OK counts as deleted; transport failures end in the
                // empty onFailure without a toast.
                if ("OK".equals(message)) {
                    ToastUtils.show(activity, "删除成功！");
                    // The list is edited locally instead of reloaded; a full grid of eight had no
                    // placeholder, so one is appended again and marked not deletable.
                    items.remove(item);
                    imageAdapter.notifyDataSetChanged();
                    if (!items.contains(addPhotoPlaceholder)) {
                        items.add(addPhotoPlaceholder);
                        imageAdapter.setLastItemDeletable(false);
                        imageAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtils.show(activity, "删除失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, String rawData) {
            }
        });
    }

    /**
     * Lists a permission when it is not granted or when the system says a rationale should be
     * shown; it returns an empty list, never null, when the camera can start.
     */
    protected List<String> getDeniedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * @param position 当前点击的位置
     */
    private void onPhotoClick(int position) {
        // Read-only mode hands every item to the viewer through MyApp.tokenStore, as there is no
        // placeholder to leave out.
        if (isReadOnly) {
            MyApp.tokenStore = items;
            startActivity(new Intent(activity, ShowImageActivity.class).putExtra(ShowImageActivity.EXTRA_POSITION, position));
            return;
        }
        // The add cell is recognised only as the last item while the placeholder is in the list;
        // with 3 albums plus the placeholder, position 3 opens the popup and positions 0 to 2 open
        // the viewer.
        boolean isAddItem = position < photoPaths.length && position == items.size() - 1 && items.contains(addPhotoPlaceholder);
        if (isAddItem) {
            popupWindow.showAtLocation(pictureGrid, Gravity.BOTTOM, 0, 0);
        } else {
            // The viewer gets the list without its trailing placeholder; subList is a view backed
            // by items, not a copy.
            List<Object> tokens = items.contains(addPhotoPlaceholder) ? items.subList(0, items.size() - 1) : items;
            MyApp.tokenStore = tokens;
            startActivity(new Intent(activity, ShowImageActivity.class).putExtra(ShowImageActivity.EXTRA_POSITION, position));
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 加载相册
     */
    private synchronized void loadAlbums(int lastId) {
        // A lastId of zero or less means a fresh load, so the list is emptied first; a positive id
        // keeps existing items and appends the next page.
        if (lastId <= 0) {
            items.clear();
            imageAdapter.notifyDataSetChanged();
        }
        String url = ApiRequestParams.apiUrl("/user/albums");
        HttpRequest.RequestParams params = ApiRequestParams.userIdOptionalIdParams(lastId, userId);
        LogUtils.debug("----------------------   " + url + "?" + params);
        presenter.get(activity, url, params,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String rawData) {
                        JSONObject data = JsonUtils.parseObject(rawData);
                        // A missing or empty albums array adds nothing, but the placeholder step
                        // below still runs.
                        JSONArray albums = JsonUtils.getArray(data, "albums");
                        if (!JsonUtils.isEmpty(albums)) {
                            for (int i = 0; i < albums.length(); i++) {
                                JSONObject jsonObject = JsonUtils.getObject(albums, i);
                                Album album = new Album(jsonObject);
                                items.add(album);
                            }
                        }
                        imageAdapter.notifyDataSetChanged();
                        if (!isReadOnly) {
                            // The placeholder is appended only below eight items and only once;
                            // the adapter's last-item flag hides the delete control on it and is
                            // turned on when the last cell is a real album.
                            if (items.size() < photoPaths.length && !items.contains(addPhotoPlaceholder)) {
                                items.add(addPhotoPlaceholder);
                                imageAdapter.setLastItemDeletable(false);
                            } else {
                                imageAdapter.setLastItemDeletable(true);
                            }
                            imageAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String rawData) {
                        // On failure the list keeps what it had, and editable mode still gets its
                        // add cell so another upload can be tried.
                        if (!isReadOnly) {
                            if (items.size() < photoPaths.length && !items.contains(addPhotoPlaceholder)) {
                                items.add(addPhotoPlaceholder);
                                imageAdapter.setLastItemDeletable(false);
                            } else {
                                imageAdapter.setLastItemDeletable(true);
                            }
                            imageAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * 上传图片
     */
    private synchronized void uploadImage(String filePath) {
        // Counted as soon as the upload starts; it is taken back by uploadDone after the album
        // request answers, or on the failure paths below.
        uploadsLeft++;
        ToastUtils.show(activity, "照片上传中……");
        HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(filePath);
        presenter.post(activity, ApiRequestParams.apiUrl("/user/image/upload"), params,
                new EmptyCallback() {
                    @Override
                    public void onSuccess(int statusCode, String rawData) {
                        // With no activity the count is taken back directly instead of through
                        // uploadDone, so no reload is started.
                        if (activity == null) {
                            uploadsLeft--;
                            return;
                        }
                        JSONObject data = JsonUtils.parseObject(rawData);
                        if (data == null) {
                            ToastUtils.show(activity, "图片上传失败！请稍后再试");
                            uploadDone();
                            return;
                        }
                        String location = JsonUtils.getString(data, "image");
                        LogUtils.debug("-------------   " + location);
                        // The upload is only half finished here; createAlbum's callbacks call
                        // uploadDone.
                        createAlbum(location, title);
                    }

                    @Override
                    public void onFailure(int statusCode, String rawData) {
                        ToastUtils.dismissLoading(activity);
                        ToastUtils.show(activity, "图片上传失败！请稍后再试");
                        uploadDone();
                    }
                });
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        // An empty result array, as Android returns when the request is interrupted, counts as not
        // granted.
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void openAppSettings() {
        // Opens this app's system details page so the camera permission can be granted by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    @Override
    public void onItemMore(View v, final int position) {
        switch (v.getId()) {
            case R.id.item_rec_iv_delete:
                // Read-only grids ignore the delete control.
                if (isReadOnly) return;
                Dialog dialog = DialogUtils.createConfirmDialog(activity, "删除图片", "确定删除这张图片吗？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAlbum(position);
                    }
                });
                // A position equal to the item count lies past the end of the list, so no dialog
                // is shown for it.
                if (!dialog.isShowing() && items.size() != position) dialog.show();
                break;
            case R.id.item_rec_riv_image:
                onPhotoClick(position);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera changes nothing, including the deletable flag set below.
        if (resultCode != RESULT_OK) return;
        int index;
        switch (requestCode) {
            case 7101:
                // A null list, as when the picker returns without this extra, skips the uploads.
                ArrayList<String> pickPictures = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                if (pickPictures == null) break;
                for (int i = 0; i < pickPictures.size(); i++) {
                    // Uploads run asynchronously; the grid reloads once the last of them is answered.
                    String filePath = pickPictures.get(i);
                    Bitmap bitmap = ToastUtils.decodeBitmap(filePath);
                    String newFilePath = ToastUtils.compressImage(activity, bitmap, filePath, 87);
                    uploadImage(newFilePath);
                }
                break;
            case 17:
                // Uses the slot chosen when the camera was launched, so the photo is read from the
                // same path even if items changed in between.
                index = takeImageIndex;
                String filePath = photoPaths[index];
                Bitmap bitmap = ToastUtils.decodeBitmap(filePath);
                String newFilePath = ToastUtils.compressImage(activity, bitmap, filePath, 87);
                uploadImage(newFilePath);
                break;
        }
        // The last cell is deletable only when it is a real album, that is, when eight items fill
        // the grid without the placeholder; the reload after the uploads sets this flag again in
        // loadAlbums.
        if (items.size() == photoPaths.length && !items.contains(addPhotoPlaceholder)) {
            imageAdapter.setLastItemDeletable(true);
        } else {
            imageAdapter.setLastItemDeletable(false);
        }
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera slot so a result that arrives after the activity is recreated is read
        // from the same file.
        outState.putInt("takeImageIndex", takeImageIndex);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        takeImageIndex = savedInstanceState.getInt("takeImageIndex", takeImageIndex);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_enterprise_photo;
    }

    @Override
    protected void onDestroy() {
        // Bitmaps in the list, the placeholder among them when present, are recycled before the
        // list is emptied; read-only mode never decoded a placeholder, so it is left alone there.
        for (Object item : items) if (item instanceof Bitmap) ((Bitmap) item).recycle();
        if (!isReadOnly) addPhotoPlaceholder.recycle();
        items.clear();
        super.onDestroy();
    }

    @Override
    protected void initBasic(Bundle bundle) {
        setTitle(title);
        Intent intent = getIntent();
        userId = intent.getStringExtra("STRING_USER_ID");
        // Any non-empty user id switches the screen to viewing that user's albums.
        isReadOnly = !TextUtils.isEmpty(userId);
        pictureGrid = findViewById(R.id.gv_pictures);
        // The adapter holds the same list object, so later edits to items show up after
        // notifyDataSetChanged.
        imageAdapter = new SimpleEditableImageAdapter<>(activity, items);
    }

    @Override
    protected void initListener() {
        pictureGrid.setAdapter(imageAdapter);
        // First load with lastId -1, which clears the list before fetching.
        loadAlbums(-1);
    }

    @Override
    protected void initData() {
        imageAdapter.setDeleteListener(this);
        pictureGrid.setOnItemClickListener(this);
        // The placeholder, the eight camera file paths and the popup are created only in editable
        // mode.
        if (!isReadOnly) {
            addPhotoPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphotos);
            for (int i = 0; i < photoPaths.length; i++) {
                // Paths are built once here; the camera always writes to
                // photoPaths[takeImageIndex] and onActivityResult reads from it.
                photoPaths[i] = ToastUtils.imageFilePath(activity, i);
            }
            popupWindow = ToastUtils.createPickImagePopup(activity, popupClickListener);
            imageAdapter.setDeletable(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Grid taps and the adapter's image callback both end in onPhotoClick.
        onPhotoClick(position);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // Code 0 is the camera request from requestPermissionsOrTakePhoto; once granted,
                // the camera writes to the slot chosen when the popup was tapped.
                if (allPermissionsGranted(grantResults)) {
                    startActivityForResult(ToastUtils.cameraIntent(photoPaths[takeImageIndex]), 17);
                } else {
                    ShowMissingPermission.show(this, "温馨提示", "苗木宝请求相机权限!", "取消", "确定");
                    ShowMissingPermission.setCallBack(new ShowMissingPermission.CallBack() {
                        @Override
                        public void call(int position) {
                            // Choice 0 dismisses the popup; choice 1 opens the app's settings
                            // page.
                            switch (position) {
                                case 0:
                                    if (popupWindow != null && popupWindow.isShowing())
                                        popupWindow.dismiss();
                                    break;
                                case 1:
                                    openAppSettings();
                                    break;
                            }
                        }
                    });
                }
                break;
        }
    }
}
