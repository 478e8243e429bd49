/*
 * Callback for title bar clicks that the title helper does not handle itself.
 */
package com.weltario.miaomubao.utils.title;

import android.view.View;

public interface TitleClickListener {
    /**
     * 标题栏点击事件监听
     */
    void onDuTitleClicked(View view);
}
