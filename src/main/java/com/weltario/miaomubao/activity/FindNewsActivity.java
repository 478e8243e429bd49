/*
 * Shows a pager of news-list fragments, one page per entry in tabKeys, kept in step with a tab
 * strip. initBasic looks up the pager and tab view, and initListener installs an adapter that
 * builds a FindNewsFragment per page. initData wires selection both ways: tapping a tab moves the
 * pager, and a page change marks the matching tab. The page listener added in initData is removed
 * again in onDestroy.
 */
package com.weltario.miaomubao.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weltario.components.DuMenuTab;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.fragment.children.FindNewsFragment;
import com.weltario.miaomubao.utils.BaseActivity;

public class FindNewsActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private DuMenuTab tabMenu;
    private ViewPager viewPager;

    /**
     * The length of tabKeys sets the page count, while tabTitles is what the tab strip shows in
     * the same order. Both arrays therefore need the same length and order, five entries each
     * here.
     */
    public static final String[] tabKeys = {"news", "industry", "enterprise", "price", "expo"};
    public static final String[] tabTitles = {"快讯", "政策", "企业", "行情", "展会"};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_news;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {
        setTitle("行业资讯");
        viewPager = (ViewPager) findViewById(R.id.vp_news);
        tabMenu = (DuMenuTab) findViewById(R.id.dmt_menus);
    }

    @Override
    protected void initListener() {
        FragmentPagerAdapter pageAdapter = new FragmentPagerAdapter(
                getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int i) {
                // Each page gets a new fragment that knows only its position. For example, page 3
                // gets news_tag 3, which lines up with tabKeys[3] and tabTitles[3].
                FindNewsFragment fragment = new FindNewsFragment();
                Bundle args = new Bundle();
                args.putInt("news_tag", i);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return tabKeys.length;
            }

        };
        viewPager.setAdapter(pageAdapter);
    }

    @Override
    protected void initData() {
        viewPager.addOnPageChangeListener(this);
        tabMenu.setTitlesWithListener(0,
                new DuMenuTab.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(int index, DuMenuTab.TabStyle style) {
                        viewPager.setCurrentItem(index);
                    }
                },
                tabTitles
        );
    }

    @Override
    public void onPageSelected(int i) {
        // Keeps the tab strip in step when the user swipes, since the tab listener above only
        // drives the pager in the other direction.
        tabMenu.setSelectedIndex(i, false);
    }


    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
    }
}
