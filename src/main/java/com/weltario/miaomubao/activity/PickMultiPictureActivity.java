/*
 * Lets the user pick pictures from the device's MediaStore image collection, either one picture or
 * several up to a limit. Once read-storage permission is granted, a worker thread scans the images
 * into the static imagePaths list and reverses it, then posts to uiHandler, which copies the list
 * into the GalleryAdapter on the main thread. The "PICK_PICTURE_COUNTS" extra picks the mode:
 * below 1, tapping a cell returns its path at once under "RESULT_SINGLE_PICTURE". Otherwise taps
 * toggle selection up to maxCount, and the finish text returns the chosen list under
 * "RESULT_MULTI_PICTURES".
 */
package com.weltario.miaomubao.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.GalleryAdapter;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ThreadUtil;
import com.weltario.miaomubao.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PickMultiPictureActivity extends BaseActivity {
    private TextView finishText;
    private GridView pictureGrid;
    private GalleryAdapter galleryAdapter;
    // 获取到的图片路径
    private static final ArrayList<String> imagePaths = new ArrayList<>();
    // 图片选择张数
    private int maxCount = 0;
    private int counter = 0;


    /**
     * 动态请求的权限
     */
    protected String[] permissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * The scan runs on a worker thread; loadImages hands its result to uiHandler with message 1824.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.log("----------------- runnable");
            loadImages();
        }
    };
    /**
     * Both checkPermissions and onRequestPermissionsResult hand this same object to
     * ThreadUtil.execute to start the scan.
     */
    private Thread loadThread = new Thread(loadRunnable);

    /**
     * Requests only the permissions getDeniedPermissions reports, with request code 1, which
     * onRequestPermissionsResult checks for; when nothing is denied it starts the scan directly.
     */
    private void checkPermissions(String... permissions) {
        List<String> rationale = getDeniedPermissions(permissions);
        if (rationale != null && rationale.size() > 0) {
            ActivityCompat.requestPermissions(this, rationale.toArray(new String[rationale.size()]), 1);
        } else {
            ThreadUtil.execute(loadThread);
        }
    }

    /**
     * Runs on the thread that created it, so the adapter is only touched from there, never from
     * the scanning thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message can still arrive after onDestroy has let go of the adapter.
            if (msg.what == 1824 && galleryAdapter != null) {
                // Clearing first means a second delivery replaces the adapter's paths instead of
                // appending duplicates.
                galleryAdapter.clearPaths();
                galleryAdapter.addPaths(imagePaths);
            }
        }
    };

    //利用ContentProvider扫描手机中的图片, 完成图片的扫描
    private void loadImages() {
        // Queries DATA and _ID sorted by _ID ascending and appends each row's DATA path in that
        // order. Example: rows with _ID 3, 7, 9 give paths [p3, p7, p9], which the reverse below
        // turns into [p9, p7, p3], so the highest _ID is shown first.
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, null, null, MediaStore.Images.Media._ID);
            // A null or empty cursor adds nothing, but the reverse and the message still run, so
            // the adapter is refilled with whatever the list holds.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    //获取图片的路径
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    imagePaths.add(path);
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
        // 倒置集合
        Collections.reverse(imagePaths);
        uiHandler.sendEmptyMessage(1824);
    }


    private View.OnClickListener confirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the adapter's selected paths back as an ArrayList extra and closes the picker.
            ArrayList<String> selectedPaths = galleryAdapter.getSelectedPaths();
            Intent intent = new Intent().putExtra("RESULT_MULTI_PICTURES", selectedPaths);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private AdapterView.OnItemClickListener singleClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String imagePath = galleryAdapter.getItem(position);
            Intent intent = new Intent().putExtra("RESULT_SINGLE_PICTURE", imagePath);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private AdapterView.OnItemClickListener multiClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LogUtils.log("---------------- " + position);
            // Below the limit any tap toggles the cell; at the limit only a selected cell can be
            // toggled off. Example with maxCount 3 and 3 selected: tapping a selected cell drops
            // the count to 2, while tapping an unselected one only shows the toast.
            if (galleryAdapter.getSelectedCount() < maxCount) {
                // 未达到最大选中数量
                galleryAdapter.updateItemState(view, position);
                updateFinishText();
            } else {
                // 达到最大选中数量
                if (galleryAdapter.isSelected(position)) {
                    // 已选中
                    galleryAdapter.updateItemState(view, position);
                    updateFinishText();
                } else {
                    // 未选中
                    ToastUtils.showToast(activity, "最多选择" + maxCount + "张图片");
                }
            }
        }
    };

    //更新“完成”按钮上的显示
    private void updateFinishText() {
        // With 2 of 3 selected the text reads "(2/3)完成"; at 0 it becomes INVISIBLE, which keeps
        // its layout space.
        if (galleryAdapter.getSelectedCount() > 0) {
            finishText.setVisibility(View.VISIBLE);
            finishText.setText("(" + galleryAdapter.getSelectedCount() + "/" + maxCount + ")完成");
        } else {
            finishText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // loadImages appends without clearing, so emptying the shared static list here keeps the
        // next instance from starting with this scan's paths.
        imagePaths.clear();
        galleryAdapter.release();
        galleryAdapter = null;
        multiClickListener = null;
        singleClickListener = null;
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, sent by checkPermissions, is handled here.
        if (requestCode != 1) {
            return;
        }
        if (!areAllGranted(grantResults)) {
            // Permission Denied
            DialogUtils.ShowMissingPermission.show(this, "温馨提示", "没有授予权限或被拒绝，请到设置中开启!", "取消", "确定");
            DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                @Override
                public void call(int which) {
                    if (which == 1) {
                        openAppSettings();
                    }
                }
            });
        } else {
            ThreadUtil.execute(loadThread);
        }
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("选择图片");

        finishText = (TextView) findViewById(R.id.tv_setting1);
        pictureGrid = (GridView) findViewById(R.id.gv_pictures);

        // A missing extra keeps the current maxCount of 0, which means single-pick mode.
        maxCount = getIntent().getIntExtra("PICK_PICTURE_COUNTS", maxCount);
        // 实例化图片列表
        galleryAdapter = new GalleryAdapter(activity);
        if (maxCount < 1) {
            pictureGrid.setOnItemClickListener(singleClickListener);
            galleryAdapter.setShowSelectState(true);
        } else {
            pictureGrid.setOnItemClickListener(multiClickListener);
            // The finish text gets a listener only in multi-pick mode; updateFinishText is the
            // only code that makes it visible, and it runs only from multiClickListener.
            finishText.setOnClickListener(confirmListener);
            galleryAdapter.setShowSelectState(false);
        }
    }

    @Override
    protected void initListener() {
        // Needs galleryAdapter created in initBasic; the scan starts either directly here or after
        // the permission request succeeds.
        pictureGrid.setAdapter(galleryAdapter);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            checkPermissions(permissions);
        } else {
            // always do
            ThreadUtil.execute(loadThread);
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pick_multi_pic;
    }

}
