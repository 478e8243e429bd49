/*
 * Shows local image files in a grid with a selection marker, decoding each file off the main
 * thread and caching decoded bitmaps under a key derived from the path. getView tags each image
 * view with its position and starts a DisplayTask. The task loads through the cache and decodes a
 * scaled-down bitmap on a miss, and sets the result only if the view still carries the same tag.
 * Loading pauses while the grid is touched or flung and resumes on idle, where
 * notifyDataSetChanged rebinds the visible cells so they start their loads. Scroll events are
 * passed on to scrollListener when it is set.
 */
package com.weltario.miaomubao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.api.cache.CacheKeyUtil;
import com.weltario.miaomubao.utils.LogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class Gallery2Adapter extends BaseAdapter implements OnScrollListener {
    /**
     * selectedPaths is matched against entries of paths by string equality, so a selected path
     * must be spelled exactly as it appears in paths.
     */
    private ArrayList<String> paths;
    private ArrayList<String> selectedPaths;
    private LayoutInflater inflater;
    private boolean hideState;
    private boolean loadEnabled;
    private int imageHeight;
    private OnScrollListener scrollListener;
    /**
     * Byte-sized LRU cache capped at an eighth of the app's maximum heap, shared by every
     * DisplayTask of this adapter.
     */
    private LruCache<String, Bitmap> bitmapCache;

    private class GalleryItemHolder {
        private ImageView imageView;
        private ImageView stateView;
    }

    /**
     * Shows the given paths in cells imageHeight pixels high, marking those in selectedPaths. Images
     * load while the grid is idle, so loading starts enabled.
     */
    public Gallery2Adapter(Context context, ArrayList<String> paths, ArrayList<String> selectedPaths, int imageHeight) {
        this.inflater = LayoutInflater.from(context);
        this.paths = paths;
        this.selectedPaths = selectedPaths;
        this.imageHeight = imageHeight;
        this.bitmapCache = new BitmapLruCache();
        this.loadEnabled = true;
    }

    /**
     * Decodes in two passes over one file descriptor: the first reads only the dimensions, the
     * second decodes with a sample size derived from them. It returns null for an empty path. If
     * the file cannot be opened, the second pass fails on the null stream, the exception is
     * caught, and null is returned.
     */
    private Bitmap decodeBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            LogUtils.error("decode bitmap error, course path is null");
            return null;
        }
        FileInputStream is = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = new FileInputStream(path);
            bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Up to API 19 the bitmap uses RGB_565 with purgeable, shareable pixels, which takes two
        // bytes per pixel instead of the four of ARGB_8888.
        if (Build.VERSION.SDK_INT <= 19) {
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inPreferredConfig = Config.RGB_565;
        }
        options.inDither = false;
        options.inJustDecodeBounds = false;
        // The sample size is the width divided by imageHeight, rounded up. For width 1000 and
        // imageHeight 300: 1000/300 is 3, plus 1 for the remainder of 100, giving 4, so the bitmap
        // decodes about 250 pixels wide. Widths at or below imageHeight keep the default size.
        if (options.outWidth > imageHeight) {
            options.inSampleSize = options.outWidth / imageHeight
                    + ((options.outWidth % imageHeight > 0) ? 1 : 0);
        }
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(is.getFD(), null, options);
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Runs on the task's background thread. It checks the cache first and decodes only on a miss;
     * a failed decode is not cached, so the next request tries the file again.
     */
    private Bitmap loadBitmap(String path) {
        if (TextUtils.isEmpty(path)) return null;
        String cacheKey = CacheKeyUtil.keyFor(path);
        Bitmap bitmap = bitmapCache.get(cacheKey);
        if (bitmap == null) {
            bitmap = this.decodeBitmap(path);
            if (bitmap != null) {
                bitmapCache.put(cacheKey, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * The ImageView is captured when the task is created. If the view is recycled before the task
     * finishes, the result is dropped because the view's position tag no longer matches.
     */
    private class DisplayTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        private Object tag;

        public DisplayTask(ImageView imageView) {
            this.imageView = imageView;
            this.tag = imageView.getTag();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            if (params != null && params.length > 0) {
                return loadBitmap(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (imageView == null) return;
            if (tag == null || !tag.equals(imageView.getTag())) return;
            if (result != null) {
                imageView.setImageBitmap(result);
            } else {
                // A failed load shows the default image so the cell does not keep a bitmap from a
                // recycled position.
                imageView.setImageResource(R.drawable.default_image);
            }
        }
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean isSelected(int position) {
        return selectedPaths.contains(paths.get(position));
    }

    @Override
    public int getCount() {
        // A null path list counts as an empty grid.
        return paths == null ? 0 : paths.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryItemHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gallery, null);
            holder = new GalleryItemHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_iv_image);
            holder.stateView = (ImageView) convertView.findViewById(R.id.item_iv_state);
            // 存储ViewHodler
            convertView.setTag(holder);
            // hideState and the image height are applied only when a cell is created; recycled
            // cells keep them.
            if (hideState) {
                holder.stateView.setVisibility(View.GONE);
            } else {
                holder.stateView.setVisibility(View.VISIBLE);
            }
            ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
            layoutParams.height = imageHeight;
            holder.imageView.setLayoutParams(layoutParams);
        } else {
            holder = (GalleryItemHolder) convertView.getTag();
        }
        // The position tag must be set before the task is created, because DisplayTask copies it
        // in its constructor and compares it on completion.
        holder.imageView.setTag(position);
        try {
            // While loading is paused, no task starts and the cell keeps its previous image until
            // the idle rebind.
            if (loadEnabled) {
                new DisplayTask(holder.imageView).execute(paths.get(position));
            }
            holder.stateView.setSelected(isSelected(position));
            if (!hideState) holder.stateView.setSelected(isSelected(position));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return convertView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        if (scrollListener != null) {
            this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Touch scrolling and flinging stop new loads. Idle turns loading back on, and
     * notifyDataSetChanged makes every visible cell go through getView again to start its load.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_FLING:
                loadEnabled = false;
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                loadEnabled = true;
                this.notifyDataSetChanged();
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                loadEnabled = false;
                break;
        }
        if (scrollListener != null) {
            this.scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

}
