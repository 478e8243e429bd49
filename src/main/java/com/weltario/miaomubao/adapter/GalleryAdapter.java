package com.weltario.miaomubao.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.DisplayUtil;
import com.weltario.miaomubao.utils.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.WeakHashMap;

public class GalleryAdapter extends BaseAdapter {
    /**
     * Side of each square cell in pixels: a third of the screen width, so a 1080 px wide screen
     * gives 360. It is used for the cell height and, through imageSize, as the target decode size.
     */
    private final int itemSize;
    private final ImageSize imageSize;
    /**
     * Maps a path to whether it decoded, so a file is probed once while its key lives. Because the
     * keys are weak, an entry can vanish once the path String is no longer referenced, and the
     * next tap then probes again.
     */
    private final static WeakHashMap<String, Boolean> decodableCache = new WeakHashMap<>();
    private boolean showSelectState;
    private Context context;
    private ArrayList<String> paths = new ArrayList<>();
    /**
     * Every holder ever inflated, kept so release can cancel pending image loads on their views.
     */
    private ArrayList<GalleryViewHolder> holders = new ArrayList<>();
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public GalleryAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DisplayMetrics dm = DisplayUtil.getDisplayMetrics(context);
        itemSize = dm.widthPixels / 3;
        imageSize = new ImageSize(itemSize, itemSize);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Returns a small decoded bitmap, or null when the path is null or the file cannot be opened
     * or decoded; the caller only tests the result for null. The first pass reads bounds only, and
     * the second pass decodes with a sample size taken from the width.
     */
    private static Bitmap decodeThumbnail(String filePath) {

        if (filePath == null) {
            return null;
        }

        // check options only
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, o);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT <= 19) {
            o.inPurgeable = true;
            o.inInputShareable = true;
            o.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        o.inDither = false;
        o.inPreferredConfig = Bitmap.Config.ALPHA_8;
        o.inJustDecodeBounds = false;
        // The sample size is the width divided by ten, rounded up: outWidth 1234 gives 123
        // remainder 4, so 124, while outWidth 1000 gives exactly 100. If the bounds pass failed,
        // outWidth stays 0, and BitmapFactory treats a sample size of 0 as 1.
        int width = o.outWidth / 10;
        int yu = o.outWidth % 10;
        o.inSampleSize = yu > 0 ? (width + 1) : width;

        if (bitmap != null) {
            bitmap.recycle();
        }

        try {
            // If the stream could not be opened, fis is null here and the NullPointerException
            // catch below turns that into a null result.
            bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, o);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Appends without dropping duplicates. A null argument throws inside addAll, which is caught
     * and logged, and the grid is still refreshed.
     */
    public void addPaths(ArrayList<String> paths) {
        try {
            this.paths.addAll(paths);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    // toggles the selection only for images that can be decoded
    public void updateItemState(View view, int position) {
        View stateView = view.findViewById(R.id.item_iv_state);
        Boolean painValid = null;

        // The first tap on a path runs the decode probe on the calling thread and caches the
        // outcome, and later taps reuse it. A file that fails to decode is never added, and its
        // icon is left as it was.
        String image = getItem(position);
        painValid = decodableCache.get(image);
        if (painValid == null) {

            Bitmap bitmap = decodeThumbnail(image);
            if (bitmap != null) {
                painValid = true;
                bitmap.recycle();
            } else {
                painValid = false;
            }
            decodableCache.put(image, painValid);

        }

        if (painValid) {
            // The icon is set to the opposite of the current membership, and the list is then
            // changed the same way, so view and list stay in step.
            boolean isSelect = isSelected(position);
            stateView.setSelected(!isSelect);
            if (isSelect) {
                selectedPaths.remove(paths.get(position));
            } else {
                selectedPaths.add(paths.get(position));
            }
        }

    }

    public void clearPaths() {
        paths.clear();
        notifyDataSetChanged();
    }

    @Override
    public String getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in isSelected and
     * getSelectedCount.
     */
    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public int getSelectedCount() {
        return selectedPaths.size();
    }

    /**
     * Matches by path, so two positions holding the same path are selected or cleared together.
     */
    public boolean isSelected(int position) {
        return selectedPaths.contains(paths.get(position));
    }

    @Override
    public int getCount() {
        // The null check keeps the count at 0 after release has nulled paths.
        return paths == null ? 0 : paths.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryViewHolder holder = null;
        // The state icon's visibility is set only when a cell is first inflated, so
        // setShowSelectState affects only cells created after it is called; recycled cells keep
        // their earlier setting.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_gallery, null);
            holder = new GalleryViewHolder();
            holders.add(holder);
            holder.imageView = (ImageView) convertView.findViewById(R.id.item_iv_image);
            holder.stateView = (ImageView) convertView.findViewById(R.id.item_iv_state);
            convertView.setTag(holder);

            if (showSelectState) {
                holder.stateView.setVisibility(View.GONE);
            } else {
                holder.stateView.setVisibility(View.VISIBLE);
            }

            // Height is forced to itemSize so cells are square whatever the layout file says.
            ViewGroup.LayoutParams params = holder.imageView.getLayoutParams();
            params.height = itemSize;
            holder.imageView.setLayoutParams(params);

        } else {
            holder = (GalleryViewHolder) convertView.getTag();
        }

        holder.imageView.setTag(position);
        try {
            LogUtils.debug("file://" + paths.get(position));
            // Loading at imageSize lets the loader decode near cell size instead of at full
            // resolution. Any exception while binding is logged, and the cell is returned as it
            // is.
            imageLoader.displayImage("file://" + paths.get(position), holder.imageView, imageSize);
            holder.stateView.setSelected(isSelected(position));
            if (!showSelectState) {
                holder.stateView.setSelected(isSelected(position));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;

    }

    /**
     * The loader is stopped and its memory cache cleared first, and each holder's pending task is
     * then cancelled while the holders list still exists. Only after that are the fields nulled;
     * of the methods here, only getCount guards against the nulled paths list.
     */
    public void release() {
        try {
            paths.clear();
            selectedPaths.clear();

            imageLoader.stop();
            imageLoader.clearMemoryCache();

            for (GalleryViewHolder holder : holders) {
                if (holder.imageView != null) {
                    if (imageLoader != null) imageLoader.cancelDisplayTask(holder.imageView);
                }
            }
            holders.clear();

            paths = null;
            selectedPaths = null;
            holders = null;

            inflater = null;
        } catch (Exception e) {
            LogUtils.error("GalleryAdapter Error: " + e.getMessage());
        }
    }

    /**
     * Takes effect only for cells inflated after the call.
     */
    public void setShowSelectState(boolean showSelectState) {
        this.showSelectState = showSelectState;
    }

    private class GalleryViewHolder {
        private ImageView stateView;
        private ImageView imageView;
    }
}
