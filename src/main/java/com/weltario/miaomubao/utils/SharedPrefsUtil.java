/*
 * Saves the fields of a plain object into a SharedPreferences file named after its class's simple
 * name, and loads them back, by calling the object's public accessors through reflection instead
 * of touching the fields. saveFields walks the declared fields and picks a put helper by each
 * field's type. Each helper reads the value through a getter and writes it under the field's name,
 * and one apply at the end commits the whole batch. loadFields mirrors this: the set helpers pass
 * the stored value, or a type default, to the matching setter. Double fields are stored as floats.
 * A failing accessor is printed and skipped, so the other fields are still handled.
 */
package com.weltario.miaomubao.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared Prefs 工具类
 */
public class SharedPrefsUtil {

    /**
     * A cached pool starts threads on demand and reuses idle ones, so tasks submitted by the async
     * methods may run concurrently and in no fixed order.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * 清除指定类名的Shared Prefs
     */
    public static void clearByClassAsync(final Context context, final Class clazz) {
        // Returns at once, and the preferences are cleared later on a pool thread.
        Runnable action = new Runnable() {
            @Override
            public void run() {
                clearByClass(context, clazz);
            }
        };
        executor.execute(action);
    }

    /**
     * 清除指定类名的Shared Prefs
     */
    public static void clearByClass(Context context, Class clazz) {
        // Only the simple name is used, so classes with the same simple name in different packages
        // share one preferences file.
        clearByName(context, classNameOf(clazz));
    }

    /**
     * clear() removes every key in the named file, and apply() updates memory at once while the
     * disk write happens in the background.
     */
    public static void clearByName(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }


