/*
 * Callback that hands back image information as a single string.
 */
package com.weltario.miaomubao.activity.otheractivity;

//获取图片信息的回调
public interface ImgWandHCallBack {
    void getRoate(String content);
}
