/*
 * Static registry of AnswerTheBridge handlers, held through SoftReferences. Each handler is stored
 * under a key built from its identity hash and its class name. addAnswer and removeAnswer maintain
 * the map. handleAll broadcasts to every live handler and prunes cleared entries, handle and
 * handleMore deliver to a chosen class, and currentActivityState lists the live ones. The
 * LinkedHashMap keeps insertion order, so broadcasts and lookups run from the oldest registration
 * to the newest.
 */
package com.weltario.miaomubao.bridge;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MyActivityManager {

    /**
     * SoftReferences mean a handler can disappear from the map's values without ever being
     * removed; every reader has to cope with get() returning null.
     */
    private static final Map<String, SoftReference<AnswerTheBridge>> mReferenceMap = new LinkedHashMap<>();

    private MyActivityManager() {
    }

    /**
     * 向栈管理类添加"问题者"，若一个"问题者"多次重复添加，管理类会自行取消上次的添加
     * @return 返回上次的"问题者"引用，若本就没有则返回null
     */
    public static SoftReference<AnswerTheBridge> addAnswer(AnswerTheBridge activity) {
        String key = getHashHex(activity);
        // Adding the same instance again produces the same key, so the old entry is replaced and
        // its original insertion position is kept.
        return mReferenceMap.put(key, new SoftReference<>(activity));
    }

    /**
     * @return  返回要删除映象id的"问题者"引用，若本就没有则返回null
     */
    public static SoftReference<AnswerTheBridge> removeAnswer(AnswerTheBridge activity) {
        String key = getHashHex(activity);
        return mReferenceMap.remove(key);
    }

    public static AnswerTheBridge getAnswer(String key) {
        SoftReference<AnswerTheBridge> soft = mReferenceMap.get(key);
        return soft == null ? null : soft.get();
    }

    /**
     * 通知所有问题者"一问题又应当来了(问题封装在args里)
     *
     * @param args 发送给每个"问题者"的参数
     */
    public static void handleAll(BridgeArgs args) {
        SoftReference<AnswerTheBridge> soft;
        AnswerTheBridge a;
        Iterator<String> iterator = mReferenceMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            soft = mReferenceMap.get(key);
            // Entries whose referent has been cleared are removed through the iterator. Handlers
            // must not add or remove entries during this loop, because the LinkedHashMap iterator
            // is fail-fast.
            if (soft == null || (a = soft.get()) == null) {
                iterator.remove();
                continue;
            }
            a.answerHandler(args);
        }
    }

    /**
     * 选择几个"问题者"来处理这次参数(通过类名)
     *
     * @param args     参数
     * @param answered 被选中的"问题者"
     */
    public static void handleMore(BridgeArgs args, Class... answered) {
        // A class that appears twice in answered is handled twice.
        if (answered != null)
            for (Class c : answered) {
                handle(c, args);
            }
    }

    /**
     * 选择某个"问题者"处理这次参数(通过类名)
     */
    public static void handle(Class c, BridgeArgs args) {
        SoftReference<AnswerTheBridge> soft;
        AnswerTheBridge a;
        for (String key : mReferenceMap.keySet()) {
            soft = mReferenceMap.get(key);
            if (soft == null)
                continue;
            a = soft.get();
            // Matching is by exact class name, so subclasses do not match. Only the first live
            // match in insertion order receives args, and cleared entries are skipped but not
            // removed.
            if (a != null && a.getClass().getName().equals(c.getName())) {
                a.answerHandler(args);
                break;
            }
        }
    }

    private static String getHashHex(AnswerTheBridge activity) {
        if (activity == null) {
            // Every null handler shares this key, so a null add replaces the previous null entry.
            return "null";
        }
        String str = activity.getClass().getSimpleName();
        // Two hex strings are concatenated. For example, an instance hash of 255 and a class-name
        // hash of 16 give the key "ff10".
        return Integer.toHexString(activity.hashCode()) + Integer.toHexString(str.hashCode());
    }

    /**
     * 返回当前栈引用的activity
     * @return 当前栈引用的activity列表
     */
    public static String currentActivityState() {
        Set<String> keySet = mReferenceMap.keySet();
        SoftReference<AnswerTheBridge> soft;
        StringBuilder stringBuilder = new StringBuilder();
        AnswerTheBridge a = null;
        for(String key : keySet) {
            soft = mReferenceMap.get(key);
            if (soft == null || (a = soft.get()) == null)
                continue;
            // Names are separated by spaces and a trailing space is left, so two live handlers
            // give "MainActivity LogoActivity ".
            stringBuilder.append(a.getClass().getSimpleName());
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }
}
