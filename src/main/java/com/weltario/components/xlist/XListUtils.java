/*
 * Sets up an XListView's pull-to-refresh and load-more switches, then settles them after each
 * request. Setup methods turn the two switches on or off and attach the refresh/load listener.
 * They also wrap any scroll listener so Universal Image Loader pauses while the list scrolls.
 * Result methods switch load-more on or off by page size and stop both indicators. The usual order
 * is one setup call, onReload before a refresh, then onHttpComplete or onHttpError when the
 * response arrives. Many methods further down are only other names that forward to these.
 */
package com.weltario.components.xlist;

import android.widget.AbsListView;

import com.weltario.miaomubao.utils.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

public class XListUtils {

    /**
     * @param listener 不能少
     */
    public static void set(XListView lv, boolean pullRefreshEnabled,
                           boolean pullLoadEnabled, XListView.IXListViewListener listener,
                           AbsListView.OnScrollListener scrollListener) {
        lv.setPullRefreshEnable(pullRefreshEnabled);
        lv.setPullLoadEnable(pullLoadEnabled);
        lv.setXListViewListener(listener);
        // PauseOnScrollListener pauses ImageLoader during both scroll and fling (the two true
        // flags) and passes every scroll event on to scrollListener, which may be null. It
        // replaces any scroll listener set on lv earlier.
        lv.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, scrollListener));
    }

    /**
     * @param listener 不能少
     */
    public static void set(XListView lv, boolean pullRefreshEnabled, boolean pullLoadEnabled, XListView.IXListViewListener listener) {
        set(lv, pullRefreshEnabled, pullLoadEnabled, listener, null);
    }

    public static void defaultSet(XListView lv, XListView.IXListViewListener listener, AbsListView.OnScrollListener scrollListener) {
        set(lv, true, true, listener, scrollListener);
    }

    public static void defaultSet(XListView lv, XListView.IXListViewListener listener) {
        defaultSet(lv, listener, null);
    }

    /**
     * 默认可刷新、不可上拉加载
     *
     * @param lv 不能为空
     */
    public static void defaultSetCannotLoad(XListView lv, XListView.IXListViewListener listener) {
        set(lv, true, false, listener, null);
    }

    /**
     * 取消刷新或读取，刷新控件
     */
    public static void stopXListView(XListView lv) {
        // Both indicators are stopped whichever one is running, so one call ends either a refresh
        // or a load-more.
        lv.stopRefresh();
        lv.stopLoadMore();
        // The header's last-refresh label gets the string returned by ToastUtils.getCurrentTime().
        lv.setRefreshTime(ToastUtils.getCurrentTime());
    }


    /**
     * 请求错误时候处理
     */
    public static void onHttpError(XListView lv) {
        // After a failure load-more is off, so the user can only pull down to retry.
        lv.setPullLoadEnable(false);
        lv.setPullRefreshEnable(true);
        stopXListView(lv);
    }


    /**
     * 默认标准每页为20
     */
    public static void onHttpComplete(XListView lv, int result_length){
        // For example, 12 results are below 20, so load-more is turned off.
        onHttpComplete(lv, result_length, 20);
    }

    /**
     * 请求成功之后，根据list长度控制上拉加载
     *
     * @param lv               xlistview
     * @param result_length    实际数据长度
     * @param standard_length 标准长度(设置标准每页长度)
     */
    public static void onHttpComplete(XListView lv, int result_length, int standard_length) {
        // A page shorter than standard_length counts as the last page. With 20, a result of 15
        // turns load-more off, while exactly 20 keeps it on because the test is strict. Refresh is
        // on in both branches.
        if (result_length < standard_length) {
            lv.setPullLoadEnable(false);
            lv.setPullRefreshEnable(true);
        } else {
            lv.setPullLoadEnable(true);
            lv.setPullRefreshEnable(true);
        }
        stopXListView(lv);
    }

    /**
     * 刷新之前调用
     */
    public static void onReload(XListView lv) {
        // Turns load-more back on so a refresh after a short last page can page again; the next
        // onHttpComplete then decides the final state.
        lv.setPullLoadEnable(true);
        lv.setPullRefreshEnable(true);
    }


    /**
     * Same as defaultSetCannotLoad: refresh on, load-more off.
     */
    public static void setupRefreshOnly(XListView lv, XListView.IXListViewListener listener) {
        defaultSetCannotLoad(lv, listener);
    }

    /**
     * Same as onHttpError.
     */
    public static void loadFailed(XListView lv) {
        onHttpError(lv);
    }

    /**
     * Same as onHttpComplete with the standard page of 20.
     */
    public static void stopLoad(XListView lv, int result_length) {
        onHttpComplete(lv, result_length);
    }

    // ---- the names callers use for the members above ----

    public static void setup(XListView lv, XListView.IXListViewListener listener) {
        defaultSet(lv, listener);
    }

    public static void init(XListView lv, XListView.IXListViewListener listener) {
        defaultSet(lv, listener);
    }

    public static void setLoadListener(XListView lv, XListView.IXListViewListener listener) {
        defaultSet(lv, listener);
    }

    public static void stopLoading(XListView lv) {
        stopXListView(lv);
    }

    public static void stopLoad(XListView lv) {
        stopXListView(lv);
    }

    public static void stopLoadMore(XListView lv) {
        stopXListView(lv);
    }

    public static void stopRefresh(XListView lv) {
        stopXListView(lv);
    }

    /**
     * Each count-taking name here is onHttpComplete with the page size of 20.
     */
    public static void finishLoad(XListView lv, int count) {
        onHttpComplete(lv, count);
    }

    public static void onLoadFinished(XListView lv, int count) {
        onHttpComplete(lv, count);
    }

    public static void onLoaded(XListView lv, int count) {
        onHttpComplete(lv, count);
    }

    public static void onLoadComplete(XListView lv, int count) {
        onHttpComplete(lv, count);
    }

    public static void loadFinished(XListView lv, int count) {
        onHttpComplete(lv, count);
    }

    public static void finishLoading(XListView lv, int count) {
        onHttpComplete(lv, count);
    }

    public static void onLoadFailed(XListView lv) {
        onHttpError(lv);
    }

    /**
     * These four names all only call onReload.
     */
    public static void startRefresh(XListView lv) {
        onReload(lv);
    }

    public static void prepareRefresh(XListView lv) {
        onReload(lv);
    }

    public static void onRefreshStart(XListView lv) {
        onReload(lv);
    }

    public static void onRefreshStarted(XListView lv) {
        onReload(lv);
    }

    public static void noMoreData(XListView lv) {
        // 0 is below the page size of 20, so this ends with load-more off, refresh on and both
        // indicators stopped.
        onHttpComplete(lv, 0);
    }
}
