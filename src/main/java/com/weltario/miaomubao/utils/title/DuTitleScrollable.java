/*
 * Deprecated subclass that reuses the normal title helper without adding members.
 */
package com.weltario.miaomubao.utils.title;

/**
 * 滚动标题栏控件助手类
 */
@Deprecated
public class DuTitleScrollable extends DuTitleNormal {


    protected DuTitleScrollable() {
        super(null);
    }
}
