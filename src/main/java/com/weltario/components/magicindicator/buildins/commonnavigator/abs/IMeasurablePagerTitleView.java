package com.weltario.components.magicindicator.buildins.commonnavigator.abs;

/**
 * support {@link CommonNavigator}
 */
public interface IMeasurablePagerTitleView extends IPagerTitleView {

    /**
     * Custom definition of visual layout (normal view specification, width of WRAP_CONTENT)
     *
     * @return int
     */
    int getContentLeft();

    /**
     * The top, right and bottom bounds follow the same rule as getContentLeft().
     */
    int getContentTop();

    int getContentRight();

    int getContentBottom();

}
