/*
 * Fills a LinearLayout with small circular badges: first an icon for a member's role, then one
 * image per emblem loaded from its picture URL. setEmblems is the entry point; it clears the
 * layout and adds views only if a layout was given, which also guarantees the non-null layout that
 * create() needs for its Context. Badge size and margin are read from dimension resources once and
 * then kept in static fields for every later instance.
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

@SuppressWarnings("FieldCanBeLocal")
public class GroupEmblemUtil {

    /**
     * Width and height in pixels of each badge; zero means the resources have not been read yet.
     */
    static int sEdge;

    static int sRadius;

    /**
     * Left margin in pixels placed before every badge, including the first.
     */
    static int sMargin;

    LinearLayout mLayout;

    GroupEmblemUtil(LinearLayout layout) {
        this.mLayout = layout;
    }

    public static void setEmblems(LinearLayout layout, int role, Emblem[] emblems) {
        GroupEmblemUtil emblemUtil = new GroupEmblemUtil(layout);
        boolean result = emblemUtil.reset();
        if (result) {
            emblemUtil.add(emblemUtil.create(role));
            if (emblems != null) {
                for (Emblem emblem : emblems) {
                    emblemUtil.add(emblemUtil.create(emblem));
                }
            }
        }
    }

    boolean reset() {
        if (mLayout != null) {
            mLayout.removeAllViews();
            return true;
        }
        return false;
    }

    ImageView create() {
        Context context = mLayout.getContext();
        ImageView imageView = new ImageView(context);
        // Resources are read only on the first call, so later calls reuse those sizes even with a
        // different Context.
        if (sEdge == 0 || sRadius == 0) {
            Resources resource = context.getResources();
            sEdge = resource.getDimensionPixelOffset(R.dimen.x30);
            sRadius = resource.getDimensionPixelOffset(R.dimen.x15);
            sMargin = resource.getDimensionPixelOffset(R.dimen.x6);
        }
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(sEdge, sEdge);
        layoutParam.leftMargin = sMargin;
        imageView.setLayoutParams(layoutParam);
        return imageView;
    }

    /**
     * Role 52 gets the group_manager drawable and 55 gets group_leader; any other role returns
     * null, which add then skips.
     */
    ImageView create(int role) {
        ImageView imageView = null;

        switch (role) {
            case 52:
                imageView = create();
                imageView.setImageResource(R.drawable.group_manager);
                break;
            case 55:
                imageView = create();
                imageView.setImageResource(R.drawable.group_leader);
                break;
        }

        return imageView;
    }

    /**
     * A null emblem yields null; otherwise the picture is loaded asynchronously by ImageLoader
     * into the new view.
     */
    ImageView create(Emblem emblem) {
        ImageView imageView = null;

        if (emblem != null) {
            imageView = create();
            String url = emblem.getPicture();
            ImageLoader.getInstance().displayImage(url, imageView, option());
        }

        return imageView;
    }

    /**
     * Skips null so unknown roles and null emblems add nothing.
     */
    void add(ImageView imageView) {
        if (imageView != null) {
            mLayout.addView(imageView);
        }
    }

    /**
     * Builds new options on each call: images are cached in memory and on disk, default_image is
     * shown while loading, on failure or for an empty URL, and CircleBitmapDisplayer crops each
     * one to a circle.
     */
    static DisplayImageOptions option() {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        builder.cacheInMemory(true)
               .cacheOnDisk(true)
               .showImageOnFail(R.drawable.default_image)
               .showImageForEmptyUri(R.drawable.default_image)
               .showImageOnLoading(R.drawable.default_image);

        builder.displayer(new CircleBitmapDisplayer());

        return builder.build();
    }
}
