/*
 * Callback base that turns response caching off and gives onPreSuccess an empty body, so
 * subclasses implement only onSuccess and onFailure.
 */
package com.weltario.miaomubao.net.core;

public abstract class SingleCallback implements HttpCompat.CallbackCompat {

    @Override
    public boolean cached() {
        return false;
    }

    @Override
    @Deprecated
    public void onPreSuccess(String responseString) {

    }

}
