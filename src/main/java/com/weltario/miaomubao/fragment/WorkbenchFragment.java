/*
 * Hosts three child pages (buy, sell and broker fragments) in a ViewPager that cannot be swiped,
 * under a tab strip and a collapsing app bar. onViewCreated wires everything in order: the
 * business switch popup, the app bar offset listener, the pager's page-selected refresh, the tab
 * navigator bound to the pager, and finally the adapter and starting page. The adapter stores each
 * child fragment it creates or restores in a field, so a page is refreshed whenever it becomes
 * selected. initData registers with UserCountManager, whose onUpdated callback shows or hides a
 * badge on each tab from stored counts; onDestroy unregisters it.
 */
package com.weltario.miaomubao.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.weltario.components.BusinessPopup;
import com.weltario.components.NoScrollViewPager;
import com.weltario.components.magicindicator.ColorFlipPagerTitleView;
import com.weltario.components.magicindicator.MagicIndicator;
import com.weltario.components.magicindicator.ViewPagerHelper;
import com.weltario.components.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.weltario.components.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.weltario.components.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.weltario.components.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.weltario.components.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge.BadgeAnchor;
import com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge.BadgePagerTitleView;
import com.weltario.components.magicindicator.buildins.commonnavigator.titles.badge.BadgeRule;
import com.weltario.components.DensityUtils;
import com.weltario.miaomubao.R;
import com.weltario.miaomubao.service.CountListener;
import com.weltario.miaomubao.service.UserCountManager;
import com.weltario.miaomubao.utils.BaseFragment;

/**
 * Implements CountListener so UserCountManager can call onUpdated when the counts behind the tab
 * badges change.
 */
public class WorkbenchFragment extends BaseFragment implements CountListener {
   
    /**
     * tab指示器
     */
    private CommonNavigator navigator = null;
     
    /**
     * 切换业务popup
     */
    private BusinessPopup businessPopup = null;
 
    /**
     * Tracks where the app bar last was, so the title toolbar's visibility changes only when the
     * bar crosses into a different state.
     */
    private enum CollapsingToolbarLayoutState {
        EXPANDED, //已经展开
        COLLAPSED, //已经折叠
        INTERNEDIATE //中间状态
    }
    
    /**
     * Starts as null, so the first offset callback always matches one of the branches and sets a
     * state.
     */
    private CollapsingToolbarLayoutState toolbarState = null;

