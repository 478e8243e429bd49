/*
 * Shows a list of images in a ViewPager, where each item is a Bitmap, an Integer drawable resource
 * id, or an object whose toString() is an image URI loaded through Universal Image Loader. Each
 * position keeps one PageHolder whose PhotoView is created once and added back whenever the pager
 * instantiates that page again. Loaded bitmaps go into a soft-reference map keyed by the URI tail,
 * so the page set through setPosition can later be saved or scanned for a QR code. A tap closes
 * the activity, and a long press opens a popup with decode, save and report actions.
 */
package com.weltario.miaomubao.adapter.viewpager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.Result;
import com.weltario.components.photoview.PhotoView;
import com.weltario.components.photoview.PhotoViewAttacher;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.activity.CreateIssueActivity;
import com.weltario.miaomubao.activity.QRCodeCaptureActivity;
import com.weltario.miaomubao.api.BitmapCache;
import com.weltario.miaomubao.widget.pub.MorePopTools;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.MediaUtil;
import com.weltario.miaomubao.utils.ToastUtils;
import com.weltario.miaomubao.utils.ZXingUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SamplePagerAdapter<T> extends PagerAdapter implements MorePopTools.OnPopClick {
    private Activity activity;
    private List<T> items;
    /**
     * One PageHolder per position, created on the first instantiateItem for it and kept after
     * destroyItem so the same PhotoView is reused.
     */
    private SparseArray<PageHolder> holders = new SparseArray<>();//缓存page
    private DisplayImageOptions displayOptions;//设置图片显示相关参数
    private HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<>();//缓存bitmap
    private MorePopTools popTools;
    /**
     * Page index supplied by setPosition; while it is -1, getCurrentBitmapInfo returns two nulls.
     */
    private int position = -1;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Text from the latest long-press QR decode, read by the popup's decode action.
     */
    private String qrText = null;
    protected String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public SamplePagerAdapter(Activity act, List<T> list) {
        activity = act;
        items = list;
        // The three view ids listed here are the ones onPopClick switches on.
        popTools = new MorePopTools(activity, R.layout.pop_image_more_view, new int[]{R.id.ll_more_pop_decode, R.id.ll_more_pop_save, R.id.ll_more_pop_report}, Gravity.CENTER);
        popTools.setOnPopClickListener(this);
        displayOptions = DisplayImageOptions.createSimple();
    }

    /**
     * Requests only what filterDeniedPermissions keeps; when nothing remains, the image is saved
     * at once, otherwise this call does not save.
     */
    private void requestPermissions(String... permissions) {
        List<String> needRequests = filterDeniedPermissions(permissions);
        if (needRequests != null && needRequests.size() > 0) {
            ActivityCompat.requestPermissions(activity, needRequests.toArray(new String[needRequests.size()]), 3);
        } else {
            saveCurrentImage();
        }
    }

    /**
     * 过滤需要请求（可以请求）的权限
     */
    private List<String> filterDeniedPermissions(String[] permissions) {
        List<String> needRequests = new ArrayList<String>();
        for (String permission : permissions) {
            // A permission is kept when it is not granted, or when the system reports that a
            // rationale should be shown for it.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                needRequests.add(permission);
            }
        }
        return needRequests;
    }

    /**
     * Returns {bitmap, key}: both stay null for a null, Integer or Bitmap item or an out-of-range
     * position, and the bitmap alone is null when nothing was cached or the reference was cleared.
     */
    private Object[] getCurrentBitmapInfo() {
        Object[] ret = {null, null};
        if (position >= 0 && position < items.size()) {
            T obj = items.get(position);
            if (obj != null && !(obj instanceof Integer) && !(obj instanceof Bitmap)) {
                String url = obj.toString();
                String key;
                if (!TextUtils.isEmpty(url)) {
                    // Uses the same key rule as the loader callbacks, so the lookup finds the
                    // entry they stored for this URI.
                    key = url.substring(url.lastIndexOf("/"), url.length());
                } else {
                    key = "default";
                }
                SoftReference<Bitmap> bitmapSoft = bitmapCache.get(key);
                if (bitmapSoft != null) {
                    ret[0] = bitmapSoft.get();
                }
                ret[1] = key;
            }
        }
        return ret;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view leaves the container; the holder stays in holders for the next
        // instantiateItem.
        if (holders.get(position) != null) {
            container.removeView(holders.get(position).photoView);
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        PageHolder holder = null;
        if (holders.get(position) == null) {
            holder = new PageHolder();
            holder.photoView = new PhotoView(container.getContext());
            holder.photoView.setDrawingCacheEnabled(true);
            holders.put(position, holder);
        } else {
            holder = holders.get(position);
        }
        // Tells the holder's long-click listener which page it belongs to, so it can find this
        // PhotoView in holders.
        holder.longClickListener.position = position;
        T obj = items.get(position);
        // A Bitmap is shown directly and an Integer is used as a resource id; a null item leaves
        // the view without a new image.
        if (obj instanceof Bitmap) {
            holder.photoView.setImageBitmap((Bitmap) obj);
        } else if (obj instanceof Integer) {
            holder.photoView.setImageResource((Integer) obj);
        } else if (obj != null) {
            PageHolder finalHolder = holder;
            imageLoader.displayImage(obj.toString(), holder.photoView, displayOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // While the load runs, shows a bitmap from BitmapCache for the same URI if one
                    // is there.
                    Bitmap cache = BitmapCache.getBitmap(imageUri);
                    if (cache != null) {
                        LogUtils.log("------------------   start " + System.currentTimeMillis());
                        finalHolder.photoView.setImageBitmap(cache);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String key;
                    if (!TextUtils.isEmpty(imageUri)) {
                        key = imageUri.substring(imageUri.lastIndexOf("/"), imageUri.length());
                    } else {
                        key = "default";
                    }
                    // On failure, stores what the view currently draws, which is available because
                    // drawing cache was enabled when the view was created.
                    bitmapCache.put(key, new SoftReference<Bitmap>(view.getDrawingCache()));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    String key;
                    if (!TextUtils.isEmpty(imageUri)) {
                        key = imageUri.substring(imageUri.lastIndexOf("/"), imageUri.length());
                    } else {
                        key = "default";
                    }
                    // This entry is what saveCurrentImage and the long-press decoder read later
                    // through getCurrentBitmapInfo.
                    bitmapCache.put(key, new SoftReference<Bitmap>(loadedImage));
                    LogUtils.log("------------------   complete " + System.currentTimeMillis());
                    finalHolder.photoView.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
        container.addView(holder.photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
        holder.photoView.setOnViewTapListener(holder.tapListener);
        holder.photoView.setOnLongClickListener(holder.longClickListener);
        // The PhotoView itself is the page key, matched by identity in isViewFromObject.
        return holder.photoView;
    }

    public void saveCurrentImage() {
        Object[] info = getCurrentBitmapInfo();
        // Does nothing when no cached bitmap is found; an empty path returned from saveBitmap is
        // reported as a failure.
        if (info[0] != null) {
            String path = MediaUtil.saveBitmap(activity, (Bitmap) info[0], "MiaoMuBao", (String) info[1]);
            if (!TextUtils.isEmpty(path)) {
                ToastUtils.show(activity, "图片已到保存" + path);
            } else {
                ToastUtils.show(activity, "保存失败！");
            }
        }
    }

    /**
     * The host has to call this when the shown page changes, since save, report and QR decoding
     * all read this index.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onPopClick(View v) {
        switch (v.getId()) {
            case R.id.ll_more_pop_decode:
                // qrText can still be null here if decoding found no text or has not called back
                // yet.
                QRCodeCaptureActivity.handleScanResult(activity, qrText);
                break;
            case R.id.ll_more_pop_report:
                // Passes the item's toString() as the source id together with fixed source type 7.
                T item = items.get(position);
                if (item != null) {
                    String report = item.toString();
                    activity.startActivity(new Intent(activity, CreateIssueActivity.class).putExtra("SOURCE_TYPE", 7).putExtra("SOURCE_ID_WITH_TYPE", report));
                }
                break;
            case R.id.ll_more_pop_save:
                //检测权限
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(storagePermissions);
                } else {
                    saveCurrentImage();
                }
                break;
        }
    }

    private class PageHolder {
        private PhotoView photoView;
        private FinishOnTapListener tapListener = new FinishOnTapListener();
        private OnLongClick longClickListener = new OnLongClick();

    }

    /**
     * A single tap on any page closes the hosting activity.
     */
    private class FinishOnTapListener implements PhotoViewAttacher.OnViewTapListener {
        @Override
        public void onViewTap(View view, float x, float y) {
            activity.finish();
        }
    }

    private class OnLongClick implements View.OnLongClickListener {
        /**
         * Page index this listener was assigned in instantiateItem.
         */
        private int position;

        @Override
        public boolean onLongClick(View v) {
            // Looks up the PhotoView by this listener's page, while the decoded bitmap comes from
            // the adapter-wide position.
            final PhotoView photoView = holders.get(position).photoView;
            if (popTools != null && photoView != null) {
                popTools.showAtLocation(photoView, Gravity.CENTER, 0, 0);
                // Cleared before each decode so that text from an earlier image is not offered for
                // this one.
                qrText = null;
                popTools.updateVisibility(Gravity.CENTER);
                Object[] info = getCurrentBitmapInfo();
                // The callback stores the text in qrText and changes the popup's visible actions
                // only when the decode yields non-empty text.
                ZXingUtils.decodeBitmap((Bitmap) info[0], new ZXingUtils.DecodeCallback() {
                    @Override
                    public void onResult(Result result) {
                        if (result != null && !TextUtils.isEmpty(qrText = result.getText())) {
                            popTools.updateVisibility(273);
                        }
                    }
                });
                // Returning true consumes the long press once the popup is shown.
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, since instantiateItem returns the view itself as the key.
        return view == object;
    }
}
