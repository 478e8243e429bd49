/*
 * Offers a bottom popup for choosing an image from a picture screen or taking a photo. It then
 * turns the activity result into a local JPEG copy, which can be square-cropped and uploaded, and
 * delivers it through PickerCallback. The order of calls is fixed: showAtLocation checks storage
 * and picks a fresh capture file, then a button in onClick launches the picker or the camera. The
 * host activity must pass its onActivityResult to dealWithResult on this same instance, because
 * the capture file (mImageName) and the crop target (mOutputFile) live in its fields. With
 * cropping, dealWithResult runs twice: the first result starts the cropper, and the crop result
 * finishes the flow.
 */
package com.weltario.miaomubao.widget.pub;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.PickMultiPictureActivity;
import com.weltario.miaomubao.net.MyHTTP;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.net.core.HttpCompat;
import com.weltario.miaomubao.net.core.SingleCallback;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class PopupPicker implements View.OnClickListener {

    /**
     * Used for both the aspect and the output size in crop, so cropped images are requested at 480
     * by 480.
     */
    private static final int DEFAULT_CROP_EDGE = 480;       //  裁剪的边长

    /**
     * Request codes passed to startActivityForResult and matched again in dealWithResult; the
     * picture screen uses the literal 7101 in the same way.
     */
    public static final int CROP_PHOTO = 34;
    public static final int TACK_PHOTO = 17;

    private final Activity mActivity;
    /**
     * The app's external cache directory, or null when it is unavailable; showAtLocation then
     * refuses to open, and the constructor leaves mImageName unset.
     */
    private final File mCacheFile;

    private final PopupWindow mWindow;
    /**
     * The camera writes its full-size output here; each showing of the popup replaces it with a
     * new timestamped name, and dealWithResult reads it back for TACK_PHOTO.
     */
    private File mImageName;
    /**
     * Set by crop before the cropper is launched, and read when the CROP_PHOTO result arrives.
     */
    private File mOutputFile;

    /**
     * When null, decoded bitmaps are recycled and nothing is saved or uploaded.
     */
    private PickerCallback mOnPickerCallback;

    public void setOnPickerCallback(PickerCallback onPickerCallback) {
        mOnPickerCallback = onPickerCallback;
    }

    public interface PickerCallback {
        /**
         * localPath is the re-saved copy, not the picked file; url is null when no upload was
         * asked for, and otherwise holds the "image" value from the server response.
         */
        void onPickerCallback(String localPath, Bitmap bitmap, String url);
    }

    public PopupPicker(Activity activity) {
        mActivity = activity;
        mCacheFile = activity.getExternalCacheDir();

        View view = LayoutInflater.from(activity).inflate(R.layout.pop_pick_image, null);
        view.findViewById(R.id.tv_pickImage).setOnClickListener(this);
        view.findViewById(R.id.tv_takeImage).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.v_pick_img_pop_blank).setOnClickListener(this);

        // Full-screen and focusable, so the blank view catches taps outside the buttons and
        // dismisses through onClick's default branch.
        mWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        // Undoes the 0.4 dimming from showAtLocation, however the popup closes.
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        // Gives showCamera a target even if it runs before showAtLocation has picked one.
        if (mCacheFile != null)
            mImageName = new File(mCacheFile, System.currentTimeMillis() + ".jpg");
    }

    /**
     * Changes the alpha of the whole activity window, not only the popup.
     */
    private void backgroundAlpha(float alpha) {
        WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
        attributes.alpha = alpha; //0.0-1.0
        mActivity.getWindow().setAttributes(attributes);
    }

    @Override
    public void onClick(View v) {
        // Every branch dismisses the popup first; the cancel and blank views reach only the
        // default branch.
        switch (v.getId()) {
            case R.id.tv_pickImage:
                if (mWindow.isShowing())
                    mWindow.dismiss();

                // 7101 must match the case in dealWithResult, which reads the chosen path from the
                // RESULT_SINGLE_PICTURE extra.
                Intent intent = new Intent(mActivity, PickMultiPictureActivity.class);
                mActivity.startActivityForResult(intent, 7101);
                break;
            case R.id.tv_takeImage:
                if (mWindow.isShowing())
                    mWindow.dismiss();

                int SDK_INT = Build.VERSION.SDK_INT;
                // From API 23 the camera permission is checked at run time; when it is missing,
                // only the request is made and the camera is not opened in this click.
                if (SDK_INT >= 23) {
                    // 动态申请权限
                    if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(mActivity,
                                new String[]{Manifest.permission.CAMERA}, OPEN_CANMER);
                        return;
                    }

                    // 打开相机
                    showCamera();
                } else {
                    // 打开相机
                    showCamera();
                }
                break;
            default:
                if (mWindow.isShowing())
                    mWindow.dismiss();
                break;
        }
    }

    /**
     * Request code given to requestPermissions for the camera permission.
     */
    private int OPEN_CANMER = 0x01;

    public void showCamera() {
        Uri uri;

        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(mActivity, "mmbapk.fileProvider", mImageName);
        } else {
            uri = Uri.fromFile(mImageName);
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to mImageName instead of returning
        // only a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        mActivity.startActivityForResult(intent, TACK_PHOTO);
    }

    public final void showDefault(View view) {
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    public final void showAtLocation(View view, int gravity, int offsetX, int offsetY) {
        // Refuses with a toast when there is no cache directory, or when the rounded free space is
        // 1 MB or less (see getAvailableSize for the rounding).
        if (mCacheFile == null) {
            ToastUtils.showTextToast(mActivity, "没有内存卡,无法使用图片功能");
            return;
        }

        if (getAvailableSize(mCacheFile) <= 1) {
            ToastUtils.showTextToast(mActivity, "可用空间不足,无法使用图片功能");
            return;
        }

        // A new timestamped name for each showing keeps a capture from overwriting the file of an
        // earlier one.
        mImageName = new File(mCacheFile, System.currentTimeMillis() + ".jpg");
        if (mWindow != null)
            mWindow.showAtLocation(view, gravity, offsetX, offsetY);

        backgroundAlpha(0.4f);
    }

    /**
     * Results other than RESULT_OK, and unknown request codes, are ignored. needUpload matters
     * only on the call that saves, which with cropping is the CROP_PHOTO call.
     */
    public void dealWithResult(int requestCode, int resultCode, Intent data, boolean needUpload, boolean needCrop) {
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        String path = null;
        boolean isCrop = false;

        switch (requestCode) {
            case 7101:
                path = data.getStringExtra("RESULT_SINGLE_PICTURE");
                break;
            case PopupPicker.TACK_PHOTO:
                path = mImageName.getAbsolutePath();
                break;
            case PopupPicker.CROP_PHOTO:
                isCrop = true;
                path = mOutputFile == null ? null : mOutputFile.getPath();
                break;
            default:
                return;
        }

        // Example: a 7101 result with needCrop true launches crop and returns; the later
        // CROP_PHOTO result sets isCrop, so it takes the else branch and is decoded rather than
        // cropped again.
        if (needCrop && !isCrop) {
            crop(path, DEFAULT_CROP_EDGE, DEFAULT_CROP_EDGE);
        } else {
            if (path == null) {
                return;
            }

            LogUtils.d("---------------   path1 =     " + path);
            // A null decode ends the flow quietly, with no callback.
            Bitmap bm = ToastUtils.decodeSmallerFromFile(path);

            if (bm != null) {
                if (mOnPickerCallback != null) {
                    // The bitmap is re-encoded as JPEG at quality 87 into the cache directory; the
                    // path of that copy, not the source path, is the one passed on or uploaded.
                    String path1 = saveBitmapToFile(mCacheFile, bm, path, 87);
                    // A copy that could not be written ends the flow like an unreadable file.
                    if (path1 == null) return;

                    if (needUpload) {
                        uploadImage(path1, bm);
                    } else {
                        mOnPickerCallback.onPickerCallback(path1, bm, null);
                    }
                } else {
                    // Recycled because, with no callback, nothing else will use this bitmap.
                    bm.recycle();
                }

            }
        }
    }

    /**
     * Writes to "<dir>/d-<last path segment>.jpg". For example, "/x/crop_a.jpg.jpg" becomes
     * "d-crop_a.jpg.jpg.jpg". Any existing file of that name is replaced. Null is returned when
     * writing failed.
     */
    private final static String saveBitmapToFile(File dir, Bitmap bitmap, String fileName, int quality) {
        // If the trimmed name is made only of slashes, split returns an empty array, the indexing
        // throws, and the fallback name temp-mmb-1.jpg stays.
        String[] split = fileName.trim().split("/");
        String sFull = "temp-mmb-1.jpg";
        try {
            sFull = split[split.length - 1];
        } catch (Exception e) {
        }
        File file = new File(dir + "/d-" + sFull + ".jpg");
        // Deleting first lets a repeated save of the same source replace the earlier copy.
        if (file.exists())
            file.delete();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // With a null bitmap the file is still created, but it stays empty.
            if (bitmap != null)
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getPath();
    }

    /**
     * 获得SD卡可用空间大小(MB)
     */
    private final static int getAvailableSize(File file) {
        // Only a null argument is checked; the figure itself is measured on the external storage
        // root, not on the given directory.
        if (file == null) {
            return 0;
        }

        //得到SD卡根路径
        File sdcard_filedir = Environment.getExternalStorageDirectory();
        //用来统计存储空间
        StatFs statFs = new StatFs(sdcard_filedir.getPath());

        long blockSize;
        long availableBlocks;

        int Sdk = Build.VERSION.SDK_INT;
        // The long-returning StatFs getters exist from API 18; older versions fall back to the int
        // ones.
        if (Sdk >= 18) {
            blockSize = statFs.getBlockSizeLong();
            availableBlocks = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize();
            availableBlocks = statFs.getAvailableBlocks();
        }

        // Converts bytes to MB and rounds half up. Example: 300 free blocks of 4096 bytes make
        // 1,228,800 bytes, which is 1.17 MB; adding 0.5 gives 1.67, cast to 1, which
        // showAtLocation rejects. Anything under 1.5 MB is therefore refused.
        double sdcardSize = blockSize * availableBlocks / 1024.0 / 1024.0;

        return (int) (sdcardSize + 0.5);
    }

    public final void uploadImage(final String path, final Bitmap bitmap) {
        // path is the saved copy from dealWithResult; the file is posted as a form to
        // /user/image/upload.
        HttpCompat.ParamsCompat params = ServerApi.uploadFile(new File(path));
        LogUtils.d(params.toString());
        MyHTTP.getHttpCompat()
                .postForm(mActivity, ServerApi.getUrl("/user/image/upload"), params,
                        new SingleCallback() {

                            @Override
                            public void onSuccess(int statusCode, String rawData) {
                                // The callback fires only when the response parses as JSON and a
                                // callback is set; url is its "image" field.
                                JSONObject jo = JsonUtils.getJSONObject(rawData);
                                if (jo != null && mOnPickerCallback != null) {
                                    String url = JsonUtils.getString(jo, "image");
                                    ToastUtils.showTextToast(mActivity, "图片上传成功！");
                                    mOnPickerCallback.onPickerCallback(path, bitmap, url);
                                }
                            }

                            @Override
                            public void onFailure(int code, String errMsg) {
                                // On failure only a toast is shown, and the callback is not
                                // invoked.
                                ToastUtils.showTextToast(mActivity, "图片上传失败！请稍后再试");
                            }
                        });
    }

    /**
     * Launches the system crop action for imagePath and sets mOutputFile, which dealWithResult
     * reads when the CROP_PHOTO result comes back. An empty path returns without launching
     * anything.
     */
    private final void crop(String imagePath, int width, int height) {
        Uri uri, uri1;

        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        File file = null;
        try {
            file = new File(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (file == null) {
            return;
        }
        // Example: a source named 171.jpg gives crop_171.jpg.jpg in the cache directory; the file
        // is created in advance so the cropper has an existing target.
        mOutputFile = new File(mCacheFile, "crop_" + file.getName() + ".jpg");
        if (!mOutputFile.exists()) {
            try {
                mOutputFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= 24) {
            uri = Uri.fromFile(mOutputFile);
            uri1 = FileProvider.getUriForFile(mActivity, "mmbapk.fileProvider", file);
        } else {
            uri = Uri.fromFile(mOutputFile);
            uri1 = Uri.fromFile(file);
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri1, "image/*");
        intent.putExtra("crop", true);
        // Equal aspect and output values ask for a square image of width by height.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("return-data", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // Grants the cropping app read and write access to the content URI of the source.
        if (Build.VERSION.SDK_INT >= 24)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        mActivity.startActivityForResult(intent, CROP_PHOTO);
    }
}
