/*
 * Callback that receives a list of URL strings together with an integer status.
 */
package com.weltario.miaomubao.activity.otheractivity;

import java.util.List;

public interface ImgSendCallBack {
    void succeed(List<String> url_list, int status);
}
