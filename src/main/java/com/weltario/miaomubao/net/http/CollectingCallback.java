package com.weltario.miaomubao.net.http;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于收集待删除数据项，并最终从给定集合中移除它们的回调基类。
 * 子类需实现 `HttpRequest.HttpCallback` 中的抽象方法，并可通过 `add` 方法收集对象。
 * 调用 `removeFrom` 从指定集合中批量移除已收集元素。
 */
public abstract class CollectingCallback<T> implements HttpRequest.HttpCallback {
    private final List<T> items = new ArrayList<>();

    /**
     * 将指定对象添加到内部收集列表中。
     *
     * @param object 待收集的对象
     */
    public void add(T object) {
        try {
            items.add(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 返回内部收集对象的数量。
     *
     * @return 收集的对象个数
     */
    public int size() {
        return items.size();
    }

    /**
     * 从可变个传入的 `List` 中批量移除所有已收集的对象。
     * 捕获并打印异常，避免因某个集合不可修改导致中断。
     *
     * @param list 可变参数，要从中移除收集对象的集合数组
     */
    public void removeFrom(List... list) {
        // Nothing is removed when no target list is given or nothing has been collected yet, so
        // callers need no guard of their own.
        if (list == null || list.length <= 0 || items.size() == 0) return;
        for (List l : list) {
            try {
                // removeAll matches by equals, so every equal element in the target list goes, not
                // just one; a failing list does not stop the rest.
                l.removeAll(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isEnabled() {
        // Unlike EmptyCallback, collecting callbacks are enabled by default.
        return true;
    }
}
