/*
 * Full-screen image viewer built on a swipeable pager. With an image_url extra it shows that one
 * image and hides the page counter. Without it, it takes the list held in MyApp.tokenStore, opens
 * at the given position and shows a one-based "n/total" counter. The adapter is told the current
 * page on start and on each page change, and it saves the current image once a request with code 3
 * is granted.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.weltario.components.BigImageViewPager;
import com.weltario.miaomubao.MyApp;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.adapter.viewpager.SamplePagerAdapter;
import com.weltario.miaomubao.utils.BaseActivity;
import com.weltario.miaomubao.utils.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 点击后预览图片时显示的界面
 */

public class ShowImageActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    public static String EXTRA_URL = "image_url";
    public static String EXTRA_POSITION = "tList_position";

    private BigImageViewPager viewPager;
    private TextView pageIndicator;
    private SamplePagerAdapter imageAdapter;

    private List imageUrls;
    private String singleUrl;
    private int position;
    /**
     * Stays 1 when the shared list is null, so the counter then reads like "1/1".
     */
    private int pageCount = 1;

    @Override
    public void finish() {
        // Every exit through finish() reports RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener so the pager stops calling back into this finished activity.
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_show_image;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        viewPager = (BigImageViewPager) findViewById(R.id.bivp_images);
        pageIndicator = (TextView) findViewById(R.id.tv_current_page);

        position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        singleUrl = getIntent().getStringExtra(EXTRA_URL);
        try {
            if (singleUrl == null) {
                // The list comes from a static shared field, not from the intent; a failed cast is
                // caught and leaves imageUrls unset.
                imageUrls = (List) MyApp.tokenStore;
                pageCount = imageUrls == null ? pageCount : imageUrls.size();
                // Positions are zero-based, so position 2 in a list of 5 shows "3/5".
                pageIndicator.setText((position + 1) + "/" + pageCount);
            } else {
                imageUrls = new ArrayList<String>();
                imageUrls.add(singleUrl);
                // INVISIBLE hides the counter but keeps its layout space.
                pageIndicator.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        imageAdapter = new SamplePagerAdapter(activity, imageUrls);
    }

    @Override
    protected void initListener() {
        viewPager.setAdapter(imageAdapter);
        viewPager.addOnPageChangeListener(this);
        viewPager.setCurrentItem(position);
        // The adapter gets the start position directly rather than through onPageSelected.
        imageAdapter.setPosition(position);
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        imageAdapter.setPosition(i);
        // Uses the same one-based format as the first counter.
        pageIndicator.setText((i + 1) + "/" + pageCount);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On denial, shows a dialog whose callback opens app settings only when which is 1.
        if (requestCode == 3){
            if (!areAllGranted(grantResults)) {
                DialogUtils.ShowMissingPermission.show(this,
                        "温馨提示",
                        "没有相关权限或被拒绝，请到设置中开启!",
                        "取消", "确定");
                DialogUtils.ShowMissingPermission.setCallBack(new DialogUtils.ShowMissingPermission.CallBack() {
                    @Override
                    public void call(int which) {
                        if (which == 1) {
                            openAppSettings();
                        }
                    }
                });
            } else {
                imageAdapter.saveCurrentImage();
            }
        }
    }
}
