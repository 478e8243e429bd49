package com.weltario.miaomubao.net.http;

/**
 * 网络请求回调的空实现基类（适配器）。
 */
public abstract class EmptyCallback implements HttpRequest.HttpCallback {

    /**
     * 是否启用回调处理逻辑。
     * 默认返回 false，需要启用回调的子类应覆盖此方法并返回 true。
     *
     * @return true 表示启用回调处理；false 表示禁用
     */
    @Override
    public boolean isEnabled() {
        // Disabled by default; subclasses that need result handling must override this and return
        // true.
        return false;
    }

    /**
     * 收到返回结果时调用。
     * 已过期，不应再依赖此方法进行逻辑处理。
     *
     * @param msg 服务器返回的原始字符串数据
     */
    @Override
    @Deprecated
    public void onMessage(String msg) {
    }
}
