/*
 * Lets the user write a group post from text and up to nine images, then uploads the images and
 * creates the post. Images come from a multi-picture picker (request 7101) or from the camera
 * (request 17). Each one is decoded, recompressed to a file, and its path appended to imagePaths,
 * while its bitmap is inserted into bitmaps just before a trailing add-photo tile. Because photos
 * always precede the tile, a grid position indexes both lists at once. Sending uploads every image
 * in parallel and creates the topic only after all uploads have succeeded.
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.view.NoScrollGridView;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.SimpleEditableImageAdapter;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.interfaces.OnItemMoreListener;
import com.weltario.miaomubao.api.ApiRequestParams;
import com.weltario.miaomubao.net.http.EmptyCallback;
import com.weltario.miaomubao.net.http.HttpRequest;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.ColorUtils;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.DialogUtils.ShowMissingPermission;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own grid-click and delete listener. Its onClick handles the pick popup's buttons,
 * and onSettingClick handles the send button.
 */
public class SendTopicActivity extends BaseActivity implements AdapterView.OnItemClickListener, OnItemMoreListener{
    private EditText etContent;
    private NoScrollGridView mediaGrid;
    private ScrollView scrollView;
    private int groupId;
    private PopupWindow pickPopup;
    /**
     * True means idle and ready to send. It is set false when a send starts and set back to true
     * only in the failure callbacks, since success finishes the activity.
     */
    private boolean sending = true;

    /**
     * The adapter draws straight from bitmaps, so every change to that list is followed by
     * notifyDataSetChanged.
     */
    private SimpleEditableImageAdapter adapter;
    /**
     * The add-photo tile stays last in bitmaps while fewer than nine photos are held, and is
     * removed once there are nine.
     */
    private Bitmap addPhotoBitmap;
    /**
     * With three photos, bitmaps holds four entries (three photos plus the tile) and imagePaths
     * holds three paths.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private List<String> imagePaths = new ArrayList<>();
    /**
     * Nine fixed camera output paths, one per possible image slot, filled in initBasic.
     */
    private String[] cameraPaths = new String[9];
    /** The saved copy of each slot's photo, as imagePaths holds it. */
    private Map<String, String> cameraCopies = new HashMap<>();

    /** The first slot whose saved copy is not held, for the next camera photo. */
    private String freeCameraPath() {
        return ToastUtils.freeCameraSlot(cameraPaths, cameraCopies, imagePaths);
    }
    /**
     * Stays null when no image was attached, and submitTopic passes it as it is. Otherwise it is
     * rebuilt from the uploaded media.
     */
    private JSONArray imagesJson = null;

    protected String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

