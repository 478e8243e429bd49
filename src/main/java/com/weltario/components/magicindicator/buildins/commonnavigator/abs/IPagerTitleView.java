package com.weltario.components.magicindicator.buildins.commonnavigator.abs;

/**
 * View which support CommonNavigator
 */
public interface IPagerTitleView {

    /**
     * Selected
     *
     * @param index         Selected index (from 0)
     * @param totalCount    Total count
     */
    void onSelected(int index, int totalCount);

    /**
     * Deselected
     *
     * @param index         Deselected index
     * @param totalCount    Total count
     */
    void onDeselected(int index, int totalCount);

    /**
     * Position of leaving
     *
     * @param index             Position of leaving index
     * @param totalCount        Number of items
     * @param leavePercent      leavePercent, it will change from 0.0 ~ 1.0 to 1.0 ~ 0.0 (linear), if you need a bounce effect, you can user the interpolator, the following slightly
     * @param leftToRight       True from left to right, Otherwise from right to left
     */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /**
     * Position of entering
     *
     * @param index             Position of entering index
     * @param totalCount        Number of items
     * @param enterPercent      enterPercent, it will change from 0.0 ~ 1.0 to 0.0 ~ 1.0 (linear), if you need a bounce effect, you can user the interpolator, the following slightly
     * @param leftToRight       True from left to right, Otherwise from right to left
     */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);

}
