/*
 * Abstract source a navigator asks for its tab count, one title view per index, and the single
 * indicator view drawn under the titles.
 */
package com.weltario.components.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Supplies a CommonNavigator with its number of tabs, a title view for each and the indicator.
 */
public abstract class CommonNavigatorAdapter {

    public abstract int getCount();

    public abstract IPagerTitleView getTitleView(Context context, int index);

    public abstract IPagerIndicator getIndicator(Context context);
}