    /**
     * The three child page fragments are null until the pager adapter creates or restores them,
     * which is why onPageSelected checks each one before refreshing.
     */
    private BuySeedlingsFragment buySeedlingsFragment = null;
    private SellSeedlingsFragment sellSeedlingsFragment = null;
    private BrokerFragment brokerFragment = null;
    @Override
    protected boolean isImmersionBarEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_workbench;
    }

    @Override
    protected void initBasic(Bundle savedInstanceState) {

    }

    @Override
    protected void initData() {
        // The listener stays registered for the fragment's whole life and is removed in onDestroy.
        UserCountManager.getInstance()
                .init(activity)
                .addListener(this);
    }

    @Override
    protected void initListener() {

    }


    /**
     * Hides the title toolbar while the app bar is fully expanded and shows it once the bar is
     * fully collapsed.
     */
    private void setupAppBarListener() {
        appBarLayout  = findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Below API 21 the callback does nothing, so the toolbar keeps whatever visibility
                // the layout gave it.
                if (Build.VERSION.SDK_INT >= 21) {
                    Toolbar topToolbar = findViewById(R.id.toolbar_title);
                    // AppBarLayout reports 0 when fully expanded and offsets down to minus the
                    // total scroll range as it collapses.
                    if (verticalOffset == 0) {
                        if (toolbarState != CollapsingToolbarLayoutState.EXPANDED) {
                            toolbarState = CollapsingToolbarLayoutState.EXPANDED;//修改状态标记为展开
                            topToolbar.setVisibility(View.INVISIBLE);
                        }
                    } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                        if (toolbarState != CollapsingToolbarLayoutState.COLLAPSED) {
                            toolbarState = CollapsingToolbarLayoutState.COLLAPSED;//修改状态标记为折叠
                            topToolbar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Moving into the middle from the collapsed state hides the toolbar again.
                        // Coming from the expanded state it is already invisible, so only the
                        // state flag changes. Example: scrolling from -300 back to -150 hides it.
                        if (toolbarState != CollapsingToolbarLayoutState.INTERNEDIATE) {
                            if (toolbarState == CollapsingToolbarLayoutState.COLLAPSED) {
                                topToolbar.setVisibility(View.INVISIBLE);
                            }
                            toolbarState = CollapsingToolbarLayoutState.INTERNEDIATE;//修改状态标记为中间
                        }
                    }
                }
            }
        });
    }

    /**
     * Assigned in setupAppBarListener. The business popup also uses it to expand the bar before
     * switching pages.
     */
    private AppBarLayout appBarLayout = null;
    /**
     * Builds a tab strip in adjust mode with three titles, matching the three pages in
     * WorkbenchFragmentPagerAdapter.
     */
    private void setupNavigator() {
        navigator = new CommonNavigator(activity);
        navigator.setAdjustMode(true);
        navigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                // Must stay equal to the pager adapter's count of 3. Each index here is bound to
                // the same pager position.
                return 3;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // The indicator line's height, width, corner radius and vertical offset all come
                // from dimension resources, and its color is a single color resource.
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setMode(2);
                linePagerIndicator.setLineHeight(activity.getResources().getDimension(R.dimen.x4));
                linePagerIndicator.setLineWidth(activity.getResources().getDimension(R.dimen.x40));
                linePagerIndicator.setRoundRadius(activity.getResources().getDimension(R.dimen.x2));
                linePagerIndicator.setColors(activity.getResources().getColor(R.color.color_ffffff));
                linePagerIndicator.setYOffset(activity.getResources().getDimension(R.dimen.x16));
                return linePagerIndicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorFlipPagerTitleView simplePagerTitleView = new ColorFlipPagerTitleView(context);
                switch (index) {
                    case 0:
                        simplePagerTitleView.setText("买苗");
                        break;
                    case 1:
                        simplePagerTitleView.setText("卖苗");
                        break;
                    case 2:
                        simplePagerTitleView.setText("经纪人");
                        break;
                }
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.x32));
                simplePagerTitleView.setNormalColor(activity.getResources().getColor(R.color.color_ffffff));
                // The normal and selected colors are the same resource, so the title text never
                // changes color. Only the indicator line shows which tab is current.
                simplePagerTitleView.setSelectedColor(activity.getResources().getColor(R.color.color_ffffff));
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Because the pager ignores swipes, tapping a title is one of the few ways
                        // to change pages.
                        viewPager.setCurrentItem(index);
                    }
                });
                // The badge carries no text, so only its visibility signals anything.
                TextView badgeView = (TextView) LayoutInflater.from(context).inflate(R.layout.badge_layout, null);
                badgeView.setText("");

                BadgePagerTitleView badgePagerTitleView = new BadgePagerTitleView(context);
                badgePagerTitleView.setInnerPagerTitleView(simplePagerTitleView);
                badgePagerTitleView.setBadgeView(badgeView);
                badgePagerTitleView.setXBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_RIGHT, -DensityUtils.dip2px(context, 0.0)));
                badgePagerTitleView.setYBadgeRule(new BadgeRule(BadgeAnchor.CONTENT_TOP, -1));
                // The badge starts GONE. onUpdated only switches between VISIBLE and INVISIBLE, so
                // once counts arrive the badge always keeps its space in the layout.
                badgeView.setVisibility(View.GONE);
                return badgePagerTitleView;
            }
        });
    }
    
    /**
     * Only stores the index. It takes effect when onViewCreated calls setCurrentItem, so it can be
     * called before the view exists.
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Also moves the pager immediately, so it needs viewPager, which is assigned only in
     * onViewCreated.
     */
    public void selectPage(int index){
        setCurrentIndex(index);
        viewPager.setCurrentItem(index);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tv_switchBusiness = findViewById(R.id.tv_switchBusiness);
        tv_switchBusiness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expands the app bar, then maps the tapped popup row to a page: broker to 2, buy
                // to 0, sell to 1. An unmatched row id just dismisses the popup.
                businessPopup = new BusinessPopup(activity, new BusinessPopup.OnBusinessClickListener() {
                    @Override
                    public void onBusinessClick(View view) {
                        appBarLayout.setExpanded(true);
                        switch (view.getId()) {
                            case R.id.Rl_broker:
                                selectPage(2);
                                break;
                            case R.id.Rl_buy:
                                selectPage(0);
                                break;
                            case R.id.Rl_sell:
                                selectPage(1);
                                break;
                        }
                        businessPopup.dismiss();
                    }
                });
                businessPopup.showPopupWindow();
            }
        });
        
         // Lets ImmersionBar offset the title toolbar for the status bar, because the fragment
         // opts into immersion bar handling.
         ImmersionBar.setTitleBar(getActivity(), findViewById(R.id.toolbar_title));
        
        setupAppBarListener();

        viewPager = findViewById(R.id.viewPager);
        // Swiping is disabled, so pages change only through tab taps, the popup, selectPage or the
        // initial setCurrentItem.
        viewPager.setNoScroll(true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0: if (buySeedlingsFragment != null) buySeedlingsFragment.refresh();
                        break;
                    case 1: if (sellSeedlingsFragment != null) sellSeedlingsFragment.refreshData();
                        break;
                    case 2: if (brokerFragment != null) brokerFragment.refresh();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        setupNavigator();

        MagicIndicator magicIndicator = findViewById(R.id.tab_title);
        magicIndicator.setNavigator(navigator);
        // Binds the indicator to the pager, so selection and scrolling move the indicator line.
        ViewPagerHelper.bind(magicIndicator, viewPager);

        WorkbenchFragmentPagerAdapter adapter = new WorkbenchFragmentPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive once created. The cached fragment
        // fields then stay attached while switching pages.
        viewPager.setOffscreenPageLimit(2);

        // Opens on the index stored by setCurrentIndex, which defaults to 0 (the buy page).
        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    public void onUpdated() {
        // Each tab's badge is visible when its count is above zero and invisible otherwise. Tab 0
        // reads countKeys[2], tab 1 reads countKeys[8] and tab 2 reads countKeys[3]. Example: a
        // count of 3 shows the badge and 0 hides it. This needs navigator to have been built by
        // setupNavigator.
        BadgePagerTitleView badgePagerTitleView1 = (BadgePagerTitleView) navigator.getPagerTitleView(0);
        View badgeView1 = badgePagerTitleView1.getBadgeView();
        if(badgeView1 != null){
            if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[2]) > 0){
                badgeView1.setVisibility(View.VISIBLE);
            }else {
                badgeView1.setVisibility(View.INVISIBLE);
            }
        }

        BadgePagerTitleView badgePagerTitleView2 = (BadgePagerTitleView) navigator.getPagerTitleView(1);
        View badgeView2 = badgePagerTitleView2.getBadgeView();
        if(badgeView2 != null){
            if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[8]) > 0){
                badgeView2.setVisibility(View.VISIBLE);
            }else {
                badgeView2.setVisibility(View.INVISIBLE);
            }
        }

        BadgePagerTitleView badgePagerTitleView3 = (BadgePagerTitleView) navigator.getPagerTitleView(2);
        View badgeView3 = badgePagerTitleView3.getBadgeView();
        if(badgeView3 != null){
             if (UserCountManager.getInstance().getCount(UserCountManager.countKeys[3]) > 0){
                badgeView3.setVisibility(View.VISIBLE);
            }else {
                badgeView3.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so UserCountManager stops calling onUpdated on a destroyed fragment.
        UserCountManager.getInstance().removeListener(this);
    }

    /**
     * Page to show when the view is created. Set through setCurrentIndex or selectPage.
     */
    private int currentIndex = 0;

    private NoScrollViewPager viewPager = null;
    /**
     * FragmentPagerAdapter calls getItem only when its FragmentManager has no fragment yet for a
     * position. instantiateItem runs every time, so the cached fields are kept in sync there as
     * well.
     */
    private class WorkbenchFragmentPagerAdapter extends FragmentPagerAdapter {
        public WorkbenchFragmentPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (buySeedlingsFragment == null) {
                        buySeedlingsFragment = new BuySeedlingsFragment();
                    }
                   fragment = buySeedlingsFragment;
                    break;
                case 1:
                    if (sellSeedlingsFragment == null) {
                        sellSeedlingsFragment = new SellSeedlingsFragment();
                    }
                     fragment = sellSeedlingsFragment;
                    break;

                case 2:
                     if(brokerFragment == null){
                        brokerFragment = new BrokerFragment();
                    }
                    fragment = brokerFragment;
                     break;
                // Any position beyond 2 falls back to the buy page.
                default:
                    if (buySeedlingsFragment == null) {
                        buySeedlingsFragment = new BuySeedlingsFragment();
                    }
                    fragment = buySeedlingsFragment;
            }
            return fragment;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After a state restore, super returns the fragment the manager re-created, not one
            // from getItem. Reassigning the field here makes onPageSelected refresh the fragment
            // actually on screen.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    buySeedlingsFragment = (BuySeedlingsFragment) fragment;
                    break;
                case 1:
                    sellSeedlingsFragment = (SellSeedlingsFragment) fragment;
                    break;
                case 2:
                    brokerFragment = (BrokerFragment) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
