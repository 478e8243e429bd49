/*
 * Contract for indicators used with a common navigator. An indicator receives the title position
 * data along with the pager's scroll, selection and scroll-state callbacks.
 */
package com.weltario.components.magicindicator.buildins.commonnavigator.abs;

import com.weltario.components.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

/**
 * For CommonNavigator
 */
public interface IPagerIndicator {

    /**
     * Called when changed
     *
     * @param dataList {@link PositionData}
     */
    void onPositionDataProvide(List<PositionData> dataList);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

}