    /**
     * 检查是否拥有权限，若未授权则去请求
     */
    private void requestPermissionsIfNeeded(String... permissions) {
        // A list that is non-empty triggers a request with code 0, which
        // onRequestPermissionsResult matches. Otherwise the camera starts right away.
        List<String> deniedPermissions = filterUngrantedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[deniedPermissions.size()]), 0);
        }else{
            startActivityForResult(ToastUtils.getTakePhotoIntent(freeCameraPath()),17);
        }
    }

    /**
     * 返回未授权的权限list
     */
    private List<String> filterUngrantedPermissions(String[] permissions) {
        List<String> deniedPermissions = new ArrayList<>();

        for (String permission : permissions) {
            // A permission is listed if it is not granted, or if the system says a rationale
            // should be shown for it.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_send_topic;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("发布帖子");
        addPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_addphoto);
        etContent = (EditText)findViewById(R.id.et_wmsg);
        mediaGrid = (NoScrollGridView)findViewById(R.id.ngv_media);
        scrollView = (ScrollView)findViewById(R.id.sv_lay);
        Intent intent = getIntent();
        // Defaults to 0 when the caller passed no group id.
        groupId = intent.getIntExtra("GROUP_ID",0);
        // Seeding the list with the tile makes the grid start with a single add cell.
        bitmaps.add(addPhotoBitmap);
        adapter = new SimpleEditableImageAdapter(activity, bitmaps);
        adapter.setDeletable(true);
        adapter.setDeleteListener(this);
        // Paths for all nine slots are built up front, so a camera launch only has to pick a free
        // one.
        for(int i=0;i<9;i++){
            cameraPaths[i] = ToastUtils.createImagePath(activity, i);
        }
        // The popup gets this activity as its click listener, so its buttons arrive in onClick.
        pickPopup = ToastUtils.createPickImagePopup(activity,this);
    }

    @Override
    protected void initData() {
        mediaGrid.setOnItemClickListener(this);
    }

    @Override
    protected void initListener() {
        mediaGrid.setAdapter(adapter);
        setupSendButton();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the cell at index imagePaths.size(), which is the add tile, opens the popup; taps
        // on photos do nothing. With two photos, the tile sits at position 2. Once nine photos are
        // held the tile is gone, so no position matches.
        if(position < 9){
            if(position == imagePaths.size()) {
                pickPopup.showAtLocation(scrollView, Gravity.BOTTOM, 0, 0);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK){
            switch (requestCode) {
                case 7101:
                    // The picker returns at most the PICK_PICTURE_COUNTS paths that were requested
                    // in onClick.
                    ArrayList<String> selectedPictures = data.getStringArrayListExtra("RESULT_MULTI_PICTURES");
                    if (selectedPictures != null) {
                        for(String path:selectedPictures){
                            Bitmap bitmap = ToastUtils.decodeBitmap(path);
                            // The recompressed file's path, not the picked original, is what gets
                            // stored and later uploaded.
                            String pathNew = ToastUtils.compressBitmapToFile(activity,bitmap,path,87);
                            imagePaths.add(pathNew);
                            // Inserting at size()-1 keeps the tile last. For example, [A, tile]
                            // becomes [A, B, tile].
                            bitmaps.add(bitmaps.size()-1,bitmap);
                        }
                        // Ten entries means nine photos plus the tile. Removing index 9 drops the
                        // tile, and the last cell, now a photo, becomes deletable.
                        if(bitmaps.size()==10){
                            bitmaps.remove(9);
                            adapter.setLastItemDeletable(true);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // 17 is the camera request code; the photo was written to the first free slot
                // path at launch time.
                case 17:
                    try {
                        // If nine camera images are already held the slot index is 9, past the
                        // array end, which the catch below absorbs.
                        String slot = freeCameraPath();
                        Bitmap bitmap = ToastUtils.decodeBitmap(slot);
                        // Recording the slot's compressed copy in cameraCopies is what lets
                        // freeCameraPath treat this slot as taken on the next photo.
                        cameraCopies.put(slot, ToastUtils.compressBitmapToFile(activity,bitmap,slot,87));
                        imagePaths.add(cameraCopies.get(slot));
                        // Uses the same tile-last insertion and nine-photo cap as the picker
                        // branch above.
                        bitmaps.add(bitmaps.size()-1,bitmap);
                        if(bitmaps.size()==10){
                            bitmaps.remove(9);
                            adapter.setLastItemDeletable(true);
                        }
                        adapter.notifyDataSetChanged();
                    }catch(ArrayIndexOutOfBoundsException e){
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.tv_cancel:
            case R.id.v_pick_img_pop_blank:
                if(pickPopup !=null && pickPopup.isShowing()){
                    pickPopup.dismiss();
                }
                break;
            case R.id.tv_pickImage:
                // Limits the picker to the slots left. With four images held, at most five can be
                // chosen.
                startActivityForResult(new Intent(activity,PickMultiPictureActivity.class).
                                putExtra("PICK_PICTURE_COUNTS",9-imagePaths.size()),
                        7101);
                if(pickPopup !=null && pickPopup.isShowing()){
                    pickPopup.dismiss();
                }
                break;
            case R.id.tv_takeImage:
                // Without the camera permission, the launch goes through
                // requestPermissionsIfNeeded. The popup is dismissed on either path.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionsIfNeeded(cameraPermissions);
                }else {
                    startActivityForResult(ToastUtils.getTakePhotoIntent(freeCameraPath()),17);
                }
                if(pickPopup !=null && pickPopup.isShowing()){
                    pickPopup.dismiss();
                }
                break;
        }
        // The base class's handler is called after the popup buttons have been handled.
        super.onClick(v);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycles every bitmap in the list, including the shared add-photo tile while it is
        // present.
        for(Bitmap b:bitmaps){
            if(b!=null) {
                b.recycle();
            }
        }
        bitmaps.clear();
    }

    @Override
    public void onItemMore(View view, int currentPosition) {
        switch(view.getId()){
            case R.id.item_rec_iv_delete:
                // currentPosition indexes both lists, because photos sit before the tile in
                // bitmaps and in the same order as imagePaths. The tile itself is marked not
                // deletable, so it is never removed here.
                bitmaps.remove(currentPosition);
                imagePaths.remove(currentPosition);
                // When the list was full, the tile was absent. It is appended again, and the last
                // cell is made non-deletable so the tile shows no delete button.
                if(!bitmaps.contains(addPhotoBitmap)){
                    bitmaps.add(addPhotoBitmap);
                    adapter.setLastItemDeletable(false);
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 0 is the request code used in requestPermissionsIfNeeded.
        if (requestCode == 0) {
            // Request for camera permission.
            if (allPermissionsGranted(grantResults)) {
                // All required permissions have been granted, launch the camera.
                startActivityForResult(ToastUtils.getTakePhotoIntent(freeCameraPath()),17);
            } else {
                //用户拒绝授予权限
                DialogUtils.ShowMissingPermission.show(this,
                        "温馨提示",
                        "绿枝通请求相机权限!",
                        "取消",
                        "确定"
                        );
                // Button 1 opens the app's settings screen, and button 0 only closes the pick
                // popup if it is still showing.
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        switch (which){
                            case 1:
                                openAppSettings();
                                break;
                            case 0:
                                if(pickPopup !=null && pickPopup.isShowing()){
                                    pickPopup.dismiss();
                                }
                                break;
                        }
                    }
                });

            }
        }
    }

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    private static boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        // An empty result array, as when the request is cancelled, counts as not granted here.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * open app setting activity
     */
    @Override
    protected void openAppSettings(){
        // Opens the system's app-details screen for this package, where the user can grant the
        // camera permission by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    private void setupSendButton(){
        // The toolbar view tv_setting1 is reused as the send button, and onSettingClick handles
        // its id.
        TextView tvSetting = (TextView)findViewById(R.id.tv_setting1);
        tvSetting.setVisibility(View.VISIBLE);
        ColorUtils.setBackground(tvSetting, ColorUtils.getDrawable(activity, R.drawable.button_green_round));
        tvSetting.setTextColor(ColorUtils.getColor(activity, R.color.white));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tvSetting.getLayoutParams();
        params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.x24);
        tvSetting.setLayoutParams(params);
        tvSetting.setText("发布");
        tvSetting.setOnClickListener(this);
    }


    @Override
    protected void onSettingClick(View view) {
        super.onSettingClick(view);
        switch(view.getId()){
            case R.id.tv_setting1:
                // A post needs text or at least one image. Only when both are missing is it
                // rejected.
                if(TextUtils.isEmpty(etContent.getText()) && imagePaths.size()<=0){
                    ToastUtils.showToast(activity,"内容和图片必填其一");
                }else if(ToastUtils.containsLink(etContent.getText().toString())) {
                    ToastUtils.showToast(activity, "不允许包含链接");
                }else {
                    // Clearing the flag before the uploads start turns later taps into a warning
                    // toast until a failure callback sets it back.
                    if(sending) {
                        sending = false;
                        uploadImagesThenSubmit();
                    }else{
                        ToastUtils.showToast(activity,"正在发送中，请勿重复点击");
                    }
                }
                break;
        }
    }

    /**
     * 上传图片，再发送帖子
     */
    private void uploadImagesThenSubmit(){
        if(imagePaths.size()>0) {
            // Rebuilt on each attempt, so a retry after a failed upload does not keep entries from
            // the earlier try.
            imagesJson = null;
            imagesJson = new JSONArray();
            ToastUtils.showLoading(activity,"图片上传中……");
            // Each callback writes only its own index, so media stays in imagePaths order no
            // matter which response comes back first.
            final Media_[] media = new Media_[imagePaths.size()];
            // A one-element array serves as a counter that the anonymous callbacks can change,
            // since captured locals must be effectively final.
            final int[] uploadedCounter = new int[1];
            uploadedCounter[0] = 0;
            for (int i=0;i<imagePaths.size();i++) {
                final int index = i;
                HttpRequest.RequestParams params = ApiRequestParams.uploadFilePathParams(imagePaths.get(i));
                LogUtils.debug("-------"+params.toString());
                presenter.post(activity, ApiRequestParams.buildUrl("/user/image/upload"), params,
                        new EmptyCallback() {
                            @Override
                            public void onFailure(int errorCode, String strMsg) {
                                ToastUtils.showToast(activity,"图片上传失败！请稍后再试");
                                ToastUtils.dismissLoading(activity);
                                // Resetting the flag lets the user tap send again after an upload
                                // fails.
                                sending = true;
                            }

                            @Override
                            public void onSuccess(int successCode, String entity) {
                                if(activity == null){
                                    return;
                                }
                                JSONObject result = JsonUtils.parseJSONObject(entity);
                                if(result == null){
                                    return;
                                }
                                // Builds the entry from the response's image field with type 1.
                                // Only image 0 of three, for example, fills media[0].
                                media[index] = new Media_(JsonUtils.getString(result, "image"),null, 1);
                                uploadedCounter[0] ++;

                                ToastUtils.dismissLoading(activity);
                                // Topic creation starts only when the count reaches the image
                                // total; with three images, the third success triggers it. A
                                // success whose body does not parse returns before counting, so
                                // that round never reaches submitTopic.
                                if(uploadedCounter[0] == imagePaths.size()){
                                    imagesJson = Media_.MediaArrayToJsonArray(media);
                                    ToastUtils.showToast(activity, "图片全部上传成功！正在发表帖子……");
                                    submitTopic();
                                }
                            }
                        });
            }
        }else{
            submitTopic();
        }
    }

    private void submitTopic(){
        String textContent = etContent.getText().toString();
        // Sends the group id, the text and imagesJson, with null and two 0.0 values in the
        // remaining positions.
        HttpRequest.RequestParams params = ApiRequestParams.gidTypeSelectParams(groupId,textContent,null,0.0,0.0,imagesJson);
        LogUtils.debug("----------"+params);
        presenter.post(activity, ApiRequestParams.buildUrl("/group/topic/create"), params,
                new EmptyCallback() {
                    @Override
                    public void onFailure(int errorCode, String strMsg) {
                        ToastUtils.showToast(activity,"发送失败！");
                        // Resetting the flag lets the user send again after topic creation fails.
                        sending = true;
                    }

                    @Override
                    public void onSuccess(int successCode, String entity) {
                        if(activity == null){
                            return;
                        }
                        JSONObject orderResult = JsonUtils.parseJSONObject(entity);
                        if(orderResult == null){
                            return;
                        }
                        // The post counts as created only when the response carries an id. The
                        // caller then gets result code 518 and the activity closes.
                        if(orderResult.has("id")){
                            ToastUtils.showToast(activity,"帖子发布成功！");
                            setResult(518);
                            finish();
                        }
                    }
                });
    }
}
