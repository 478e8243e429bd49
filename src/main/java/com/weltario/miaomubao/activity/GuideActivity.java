/*
 * First-launch guide that pages through three full-screen images in a ViewPager. Three dot
 * indicators are kept in step by onPageSelected, which compares against the lastPage field. The
 * image views are built once into pageViews, and the adapter adds and removes those same instances
 * by position. Volume keys also turn pages, back simply finishes, and the start button opens
 * StartActivity and finishes this one. During setup an ActivityEvent for this activity is
 * dispatched through EventBus2.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.startup.ActivityEvent;
import com.weltario.miaomubao.startup.EventBus2;
import com.weltario.miaomubao.utils.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一次启动
 */
public class GuideActivity extends BaseActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Guide pages in display order. The array's length drives the adapter count, the
     * image-building loop and the volume-down bound.
     */
    private final int[] guideImages = {
            R.drawable.guide_image_1,
            R.drawable.guide_image_2,
            R.drawable.guide_image_3
    };

    private ViewPager pager;
    private LinearLayout startLayout;
    private ImageView pageDot1, pageDot2, pageDot3;
    private RelativeLayout wallpaperLayout;

    /**
     * Index i holds the view for page i, which the adapter relies on when adding and removing
     * views by position.
     */
    private List<ImageView> pageViews = new ArrayList<>();
    /**
     * Page shown before the latest selection. It starts at 0 to match the pager's first page.
     */
    private int lastPage = 0;

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.iv_start) {
            Intent login = new Intent(activity, StartActivity.class);
            startActivity(login);
            // Finishing takes the guide off the back stack, so pressing back from StartActivity
            // won't return here.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the guide outright instead of going to the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
            // 简单给程序增加声音大小键的控制
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up moves one page back unless already on the first. Returning true consumes
            // the key so the system volume doesn't change.
            if (pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume down moves one page forward, and the key is consumed either way.
            if (pager.getCurrentItem() < guideImages.length) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int arg0) {
        // Reads the pager's current item rather than the argument. Each case clears the dot lit by
        // a neighbouring page and highlights its own.
        switch (pager.getCurrentItem()) {
            case 0:
                if (lastPage != pager.getCurrentItem()) {
                    pageDot2.setImageResource(R.drawable.guide_pagecircle_normal);
                    pageDot1.setImageResource(R.drawable.guide_pagecircle_pressed);
                }
                break;
            case 1:
                // The sign of lastPage minus current gives the direction. Arriving from page 0
                // gives 0 - 1 = -1, so dot 1 is cleared; arriving from page 2 gives 2 - 1 = 1, so
                // dot 3 is cleared.
                if (lastPage - pager.getCurrentItem() < 0) {
                    pageDot1.setImageResource(R.drawable.guide_pagecircle_normal);
                    pageDot2.setImageResource(R.drawable.guide_pagecircle_pressed);
                }
                if (lastPage - pager.getCurrentItem() > 0) {
                    pageDot3.setImageResource(R.drawable.guide_pagecircle_normal);
                    pageDot2.setImageResource(R.drawable.guide_pagecircle_pressed);
                }
                break;
            case 2:
                if (lastPage != pager.getCurrentItem()) {
                    pageDot2.setImageResource(R.drawable.guide_pagecircle_normal);
                    pageDot3.setImageResource(R.drawable.guide_pagecircle_pressed);
                }
                break;
        }
        // Recorded after the switch so the next selection compares against this page.
        lastPage = pager.getCurrentItem();
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        pager = findViewById(R.id.vp_first);
        startLayout = findViewById(R.id.ll_start_lay);
        pageDot1 = findViewById(R.id.iv_guide_1);
        pageDot2 = findViewById(R.id.iv_guide_2);
        pageDot3 = findViewById(R.id.iv_guide_3);
        wallpaperLayout = findViewById(R.id.wallpaper);

        // Dispatches an ActivityEvent wrapping this activity through EventBus2.dispatchToAll as
        // soon as the views are found.
        EventBus2.dispatchToAll(new ActivityEvent(this));
    }

    @Override
    protected void initData() {
        // The start button's click comes back to onClick, which checks for iv_start.
        findViewById(R.id.iv_start).setOnClickListener(this);
        pager.addOnPageChangeListener(this);
    }

    @Override
    protected void initListener() {
        for (int i = 0; i < guideImages.length; i++) {
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            // CENTER_CROP fills each page while keeping the image's aspect ratio, cropping the
            // edges as needed.
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(guideImages[i]);
            pageViews.add(image);
        }

        pager.setAdapter(new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view from the pager but keeps it in pageViews, so it can be added
                // again when the page returns.
                container.removeView(pageViews.get(position));
            }

            @Override
            public int getCount() {
                return guideImages.length;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough.
                return arg0 == arg1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }
        });
    }
}