    /**
     * Tries a primitive boolean setter first, then a Boolean one, and a missing key gives false;
     * getMethod finds only public setters.
     */
    private static void setBooleanField(Object object, SharedPreferences sp, String capitalize, String firstLowerCase) {
        String s1 = "set" + capitalize;
        try { //尝试boolean赋值
            object.getClass().getMethod(s1, Boolean.TYPE).invoke(object, sp.getBoolean(firstLowerCase, false));
        } catch (Exception e) {
            try { //尝试Boolean对象赋值
                object.getClass().getMethod(s1, Boolean.class).invoke(object, sp.getBoolean(firstLowerCase, false));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Doubles are saved as floats by putDoubleField, so they are read back with getFloat. For a
     * double parameter, invoke widens the boxed Float itself, but a Double parameter needs the
     * explicit cast. For example, a stored 0.1f comes back as 0.10000000149011612.
     */
    private static void setDoubleField(Object object, SharedPreferences sp, String capitalize, String firstLowerCase) {
        String s2 = "set" + capitalize;
        try { //尝试double赋值
            object.getClass().getMethod(s2, Double.TYPE).invoke(object, sp.getFloat(firstLowerCase, 0.0f));
        } catch (Exception e1) {
            try { //尝试Double赋值
                object.getClass().getMethod(s2, Double.class).invoke(object, (double) sp.getFloat(firstLowerCase, 0.0f));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Same primitive-then-boxed setter order as the other set helpers, with 0.0f for a missing
     * key.
     */
    private static void setFloatField(Object object, SharedPreferences sp, String capitalize, String firstLowerCase) {
        String s1 = "set" + capitalize;
        try {
            //尝试float赋值
            object.getClass().getMethod(s1, Float.TYPE).invoke(object, sp.getFloat(firstLowerCase, 0.0f));
        } catch (Exception e) {
            try {
                //尝试Float赋值
                object.getClass().getMethod(s1, Float.class).invoke(object, sp.getFloat(firstLowerCase, 0.0f));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * A missing key yields 0, so an unsaved field is set to zero rather than left unchanged.
     */
    private static void setIntField(Object object, SharedPreferences sp, String capitalize, String firstLowerCase) {
        String s1 = "set" + capitalize;
        try { //尝试int赋值
            object.getClass().getMethod(s1, Integer.TYPE).invoke(object, sp.getInt(firstLowerCase, 0));
        } catch (Exception e1) {
            try { //尝试Int赋值
                object.getClass().getMethod(s1, Integer.class).invoke(object, sp.getInt(firstLowerCase, 0));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Like setIntField, a missing key gives 0L.
     */
    private static void setLongField(Object object, SharedPreferences sp, String capitalize, String firstLowerCase) {
        String s2 = "set" + capitalize;
        try { //尝试long赋值
            object.getClass().getMethod(s2, Long.TYPE).invoke(object, sp.getLong(firstLowerCase, 0));
        } catch (Exception e1) {
            try { //尝试Long赋值
                object.getClass().getMethod(s2, Long.class).invoke(object, sp.getLong(firstLowerCase, 0));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * 加载对象
     */
    public static void loadObject(Context context, Object object) {
        // Uses the same simple-name file as saveObject, so an object saved there loads back here.
        String name = objectClassName(object);
        loadFields(context, name, object);
    }

    /**
     * getDeclaredFields covers only fields of the object's own class, not inherited ones, but
     * includes static fields. Each field goes through the type dispatch below, and a field with no
     * matching public setter is printed and skipped.
     */
    public static void loadFields(Context context, String className, @NonNull Object object) {
        SharedPreferences sp = context.getSharedPreferences(className,  Context.MODE_PRIVATE);
        // 通过反射获取类的定义字段
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            String firstLowerCase = field.getName(); //参数名字
            // Guards startsWithLetter, whose charAt(0) would throw on an empty name.
            if(TextUtil.isEmpty(firstLowerCase)) continue;
            boolean letter = startsWithLetter(firstLowerCase);
            // Skips names such as "$change" or "_id", logging them under the tag "user".
            if (!letter) { //只处理首字为字母的属性
                Log.e("user", "==2==" + firstLowerCase);
                continue;
            }
            String firstString = firstLowerCase.substring(0, 1);
            // The first character is a letter at this point, so using it as a regex in
            // replaceFirst matches it literally. For example, "name" becomes "Name" (setter
            // "setName"), and "isVip" becomes "IsVip".
            String capitalize = firstLowerCase.replaceFirst(firstString, firstString.toUpperCase());
            Type type = field.getGenericType();
            // A primitive field type prints as "boolean", "int" and so on, while boxed types are
            // compared by class. Any other type, including generic ones, falls to the String
            // branch and is loaded only if a String setter exists.
            String typeName = type + "";
            if ("boolean".equals(typeName) || Boolean.class.equals(type)) { //boolean
                setBooleanField(object, sp, capitalize, firstLowerCase);
            } else if (String.class.equals(type)) { //String
                setStringField(object, sp, capitalize, firstLowerCase);
            } else if ("int".equals(typeName) || Integer.class.equals(type)) { //int
                setIntField(object, sp, capitalize, firstLowerCase);
            } else if ("long".equals(typeName) || Long.class.equals(type)) { //long
                setLongField(object, sp, capitalize, firstLowerCase);
            } else if ("double".equals(typeName) || Double.class.equals(type)) { //double
                setDoubleField(object, sp, capitalize, firstLowerCase);
            } else if ("float".equals(typeName) || Float.class.equals(type)) { //float
                setFloatField(object, sp, capitalize, firstLowerCase);
            } else {
                //其他类型
                setStringField(object, sp, capitalize, firstLowerCase);
            }
        }
    }

    public static String classNameOf(Class clazz) {
        return clazz.getSimpleName();
    }

    public static String objectClassName(Object object) {
        return classNameOf(object.getClass());
    }

    /**
     * A missing key passes null to the setter, which overwrites any value the object already held.
     */
    private static void setStringField(Object object, SharedPreferences sp, String capitalize, String firstLowerCase) {
        String method = "set" + capitalize;
        try { //尝试String赋值
            object.getClass().getMethod(method, String.class).invoke(object, sp.getString(firstLowerCase, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The getter is looked up in this order. First comes the field name itself when it starts with
     * "is", then "is" plus the capitalized name, and "get" plus the capitalized name only when
     * that is-method does not exist. For a field "vip" that means isVip() and then getVip(). For
     * "isVip" it means isVip(), then isIsVip(), then getIsVip(). A null result is stored as false.
     */
    private static void putBooleanField(Object object, Editor editor, String capitalize, String firstLowerCase) {
        Object obj = null;
        if (firstLowerCase.startsWith("is")) {
            try {
                obj = object.getClass().getMethod(firstLowerCase).invoke(object);
                if (obj == null) {
                    obj = Boolean.FALSE;
                }
                editor.putBoolean(firstLowerCase, (boolean) obj);
                return;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        String s1 = "is" + capitalize;
        try {
            //尝试boolean赋值
            obj = object.getClass().getMethod(s1).invoke(object);
            if (obj == null) obj = Boolean.FALSE;
            editor.putBoolean(firstLowerCase, (boolean) obj);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            // Marks that the is-getter is absent, so the get-getter is tried only then, not when
            // the is-getter exists but its call fails.
            s1 = null;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (s1 == null) {
            try {
                s1 = "get" + capitalize;
                obj = object.getClass().getMethod(s1).invoke(object);
                if (obj == null) obj = Boolean.FALSE;
                editor.putBoolean(firstLowerCase, (boolean) obj);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The value is narrowed to float, so precision is lost, and a magnitude beyond float range
     * becomes Infinity (1e40 saves as Infinity). A null result writes nothing, so any earlier
     * stored value for the key stays.
     */
    private static void putDoubleField(Object object, Editor editor, String capitalize, String firstLowerCase) {
        String s2 = "get" + capitalize;
        Object obj;
        try { //尝试获取double
            obj = object.getClass().getMethod(s2).invoke(object);
            if (obj != null) {
                editor.putFloat(firstLowerCase, ((Double) obj).floatValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result leaves the existing preference for this key untouched.
     */
    private static void putFloatField(Object object, Editor editor, String capitalize, String firstLowerCase) {
        String s1 = "get" + capitalize;
        try {
            //尝试获取float
            Object obj = object.getClass().getMethod(s1).invoke(object);
            if (obj != null) {
                editor.putFloat(firstLowerCase, (Float) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cast unboxes an Integer, so a getter returning another type throws ClassCastException,
     * which is caught and the field is not saved.
     */
    private static void putIntField(Object object, Editor editor, String capitalize, String firstLowerCase) {
        String s2 = "get" + capitalize;
        try { //尝试获取int
            Object obj = object.getClass().getMethod(s2).invoke(object);
            if (obj != null) {
                editor.putInt(firstLowerCase, (int) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rule as putIntField: only a Long result is written, and null leaves the old value.
     */
    private static void putLongField(Object object, Editor editor, String capitalize, String firstLowerCase) {
        String s2 = "get" + capitalize;
        try { //尝试获取long
            Object obj = object.getClass().getMethod(s2).invoke(object);
            if (obj != null) {
                editor.putLong(firstLowerCase, (long) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The object is read later on a pool thread, so changes the caller makes after this call may
     * or may not be saved.
     */
    public static void saveObjectAsync(final Context context, final Object object) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                saveObject(context, object);
            }
        };
        executor.execute(action);
    }

    /**
     * Writes to the file named by the object's simple class name, the same file loadObject reads.
     */
    public static void saveObject(Context context, Object object) {
        String className = objectClassName(object);
        saveFields(context, className, object);
    }

    /**
     * 保存对象字段值到Shared Prefs
     *
     * @param context 上下文对象
     * @param clazz   sp名称
     * @param object  实体对象
     */
    public static void saveFields(Context context, String clazz, @NonNull Object object) {
        // One editor collects every field, so all values are committed together by the single
        // apply() after the loop.
        SharedPreferences sp = context.getSharedPreferences(clazz,  Context.MODE_PRIVATE);
        Editor editor = sp.edit();

        // 通过反射获取类的定义字段
        Field[] fields = object.getClass().getDeclaredFields();
        for (Field field : fields) {
            String firstLowerCase = field.getName(); //参数名字
            // Unlike loadFields, there is no empty-name check before startsWithLetter.
            boolean letter = startsWithLetter(firstLowerCase);
            if (!letter) { //只处理首字为字母的属性
                Log.e("user", "==2==" + firstLowerCase);
                continue;
            }
            String firstString = firstLowerCase.substring(0, 1);
            String capitalize = firstLowerCase.replaceFirst(firstString, firstString.toUpperCase());
            Type type = field.getGenericType();
            // A primitive type prints as its keyword, so typeName distinguishes int from Integer,
            // and the rest are matched by class equality.
            String typeName = type + "";
            if ("boolean".equals(typeName) || Boolean.class.equals(type)) { //boolean
                putBooleanField(object, editor, capitalize, firstLowerCase);
            } else if (String.class.equals(type)) { //String
                putStringField(object, editor, capitalize, firstLowerCase);
            } else if ("int".equals(typeName) || Integer.class.equals(type)) { //int
                putIntField(object, editor, capitalize, firstLowerCase);
            } else if ("long".equals(typeName) || Long.class.equals(type)) { //long
                putLongField(object, editor, capitalize, firstLowerCase);
            } else if ("double".equals(typeName) || Double.class.equals(type)) { //double
                putDoubleField(object, editor, capitalize, firstLowerCase);
            } else if ("float".equals(typeName) || Float.class.equals(type)) { //float
                putFloatField(object, editor, capitalize, firstLowerCase);
            } else {
                //其他类型
                putStringField(object, editor, capitalize, firstLowerCase);
            }
        }
        // apply() makes the new values visible in memory immediately and writes to disk
        // asynchronously.
        editor.apply();
    }

    /**
     * Non-String field types are routed here too; their getter result fails the String cast, which
     * is caught, so they are not saved.
     */
    private static void putStringField(Object object, Editor editor, String capitalize, String firstLowerCase) {
        String s1 = "get" + capitalize;
        try {
            //尝试获取String
            Object obj = object.getClass().getMethod(s1).invoke(object);
            if (obj != null) {
                editor.putString(firstLowerCase, (String) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * @return true when first char is letter and from A-Z or from a-z
     */
    public static boolean startsWithLetter(String s) {
        // 65–90 is 'A'–'Z' and 97–122 is 'a'–'z' in ASCII, so digits, '$', '_' and non-ASCII
        // letters give false; an empty string throws.
        char c = s.charAt(0);
        return ((c >= 65 && c <= 90) || (c >= 97 && c <= 122));
    }
}
