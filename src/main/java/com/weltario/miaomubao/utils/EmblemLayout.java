/*
 * Fills a LinearLayout with small badge icons for a group member: an optional role icon first,
 * then one circular network image per emblem. showEmblems is the entry point. It wraps the
 * container in a short-lived helper, clears the old views, then adds each new view in order. Pixel
 * sizes are static fields, loaded once from dimension resources and shared by every helper.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.beans.Emblem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

public class EmblemLayout {

    LinearLayout container;
    /**
     * Cached pixel sizes shared by all instances; zero means they have not been loaded yet (see
     * createEmblemView).
     */
    static int emblemSize;
    static int emblemGap;
    static int emblemMargin;

    EmblemLayout(LinearLayout container) {
        this.container = container;
    }

    /**
     * Builds fresh options on each call. Images are cached in memory and on disk, the default
     * drawable shows while loading, on failure or for an empty URI, and the bitmap is drawn as a
     * circle.
     */
    static DisplayImageOptions createOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true).cacheOnDisk(true)
                .showImageOnFail(R.drawable.default_image)
                .showImageForEmptyUri(R.drawable.default_image)
                .showImageOnLoading(R.drawable.default_image);
        builder.displayer(new CircleBitmapDisplayer());
        return builder.build();
    }

    public static void showEmblems(LinearLayout container, int memberRole, Emblem[] emblems) {
        EmblemLayout helper = new EmblemLayout(container);
        // A null container yields false, so nothing is cleared or added.
        if (helper.clearContainer()) {
            helper.addEmblem(helper.createRoleIcon(memberRole));
            if (emblems != null)
                for (Emblem emblem : emblems) {
                    helper.addEmblem(helper.createEmblemIcon(emblem));
                }
        }
    }

    /**
     * Null views come from unmatched roles or null emblems and are skipped.
     */
    void addEmblem(ImageView emblemImageView) {
        if (emblemImageView != null) {
            container.addView(emblemImageView);
        }
    }

    ImageView createEmblemView() {
        Context context = container.getContext();
        ImageView emblemImageView = new ImageView(context);
        // Loads the sizes lazily on the first call; because the fields are static, later helpers
        // reuse them even with a different context.
        if (emblemSize == 0 || emblemGap == 0) {
            Resources r = context.getResources();
            emblemSize = r.getDimensionPixelOffset(R.dimen.x30);
            emblemGap = r.getDimensionPixelOffset(R.dimen.x15);
            emblemMargin = r.getDimensionPixelOffset(R.dimen.x6);
        }
        // Square icon of emblemSize pixels, offset from its left neighbour by emblemMargin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(emblemSize, emblemSize);
        lp.leftMargin = emblemMargin;
        emblemImageView.setLayoutParams(lp);
        return emblemImageView;
    }

    ImageView createRoleIcon(int memberRole) {
        ImageView iconImageView = null;
        // Only roles 52 and 55 get an icon; any other value returns null, so no role icon is
        // added.
        if (memberRole == 52) {
            iconImageView = createEmblemView();
            iconImageView.setImageResource(R.drawable.group_manager);
        } else if (memberRole == 55) {
            iconImageView = createEmblemView();
            iconImageView.setImageResource(R.drawable.group_leader);
        }
        return iconImageView;
    }

    ImageView createEmblemIcon(Emblem emblem) {
        ImageView emblemImageView = null;

        if (emblem != null) {
            emblemImageView = createEmblemView();
            // The image loads asynchronously into a view that is already created and sized.
            ImageLoader.getInstance().displayImage(emblem.getPicture(), emblemImageView, createOptions());
        }
        return emblemImageView;
    }

    boolean clearContainer() {
        if (container != null) {
            container.removeAllViews();
            return true;
        } else
            return false;
    }

}
