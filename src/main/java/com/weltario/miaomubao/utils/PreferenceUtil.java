/*
 * Copies an object's properties to and from a private SharedPreferences file by reflection, with
 * at most one entry per declared field. The file name defaults to the object's simple class name.
 * Each field name must start with an ASCII letter; it is capitalized to build get/is/set method
 * names, and its declared type picks a typed put or get helper, with any other type going through
 * the String path. Values move only through public accessors found by getMethod, never through the
 * fields themselves. The Async variants hand the same Sync calls to one shared cached thread pool
 * and return at once, with no completion signal.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.NonNull;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SharedPreferences工具类
 */
public class PreferenceUtil {
    /**
     * Shared by every Async method; a cached pool starts threads as needed, so queued puts, gets
     * and clears may run at the same time and finish in any order.
     */
    private final static ExecutorService SERVICE = Executors.newCachedThreadPool();

    private PreferenceUtil() {
    }

    /**
     * Supplies the default preferences file name; e.g. an instance of a class named Foo is saved
     * to and read from the file named Foo.
     */
    public static String getSimpleName(Class clazz) {
        return clazz.getSimpleName();
    }

    public static String getSimpleName(Object o) {
        return getSimpleName(o.getClass());
    }

    //同步方法
    public static void clearSync(Context context, String filename) {
        // MODE_PRIVATE keeps the file readable only by this app; clear() then drops every key in
        // it.
        SharedPreferences.Editor editor = context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit();
        editor.clear();
        // apply() updates the in-memory copy at once and writes to disk in the background, so this
        // returns before the file is rewritten.
        editor.apply();
    }

    //同步方法
    public static void clearSync(Context context, Class clazz) {
        // Clears the same file that the class-name-based putObject and getObject calls use for
        // instances of clazz.
        clearSync(context, getSimpleName(clazz));
    }

