package com.weltario.components.magicindicator.abs;

/**
 * Navigator interface
 */
public interface IPagerNavigator {

    /**
     * Call on ViewPager Page Scrolled
     *
     * @param position             ViewPager current position
     * @param positionOffset       Offset
     * @param positionOffsetPixels Pixel offset
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    /**
     * ViewPager#onPageSelected
     *
     * @param position Position of current selected
     */
    void onPageSelected(int position);

    /**
     * ViewPager State changes callback
     *
     * @param state ViewPager state
     */
    void onPageScrollStateChanged(int state);

    /**
     * When ViewPager data changed callback
     */
    void notifyDataSetChanged();

    /**
     * When attach navigatorLayout to magicIndicator
     */
    void onAttachToMagicIndicator();

    /**
     * When detach navigatorLayout from magicIndicator
     */
    void onDetachFromMagicIndicator();
}
