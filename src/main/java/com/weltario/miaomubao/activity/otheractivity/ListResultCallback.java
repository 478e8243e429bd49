/*
 * Callback contract that hands back a list of strings together with an int mode.
 */
package com.weltario.miaomubao.activity.otheractivity;

import java.util.List;

public interface ListResultCallback {
    void onResult(List<String> result, int mode);
}