    /**
     * 异步清除SP内容
     *
     * @param context
     * @param filename
     */
    public static void clearAsync(final Context context, final String filename) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                clearSync(context, filename);
            }
        };
        // Returns immediately, and nothing reports when the clear has run, so a read issued right
        // after may still see the old values.
        SERVICE.execute(runnable);
    }

    public static void clearAsync(final Context context, final Class clazz) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                clearSync(context, clazz);
            }
        };
        SERVICE.execute(runnable);
    }

    /**
     * 将对象各属性存入 SharedPreferences
     *
     * @param context 上下文
     * @param o       对象
     */
    public static void putObjectSync(Context context, Object o) {
        putObjectSync(context, getSimpleName(o), o);
    }

    /**
     * 将对象的各属性及属性值存入 SP（包含数据类型）
     *
     * @param context 上下文
     * @param o       对象
     */
    public static void putObjectSync(Context context, String TAG, @NonNull Object o) {
        // All puts go into this one editor, so the fields are published together by the single
        // apply() at the end.
        SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        // getDeclaredFields() lists fields declared by the runtime class itself, static ones
        // included, but not inherited ones, so a superclass's properties are not saved.
        Field[] field = o.getClass().getDeclaredFields();
        String key;

        for (Field aField : field) {
            key = aField.getName();
            // Skips names that start with a non-letter, such as '$' or '_', and logs each skipped
            // name.
            if (!startsWithAsciiLetter(key)) {
                Log.e("user", "==2==" + key);
                continue;
            }
            //将属性的首字符大写，方便构造get，set方法
            key = key.replaceFirst(key.substring(0, 1), key.substring(0, 1).toUpperCase());
            //获取属性的类型
            Type type = aField.getGenericType();
            // A primitive Type prints as just its name ("boolean"), while a wrapper prints as
            // "class java.lang.Boolean", so each branch tests the string for the primitive and
            // compares the class for the wrapper.
            if ("boolean".equals("" + type) || Boolean.class.equals(type)) {
                // Each helper gets the capitalized key for building method names and the raw field
                // name, which becomes the preferences key.
                putBoolean(o, editor, key, aField.getName());
            } else if (String.class.equals(type)) {
                putString(o, editor, key, aField.getName());
            } else if ("int".equals("" + type) || Integer.class.equals(type)) {
                putInt(o, editor, key, aField.getName());
            } else if ("long".equals("" + type) || Long.class.equals(type)) {
                putLong(o, editor, key, aField.getName());
            } else if ("double".equals("" + type) || Double.class.equals(type)) {
                putDouble(o, editor, key, aField.getName());
            } else if ("float".equals("" + type) || Float.class.equals(type)) {
                putFloat(o, editor, key, aField.getName());
            } else {
                // Any other type falls back to the String path, where the getter's result is cast
                // to String; a non-String value throws inside putString, is logged there, and that
                // field is not saved.
                putString(o, editor, key, aField.getName());
            }
        }
        // Fields whose getter was missing or returned null put nothing, so their key keeps
        // whatever value the file already held.
        editor.apply();
    }

    /**
     * 通过SharedPreferences获取key存放的对象
     *
     * @param context 上下文
     * @param o       对象
     */
    public static void getObjectSync(Context context, Object o) {
        getObjectSync(context, getSimpleName(o), o);
    }

    /**
     * 通过SharedPreferences获取key存放的对象
     *
     * @param context 上下文
     * @param o       对象
     */
    public static void getObjectSync(Context context, String TAG, @NonNull Object o) {
        // Reads the file the matching put wrote; a different TAG reads another file, and a key
        // absent from the file makes each typed getter pass its default (false, 0 or null) to the
        // setter.
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Field[] field = o.getClass().getDeclaredFields();
        String key;
        for (Field aField : field) {
            key = aField.getName();
            // The empty check must come before startsWithAsciiLetter(), which reads charAt(0) and would throw on an
            // empty name.
            if (TextUtil.isEmpty(key)) {
                continue;
            }
            if (!startsWithAsciiLetter(key)) {
                Log.e("user", "==2==" + key);
                continue;
            }
            //将属性的首字符大写，方便构造get，set方法
            key = key.replaceFirst(key.substring(0, 1), key.substring(0, 1).toUpperCase());
            Type type = aField.getGenericType();
            // Same type dispatch as putObjectSync, so each field is read back with the preferences
            // type it was written with.
            if ("boolean".equals("" + type) || Boolean.class.equals(type)) {
                getBoolean(o, preferences, key, aField.getName());
            } else if (String.class.equals(type)) {
                getString(o, preferences, key, aField.getName());
            } else if ("int".equals("" + type) || Integer.class.equals(type)) {
                getInt(o, preferences, key, aField.getName());
            } else if ("long".equals("" + type) || Long.class.equals(type)) {
                getLong(o, preferences, key, aField.getName());
            } else if ("double".equals("" + type) || Double.class.equals(type)) {
                getDouble(o, preferences, key, aField.getName());
            } else if ("float".equals("" + type) || Float.class.equals(type)) {
                getFloat(o, preferences, key, aField.getName());
            } else {
                // Unhandled types are set through a String-taking setter; if the class has only a
                // setter of the real type, getMethod fails, the error is logged and the field
                // keeps its value.
                getString(o, preferences, key, aField.getName());
            }
        }
    }

    /**
     * 判断首字符是否为英文字母（ascii码）
     *
     * @param name 属性名
     */
    public static boolean startsWithAsciiLetter(String name) {
        char first = name.charAt(0);
        // 65–90 are the codes of 'A'–'Z' and 97–122 those of 'a'–'z'; e.g. "_id" or "$change"
        // gives false, and so does a non-ASCII letter such as 'é'.
        return first >= 65 && first <= 90 || first >= 97 && first <= 122;
    }

    /**
     * 异步添加对象
     *
     * @param context 上下文
     * @param o       存储对象
     */
    public static void putObjectAsync(final Context context, final Object o) {
        // The object is read on the pool thread, so changes the caller makes to it before the task
        // runs end up in the saved values.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                putObjectSync(context, o);
            }
        };
        SERVICE.execute(runnable);
    }

    /**
     * 异步添加对象
     *
     * @param context 上下文
     * @param o       存储对象
     */
    public static void putObjectAsync(final Context context, final String TAG, final Object o) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                putObjectSync(context, TAG, o);
            }
        };
        SERVICE.execute(runnable);
    }

    /**
     * 异步获取对象
     *
     * @param context 上下文
     * @param o       获取对象
     */
    public static void getObjectAsync(final Context context, final Object o) {
        // The setters run on a pool thread and no callback is given, so this method gives the
        // caller no way to tell when o has been filled in.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getObjectSync(context, o);
            }
        };
        SERVICE.execute(runnable);
    }

    /**
     * 异步获取对象
     *
     * @param context 上下文
     * @param o       获取对象
     */
    public static void getObjectAsync(final Context context, final String TAG, final Object o) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                getObjectSync(context, TAG, o);
            }
        };
        SERVICE.execute(runnable);
    }

    /**
     * 添加boolean类型数据
     *
     * @param o        对象
     * @param editor   SharedPreferences编辑器
     * @param key1     属性名的大写字母
     * @param boolName boolean值名
     */
    private static void putBoolean(Object o, SharedPreferences.Editor editor, String key1, String boolName) {
        Object bool = null;

        // A field already named like isDraw is first read through a method of exactly that name,
        // isDraw().
        if (boolName.startsWith("is")) {
            Method method;
            try {
                method = o.getClass().getMethod(boolName);
                bool = method.invoke(o);
                // A null from a Boolean getter is stored as false.
                if (bool == null) {
                    bool = false;
                }
                // The preferences key is the raw field name, e.g. "isDraw", which is the key
                // getBoolean reads back.
                editor.putBoolean(boolName, (Boolean) bool);
                // Success skips the attempts below; if the method is missing or its call fails,
                // control falls through to them, e.g. isIsDraw() and then getIsDraw().
                return;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }


        Method method = null;
        //先尝试获取类型“isXXX”数据，如无此方法，则尝试“getXXX”方法
        String methodName = "is" + key1;
        try {
            // For field draw (key1 "Draw") this looks up isDraw(); for field isDraw it looks up
            // isIsDraw().
            method = o.getClass().getMethod(methodName);
            bool = method.invoke(o);
            if (bool == null) {
                bool = false;
            }
            editor.putBoolean(boolName, (Boolean) bool);
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
            // methodName is cleared only on NoSuchMethodException, so getXxx is tried only when
            // the is-getter is absent; if isXxx exists but its call fails, no other getter is
            // tried.
            method = null;
            methodName = null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        //如果上次尝试没有数据，获取“getXXX”数据
        if (methodName == null) {
            // e.g. getDraw() for field draw; if this is also missing, nothing is put and the
            // stored key keeps its old value.
            try {
                methodName = "get" + key1;
                method = o.getClass().getMethod(methodName);
                bool = method.invoke(o);
                if (bool == null) {
                    bool = false;
                }
                editor.putBoolean(boolName, (Boolean) bool);
            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取boolean数据
     * <p>
     * 如："Draw"，""，"isDraw"
     *
     * @param o           对象
     * @param preferences SharedPreferences
     * @param key1        属性名的大写字母
     * @param boolName    boolean值名
     */
    private static void getBoolean(Object o, SharedPreferences preferences, String key1, String boolName) {
        // The setter is first tried as "set" plus the capitalized field name. For field "isDraw"
        // that gives setIsDraw; if none is found, setDraw is tried.
        String methodName = "set" + key1;
        Method method = null;
        try {
            // The primitive-parameter setter is tried before the Boolean one; getBoolean's default
            // false is passed when the key is absent.
            method = o.getClass().getMethod(methodName, boolean.class);
            method.invoke(o, preferences.getBoolean(boolName, false));
        } catch (Exception ignored) {
            try {
                method = o.getClass().getMethod(methodName, Boolean.class);
                method.invoke(o, preferences.getBoolean(boolName, false));
            } catch (Exception e) {
                boolean restored = false;
                // The length check keeps a field named just "is" from producing a bare "set"
                // lookup.
                if (boolName.startsWith("is") && boolName.length() > 2) {
                    for (Class<?> paramType : new Class<?>[]{boolean.class, Boolean.class}) {
                        try {
                            method = o.getClass().getMethod("set" + boolName.substring(2), paramType);
                            method.invoke(o, preferences.getBoolean(boolName, false));
                            restored = true;
                            break;
                        } catch (Exception e3) {
                            // try the next parameter type
                        }
                    }
                }
                // Only the second lookup's failure is printed, and only when the is-stripped
                // setters were also absent or failed.
                if (!restored) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 添加String类型数据
     * <p>
     * 如："Name","String","Nickname"
     *
     * @param o      对象
     * @param editor SharedPreferences编辑器
     * @param key1   属性名的大写字母
     * @param key    String值名
     */
    private static void putString(Object o, SharedPreferences.Editor editor, String key1, String key) {
        // e.g. field nickname gives key1 "Nickname" and the getter getNickname().
        String methodName = "get" + key1;
        Method method;
        Object str;
        try {
            method = o.getClass().getMethod(methodName);
            str = method.invoke(o);
            // A null result writes nothing, so a previously saved string stays in the file.
            if (str != null) {
                editor.putString(key, (String) str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取String类型数据
     * <p>
     * 如："Name","String","Nickname"
     *
     * @param o           对象
     * @param preferences SharedPreferences
     * @param key1        属性名的大写字母
     * @param key         String值名
     */
    private static void getString(Object o, SharedPreferences preferences, String key1, String key) {
        String methodName = "set" + key1;
        Method method;
        try {
            method = o.getClass().getMethod(methodName, String.class);
            // A missing key yields null, which is still passed to the setter and replaces the
            // object's current value.
            method.invoke(o, preferences.getString(key, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加Double类型数据
     * <p>
     * 如："Double","Double","DoubleData"
     *
     * @param o      对象
     * @param editor SharedPreferences编辑器
     * @param key1   属性名的大写字母
     * @param key    Double值名
     */
    private static void putDouble(Object o, SharedPreferences.Editor editor, String key1, String key) {
        String methodName = "get" + key1;
        Method method;
        Object doubleStr;
        try {
            method = o.getClass().getMethod(methodName);
            doubleStr = method.invoke(o);
            if (doubleStr != null) {
                // A double is stored with putFloat and so narrowed to float precision; e.g. 0.1
                // comes back as 0.10000000149011612.
                editor.putFloat(key, ((Double) doubleStr).floatValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Double类型数据
     * <p>
     * 如："Double","Double","DoubleData"
     *
     * @param o           对象
     * @param preferences SharedPreferences
     * @param key1        属性名的大写字母
     * @param key         Double值名
     */
    private static void getDouble(Object o, SharedPreferences preferences, String key1, String key) {
        String methodName = "set" + key1;
        Method method;
        try {
            method = o.getClass().getMethod(methodName, double.class);
            // Method.invoke widens the Float from getFloat to the primitive double parameter; a
            // missing key gives 0.
            method.invoke(o, preferences.getFloat(key, 0));
        } catch (Exception e1) {
            try {
                method = o.getClass().getMethod(methodName, Double.class);
                // The explicit cast is needed here because invoke only widens primitives and will
                // not turn a Float into a Double argument.
                method.invoke(o, (double) preferences.getFloat(key, 0));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 添加Float类型数据
     * <p>
     * 如："Float","Float","FloatData"
     *
     * @param o      对象
     * @param editor SharedPreferences编辑器
     * @param key1   属性名的大写字母
     * @param key    Float值名
     */
    private static void putFloat(Object o, SharedPreferences.Editor editor, String key1, String key) {
        String methodName = "get" + key1;
        Method method;
        Object object;
        try {
            method = o.getClass().getMethod(methodName);
            object = method.invoke(o);
            if (object != null) {
                // The cast unboxes a Float result; a getter returning another type makes it throw,
                // and that is logged below with the field left unsaved.
                editor.putFloat(key, (Float) object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Float类型数据
     * <p>
     * 如："Float","Float","FloatData"
     *
     * @param o           对象
     * @param preferences SharedPreferences
     * @param key1        属性名的大写字母
     * @param key         Float值名
     */
    private static void getFloat(Object o, SharedPreferences preferences, String key1, String key) {
        String methodName = "set" + key1;
        Method method;
        try {
            method = o.getClass().getMethod(methodName, float.class);
            // A missing key sets 0; the Float-taking fallback below receives the same boxed Float
            // unchanged.
            method.invoke(o, preferences.getFloat(key, 0));
        } catch (Exception e1) {
            try {
                method = o.getClass().getMethod(methodName, Float.class);
                method.invoke(o, preferences.getFloat(key, 0));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 添加int类型数据
     * <p>
     * 如："Int","Integer","IntData"
     *
     * @param o      对象
     * @param editor SharedPreferences编辑器
     * @param key1   属性名的大写字母
     * @param key    Int值名
     */
    private static void putInt(Object o, SharedPreferences.Editor editor, String key1, String key) {
        String methodName = "get" + key1;
        Method method;
        Object object;
        try {
            method = o.getClass().getMethod(methodName);
            object = method.invoke(o);
            if (object != null) {
                // Only an Integer result is accepted; a null result leaves the stored int as it
                // was.
                editor.putInt(key, (Integer) object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取int类型数据
     * <p>
     * 如："Int","Integer","IntData"
     *
     * @param o           对象
     * @param preferences SharedPreferences
     * @param key1        属性名的大写字母
     * @param key         int值名
     */
    private static void getInt(Object o, SharedPreferences preferences, String key1, String key) {
        String methodName = "set" + key1;
        Method method;
        try {
            method = o.getClass().getMethod(methodName, int.class);
            // Absent keys give 0, so even an Integer field that was never saved is set to 0 rather
            // than null.
            method.invoke(o, preferences.getInt(key, 0));
        } catch (Exception e1) {
            try {
                // Fallback for setters declared with Integer; the boxed value from getInt matches
                // that parameter directly.
                method = o.getClass().getMethod(methodName, Integer.class);
                method.invoke(o, preferences.getInt(key, 0));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 添加Long类型数据
     * <p>
     * 如："Long","Long","LongData"
     *
     * @param o      对象
     * @param editor SharedPreferences编辑器
     * @param key1   属性名的大写字母
     * @param key    Long值名
     */
    private static void putLong(Object o, SharedPreferences.Editor editor, String key1, String key) {
        String methodName = "get" + key1;
        Method method;
        Object object;
        try {
            method = o.getClass().getMethod(methodName);
            object = method.invoke(o);
            if (object != null) {
                // The cast unboxes the getter's Long; null results are skipped.
                editor.putLong(key, (Long) object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取long类型数据
     * <p>
     * 如："Long","Long","LongData"
     *
     * @param o           对象
     * @param preferences SharedPreferences
     * @param key1        属性名的大写字母
     * @param key         long值名
     */
    private static void getLong(Object o, SharedPreferences preferences, String key1, String key) {
        String methodName = "set" + key1;
        Method method;
        try {
            method = o.getClass().getMethod(methodName, long.class);
            // Absent keys give 0L; a setter taking Long is tried next only when no long setter
            // exists.
            method.invoke(o, preferences.getLong(key, 0));
        } catch (Exception e1) {
            try {
                method = o.getClass().getMethod(methodName, Long.class);
                method.invoke(o, preferences.getLong(key, 0));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

}
