/*
 * Shows a three-page welcome guide in a ViewPager, with a dot indicator and a start button area
 * that appears only on the last page. initData builds one ImageView per drawable and a
 * PagerAdapter that adds and removes those same views. onPageSelected moves the highlighted dot
 * and shows or hides the start area, using lastItem to tell the swipe direction. Tapping start
 * opens PreLoginActivity and closes this screen. Back is swallowed, and the volume keys move one
 * page back or forward.
 */
package com.weltario.miaomubao.activity;

import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.LogUtils;
import com.weltario.miaomubao.utils.title.TitleCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 欢迎界面,引导页面
 */
public class FlashScreenActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * The pager count, the last-page test and the volume-down bound all use this length, but the
     * three dot views are fixed fields.
     */
    private final int[] imageViewIds = {
            R.drawable.guide_image_1,
            R.drawable.guide_image_2,
            R.drawable.guide_image_3

    };

    @Override
    protected int getLayoutId() {
        setFullScreen();
        return R.layout.activity_flash_screen;
    }

    private ViewPager vp_first;
    private LinearLayout ll_start_lay;//最后一页中显示的开始按钮区域
    private ImageView iv_guide_1, iv_guide_2, iv_guide_3;//三张小圆点

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        vp_first = (ViewPager) findViewById(R.id.vp_first);
        ll_start_lay = (LinearLayout) findViewById(R.id.ll_start_lay);
        iv_guide_1 = (ImageView) findViewById(R.id.iv_guide_1);
        iv_guide_2 = (ImageView) findViewById(R.id.iv_guide_2);
        iv_guide_3 = (ImageView) findViewById(R.id.iv_guide_3);

    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_start).setOnClickListener(this);
        vp_first.addOnPageChangeListener(this);
    }


    private List<ImageView> imageViews = new ArrayList<>();
    private List<ImageView> indicatorViews = new ArrayList<>();

    @Override
    protected void initData() {
        //生成所有显示的图片
        for (int index = 0; index < imageViewIds.length; index++) {
            ImageView imageView = new ImageView(mContext);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(imageViewIds[index]);
            imageViews.add(imageView);
        }

        // The adapter creates no views; it reuses the prebuilt ImageViews by position, so each
        // page's key object is its own view.
        vp_first.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageViewIds.length;
            }


            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view by position lets instantiateItem add the same instance again
                // when the page comes back.
                container.removeView(imageViews.get(position));
            }


            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(imageViews.get(position));
                return imageViews.get(position);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // This works because instantiateItem returns the view itself as the page key.
                return view == object;
            }
        });
    }

    @Override
    protected TitleCompat initTransStatusBar() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in initListener.
        vp_first.removeOnPageChangeListener(this);
    }

    private int lastItem = 0;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    @Override
    public void onPageSelected(int position) {
        // Reads getCurrentItem rather than position. With 3 pages only item 2 shows the start
        // area, and INVISIBLE keeps its space in the layout.
        if (vp_first.getCurrentItem() == imageViewIds.length - 1) {
            //最后一页显示
            ll_start_lay.setVisibility(View.VISIBLE);
        } else {
            //其他隐藏
            ll_start_lay.setVisibility(View.INVISIBLE);
        }

        switch (vp_first.getCurrentItem()) {
            case 0:
                // Pages 0 and 2 each clear only the middle dot, because page 1 is their only
                // neighbour.
                if (lastItem != vp_first.getCurrentItem()) {
                    iv_guide_1.setImageResource(R.drawable.guide_pagecircle_pressed);
                    iv_guide_2.setImageResource(R.drawable.guide_pagecircle_normal);
                }
                break;
            case 1:

                // On page 1 the swipe direction picks which dot to clear. Coming from 0 gives 0 -
                // 1 < 0, so dot 1 is cleared; coming from 2 gives 2 - 1 > 0, so dot 3 is cleared.
                if (lastItem - vp_first.getCurrentItem() < 0) {
                    iv_guide_2.setImageResource(R.drawable.guide_pagecircle_pressed);
                    iv_guide_1.setImageResource(R.drawable.guide_pagecircle_normal);

                }
                if (lastItem - vp_first.getCurrentItem() > 0) {
                    iv_guide_2.setImageResource(R.drawable.guide_pagecircle_pressed);
                    iv_guide_3.setImageResource(R.drawable.guide_pagecircle_normal);

                }
                break;
            case 2:
                if (lastItem != vp_first.getCurrentItem()) {
                    iv_guide_3.setImageResource(R.drawable.guide_pagecircle_pressed);
                    iv_guide_2.setImageResource(R.drawable.guide_pagecircle_normal);
                }
                break;
        }
        // lastItem is updated after the switch so that the next call compares against this page.
        lastItem = vp_first.getCurrentItem();
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_start) {
            LogUtils.d("-------------  except ready in FlashScreen");
            // The guide closes once PreLoginActivity starts, so back does not return to it.
            startActivity(new Intent(mContext, PreLoginActivity.class));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so this screen can only be left through the start button.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up moves back one page and is consumed even on the first page.
            if (vp_first.getCurrentItem() > 0) {
                vp_first.setCurrentItem(vp_first.getCurrentItem() - 1);
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume down moves forward, and the key is consumed in every case.
            if (vp_first.getCurrentItem() < imageViewIds.length) {
                vp_first.setCurrentItem(vp_first.getCurrentItem() + 1);
            }
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }
}
