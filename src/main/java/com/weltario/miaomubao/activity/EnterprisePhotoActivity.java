/*
 * Shows a grid of album photos for one user and, when no user id is passed in, lets the logged-in
 * user add and delete photos. The list images mixes server Album entries, locally decoded Bitmaps
 * and, in edit mode, the addBitmap tile, which the insert code expects to be the last entry while
 * there is room. New photos from the picker or camera are decoded, saved, uploaded and inserted
 * just before that tile, and the tile is dropped once the grid holds eight photos. Opening a photo
 * in edit mode takes the tile out for the viewer and puts it back when the viewer returns
 * RESULT_OK.
 */
package com.weltario.miaomubao.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Album;

import java.util.ArrayList;
import java.util.List;

import adapter.EnterprisePhotoAdapter;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;
import common.DialogHelper;
import common.UploadHelper;
import helper.RequestHelper;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;

/**
 * 功能: 企业相册
 */
public class EnterprisePhotoActivity extends BaseActivity implements AdapterView.OnItemClickListener, OnItemMoreListener {
    /**
     * Intent extra with another user's id; a non-empty value makes the screen read-only.
     */
    public static final String STRING_USER_ID = "STRING_USER_ID";
    private static final int REQUEST_SHOW_IMAGE = 918;
    private final String TITLE = "企业相册";
    private String userId;
    private GridView gridView;
    /**
     * Raw list shared with the adapter and, through MyApp.imageList, with ShowImageActivity; its
     * entries may be Album, Bitmap or addBitmap.
     */
    List images = new ArrayList();
    EnterprisePhotoAdapter adapter;
    boolean readOnly = false;
    Bitmap addBitmap;
    /**
     * One temporary file path per slot; its length of 8 is also the most photos the grid holds in
     * edit mode.
     */
    String[] tmpImagePaths = new String[8];
    PopupWindow pickPhotoMenu;
    private RequestHelper loader = RequestHelper.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enterprise_photo);
        setTitle(TITLE);
        userId = getIntent().getStringExtra(STRING_USER_ID);
        readOnly = !TextUtils.isEmpty(userId);
        gridView = (GridView) findViewById(R.id.gv_pictures);
        adapter = new EnterprisePhotoAdapter(mContext, images);
        adapter.setOnItemViewClickListener(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // Edit mode only: prepares the add tile, eight camera target paths and the pick-photo
        // popup, so in read-only mode addBitmap and pickPhotoMenu stay null.
        if (!readOnly) {
            addBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto);
            for (int x = 0; x < tmpImagePaths.length; x++) tmpImagePaths[x] = ToastUtils.createImagePath(mContext, x);
            pickPhotoMenu = ToastUtils.createPickImagePopup(mContext, menuClickListener);
            adapter.setEditable(true);
        }
        loadAlbums();
    }

    private void loadAlbums() {
        String mUrl = loader.getUrl("/user/albums");
        cb.aw_2 mParams = loader.getAlbumsParams(-1, userId);
        LogUtils.d("----------------------   " + mUrl + "?" + mParams);
        httpClient.get(mContext, mUrl, mParams, new EnterpriseAlbumsHandler(this));
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled before the list is cleared; other entries are skipped.
        for (Object oj : images) if (oj instanceof Bitmap) ((Bitmap) oj).recycle();
        // addBitmap is only created in edit mode, so the read-only check keeps this from running
        // on null.
        if (!readOnly) addBitmap.recycle();
        images.clear();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showPhoto(position);
    }

    @Override
    public void onItemMore(View v, int viewId) {
        // viewId is used as the item's position in images, not as a view id.
        switch (v.getId()) {
            case R.id.item_rec_riv_image:
                showPhoto(viewId);
                break;
            case R.id.item_rec_iv_delete:
                if (!readOnly) {
                    Dialog dialog = DialogHelper.createDialog(mContext, "删除图片", "确定删除这张图片吗？", new EnterprisePhotoDeleteListener(this, viewId));
                    // A position equal to images.size() has no entry to delete, so no dialog is
                    // shown for it.
                    if (!dialog.isShowing() && images.size() != viewId) dialog.show();
                }
                break;
        }
    }

    private void showPhoto(int viewId) {
        if (readOnly) {
            MyApp.imageList = images;
            startActivity(new Intent(mContext, ShowImageActivity.class).putExtra(ShowImageActivity.EXTRA_POSITION, viewId));
        } else if (viewId < tmpImagePaths.length && viewId == images.size() - 1 && images.contains(addBitmap)) pickPhotoMenu.showAtLocation(gridView, Gravity.BOTTOM, 0, 0);
        else {
            // The tile is taken out so the viewer only pages through real photos, and
            // restoreAddIcon records whether to put it back.
            if (images.contains(addBitmap)) {
                restoreAddIcon = true;
                images.remove(addBitmap);
            } else restoreAddIcon = false;
            MyApp.imageList = images;
            startActivityForResult(new Intent(mContext, ShowImageActivity.class).putExtra(ShowImageActivity.EXTRA_POSITION, viewId), REQUEST_SHOW_IMAGE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Set by showPhoto and read when REQUEST_SHOW_IMAGE comes back.
     */
    private boolean restoreAddIcon = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PickMultiPicture.REQUEST_CODE:
                    ArrayList<String> pics = data.getStringArrayListExtra(PickMultiPicture.RESULT_MULTI_PICTURES);
                    if (pics != null) {
                        for (String path : pics) {
                            Bitmap image = ToastUtils.decodeSmallerFromFile(path);
                            uploadPhoto(ToastUtils.saveBitmapToFile(mContext, image, path, 85));
                            // Inserted just before the last entry, the add tile, so the tile stays
                            // at the end.
                            images.add(images.size() - 1, image);
                        }
                        // With 7 photos and the tile, one more photo makes 9 entries; index 8 is
                        // then the tile and is removed, capping the grid at 8 photos.
                        if (images.size() == tmpImagePaths.length + 1) images.remove(tmpImagePaths.length);
                    }
                    break;
                case 17://拍照
                    try {
                        // The camera wrote to the slot given by the current size, stepped back to
                        // the last slot when 7 photos plus the icon fill all 8 entries.
                        int slot = images.size();
                        if (slot == tmpImagePaths.length && images.contains(addBitmap)) slot -= 1;
                        Bitmap pic = ToastUtils.decodeSmallerFromFile(tmpImagePaths[slot]);
                        uploadPhoto(ToastUtils.saveBitmapToFile(mContext, pic, tmpImagePaths[slot], 85));
                        images.add(images.size() - 1, pic);
                        if (images.size() == tmpImagePaths.length + 1) images.remove(tmpImagePaths.length);
                    } catch (ArrayIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_SHOW_IMAGE:
                    if (restoreAddIcon) images.add(addBitmap);
                    break;
            }
            // The adapter is marked full only when all eight entries are photos and no tile
            // remains.
            if (images.size() == tmpImagePaths.length && !images.contains(addBitmap)) adapter.setFull(true);
            else adapter.setFull(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a toast, builds upload params for the saved file and passes the response to
     * EnterprisePhotoUploadHandler with this activity.
     */
    private synchronized void uploadPhoto(String path) {
        ToastUtils.showTextToast(mContext, "照片上传中……");
        UploadHelper httpUpload = UploadHelper.getInstance();
        cb.aw_2 mParams = RequestHelper.getInstance().getUploadParams(path);
        httpUpload.upload(mContext, httpClient, mParams, new EnterprisePhotoUploadHandler(this));
    }

    private View.OnClickListener menuClickListener = new EnterprisePhotoMenuClickListener(this);

    /**
     * Posts the description and media string to /user/album/create; the response goes to
     * EnterpriseAlbumCreateHandler.
     */
    private synchronized void createAlbum(String des, String media) {
        ToastUtils.showTextToast(mContext, "提交照片中");
        String mUrl = loader.getUrl("/user/album/create");
        cb.aw_2 mParams = loader.getCreateAlbumParams(des, media);
        httpClient.post(mContext, mUrl, mParams, new EnterpriseAlbumCreateHandler(this));
    }

    private synchronized void deleteAlbum(int viewId_1) {
        Object obj = images.get(viewId_1);
        // Only Album entries trigger a delete request; the position is passed on to the handler.
        if (obj instanceof Album) {
            String mUrl = loader.getUrl("/user/album/delete");
            cb.aw_2 mParams = loader.getDeleteAlbumParams(((Album) obj).getId());
            LogUtils.d("-------------   " + mUrl + "?" + mParams);
            httpClient.post(mContext, mUrl, mParams, new EnterpriseAlbumDeleteHandler(this, viewId_1));
        }
    }

}
