/*
 * Null-tolerant accessors over org.json. Reads from JSONObject and JSONArray give 0, an empty
 * string, an empty array, null or a caller default instead of throwing. getString is the base of
 * every scalar read, so numbers are parsed from a value's text, and keys may be dotted paths such
 * as "data.user.id" that walk nested objects. parseJSONObject turns text into an object,
 * isResultOk checks its "message" field, and toJsonObject serialises a bean through its public
 * getters.
 */
package com.weltario.miaomubao.utils;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * A null array or a null element is ignored, so callers need not check either before
     * appending.
     */
    public static void appendToArray(JSONArray array, Object obj) {
        if (array == null || obj == null)
            return;
        array.put(obj);
    }

    /**
     * Empties the array in place and returns how many elements were removed; a null or empty array
     * returns 0. If removal fails partway, the count so far is returned and the array keeps the
     * rest.
     */
    public static int clearArray(JSONArray array) {
        if (JsonUtils.isArrayEmpty(array))
            return 0;
        int count = 0;
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // Removing index 0 until the length is 0 works because each removal shifts the
                // rest down; 3 elements take three passes and return 3.
                while (array.length() > 0) {
                    array.remove(0);
                    count++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // JSONArray.remove is unavailable before API 19, so clear the backing list directly
            try {
                // If the private list field is missing or cannot be read, the exception is printed
                // and the count stays 0.
                Field f = JSONArray.class.getDeclaredField("values");
                f.setAccessible(true);
                List values = (List) f.get(array);
                while (!values.isEmpty()) {
                    values.remove(0);
                    count++;
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * A missing key, JSON null, empty text and unparsable text all become 0.0, so a real zero
     * cannot be told apart from an absent value. Because the value is read through getString, both
     * 2.5 and "2.5" parse to 2.5.
     */
    public static Double getDouble(JSONObject jsonObj, String key) {
        String str = getString(jsonObj, key);
        if (TextUtils.isEmpty(str))
            return 0.0;
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Same rules as getDouble at float precision; "abc" gives 0.0F.
     */
    public static Float getFloat(JSONObject jsonObj, String key) {
        String str = getString(jsonObj, key);
        if (TextUtils.isEmpty(str))
            return 0.0F;
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return 0.0F;
        }
    }

    /**
     * Integer.parseInt runs on the text, so a decimal such as 3.5 or "3.5" fails and yields 0. A
     * number beyond the int range also yields 0 instead of wrapping.
     */
    public static Integer getInt(JSONObject jsonObj, String key) {
        String str = getString(jsonObj, key);
        if (TextUtils.isEmpty(str))
            return 0;
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Like getInt, but the caller's default, which may be null, replaces 0 for a missing, empty or
     * unparsable value.
     */
    public static Integer getIntOrDefault(JSONObject jsonObj, String key, Integer valueDefault) {
        String str = getString(jsonObj, key);
        if (TextUtils.isEmpty(str))
            return valueDefault;
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return valueDefault;
        }
    }

    /**
     * A dotted key walks nested objects one segment at a time, and any missing segment returns
     * null, while a missing plain key returns a new empty JSONArray. A value of the wrong type
     * makes getJSONArray or getJSONObject throw, and the catch turns that into null. With
     * {"data":{"list":[1]}}, "data.list" gives [1], "data.none" gives null and "none" gives [].
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        if (json == null || TextUtils.isEmpty(key))
            return null;
        JSONArray arr = null;

        try {
            if (key.contains(".")) {
                String[] elementKeys = key.split("\\.");
                for (int i = 0; i < elementKeys.length; i++) {
                    String t = elementKeys[i];
                    if (!json.has(t))
                        return null;
                    if (i == elementKeys.length - 1) {
                        arr = json.getJSONArray(t);
                    } else {
                        // Reassigning the parameter only moves the local cursor one level deeper;
                        // the caller's reference still points at the outer object.
                        json = json.getJSONObject(t);
                    }
                }

                if (arr != null) {
                    return arr;
                } else {
                    return new JSONArray();
                }

            } else {
                JSONArray one = null;
                if (json.has(key)) {
                    one = json.getJSONArray(key);
                }
                if ("null".equals(one)) {
                    one = null;
                }
                if (one != null) {
                    return one;
                } else {
                    return new JSONArray();
                }
            }

        } catch (Exception e) {// NOSONAR
            return null;// NOSONAR
        }
    }


    /**
     * Null or empty text, and text that is not a JSON object, give null. Parse failures are logged
     * through LogUtils.error rather than thrown.
     */
    public static JSONObject parseJSONObject(String content) {
        if (TextUtils.isEmpty(content))
            return null;
        JSONObject json = null;
        try {
            json = new JSONObject(content);
        } catch (Exception e) {
            LogUtils.error(e.getMessage());
        }
        return json;
    }

    /**
     * Walks paths the same way as getJSONArray, but a missing key, plain or dotted, gives null
     * rather than an empty object. So does a value that is not an object.
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        if (json == null || TextUtils.isEmpty(key))
            return null;
        JSONObject result = null;
        try {
            if (key.contains(".")) {
                String[] elementKeys = key.split("\\.");
                for (int i = 0; i < elementKeys.length; i++) {
                    String t = elementKeys[i];
                    if (!json.has(t))
                        return null;
                    if (i == elementKeys.length - 1) {
                        result = json.getJSONObject(t);
                    } else {
                        json = json.getJSONObject(t);
                    }
                }
            } else {
                if (json.has(key)) {
                    result = json.getJSONObject(key);
                }
                if ("null".equals(result)) {
                    result = null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }


    /**
     * Returns null when the index is out of range or the element is not an object; the
     * JSONException is printed, not rethrown.
     */
    public static JSONObject getJSONObjectAt(JSONArray jsonArray, int index) {
        JSONObject obj = null;
        try {
            obj = jsonArray.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Same rules as getInt over the long range; 12345678901 parses here but gives 0 from getInt.
     */
    public static Long getLong(JSONObject jsonObj, String key) {
        String str = getString(jsonObj, key);
        if (TextUtils.isEmpty(str))
            return 0l;
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return 0l;
        }
    }

    /**
     * The default-taking form of getLong; empty or unparsable text returns valueDefault.
     */
    public static Long getLongOrDefault(JSONObject jsonObj, String key, Long valueDefault) {
        String str = getString(jsonObj, key);
        if (TextUtils.isEmpty(str))
            return valueDefault;
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return valueDefault;
        }
    }

    /**
     * A null object gives null. JSON null, and a string whose text is "null", give "". A missing
     * segment of a dotted key gives "", while a missing plain key gives null. Non-string values
     * come back as their text, so 5 becomes "5". A value of the wrong type on a path ends in the
     * empty catch and returns "".
     */
    public static String getString(JSONObject jsonObj, String key) {
        if (jsonObj == null)
            return null;
        String result = "";
        String value = null;
        try {
            if (key.contains(".")) {

                String[] elementKeys = key.split("\\.");
                for (int i = 0; i < elementKeys.length; i++) {
                    String t = elementKeys[i];
                    if (!jsonObj.has(t)) {
                        return result;
                    }
                    if (i == elementKeys.length - 1) {
                        value = jsonObj.getString(t);
                    } else {
                        jsonObj = jsonObj.getJSONObject(t);
                    }
                }
                if (!"null".equals(value)) {
                    result = value;
                }
                return result;
            } else {
                if (jsonObj.has(key)) {
                    value = jsonObj.getString(key);
                }
                // a missing key yields null here, a JSON null yields ""
                if (!"null".equals(value)) {
                    result = value;
                }
            }
        } catch (JSONException e) {

        }
        return result;
    }

    /**
     * Empty strings count as absent here, so {"a":""} returns valueDefault, not "".
     */
    public static String getStringOrDefault(JSONObject jsonObj, String key, String valueDefault) {
        String str = getString(jsonObj, key);
        if (!TextUtils.isEmpty(str))
            return str;
        return valueDefault;
    }

    /**
     * Returns null for an index out of range. Unlike getString, the text "null" is not mapped to
     * "" here.
     */
    public static String getStringAt(JSONArray jsonArray, int index) {
        String str = null;
        try {
            str = jsonArray.getString(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Checks only the top level: a dotted key is looked up as one literal name, unlike the
     * getters.
     */
    public static boolean hasKey(JSONObject json, String key) {
        return json != null && !TextUtils.isEmpty(key) && json.has(key);
    }

    public static boolean isArrayEmpty(JSONArray array) {
        return array == null || array.length() == 0;
    }


    /**
     * True only when the top-level "message" field is exactly "OK". Null text, invalid JSON, a
     * missing field, or "ok" in another case all give false.
     */
    public static boolean isResultOk(String jsonStr) {
        String msg = getString(JsonUtils.parseJSONObject(jsonStr), "message");
        if ("OK".equals(msg)) {
            return true;
        } else {
            return false;
        }
    }

    public static int getArrayLength(JSONArray array) {
        return array == null ? 0 : array.length();
    }

    /**
     * Does nothing for a null object or an empty key. A JSONException from put, such as one for a
     * non-finite number, is printed and the value is skipped.
     */
    public static void putValue(JSONObject json, String key, Object value) {
        if (json != null && !TextUtils.isEmpty(key)) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises obj into a JSONObject keyed by the fields declared on its own class, taking each
     * value from a public no-argument getter found by getMethod; obj must not be null. Boolean and
     * boolean fields try "is" plus the capitalised name first, then "get", so a field active tries
     * isActive, then getActive. A getter that exists but fails counts as found, so that field is
     * left out. A field with no such getter gets obj.toString() as its value.
     */
    public static JSONObject toJsonObject(Object obj) {
        JSONObject json = new JSONObject();
        Field[] fields = obj.getClass().getDeclaredFields();
        for (Field f : fields) {
            String fName = f.getName();
            // The first letter is upper-cased to form the accessor suffix, so "name" becomes
            // "Name".
            String getMethodSuffix = fName.replaceFirst(fName.substring(0, 1), fName.substring(0, 1).toUpperCase());
            String getMethodName = null;
            String gName = null;
            Type type = f.getGenericType();
            // A primitive boolean's Type prints as "boolean", so the string comparison detects it;
            // the wrapper is matched by class.
            boolean isBoolean = "boolean".equals("" + type);
            if (isBoolean || Boolean.class.equals(type)) {
                gName = "is" + getMethodSuffix;
                try {
                    Method methodG = obj.getClass().getMethod(gName);
                    putValue(json, fName, methodG.invoke(obj));
                    getMethodName = gName;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    getMethodName = gName;
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    getMethodName = gName;
                    e.printStackTrace();
                }

            }

            if (getMethodName == null) {
                gName = "get" + getMethodSuffix;
                try {
                    Method methodG = obj.getClass().getMethod(gName);
                    putValue(json, fName, methodG.invoke(obj));
                    getMethodName = gName;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    getMethodName = gName;
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    getMethodName = gName;
                    e.printStackTrace();
                }
            }

            if (getMethodName == null) {
                try {
                    Method methodG = obj.getClass().getMethod("toString");
                    putValue(json, fName, methodG.invoke(obj));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * Returns the text of toJsonObject, so the same getter rules and the same non-null requirement
     * apply.
     */
    public static String toJsonString(Object obj) {
        JSONObject json = toJsonObject(obj);
        return json != null ? json.toString() : "{}";
    }

    // ---- the names callers use for the members above ----

    public static JSONObject parseObject(String content) {
        // Each method from here on only forwards to a method above, so a change in behaviour
        // belongs in the target method.
        return parseJSONObject(content);
    }

    public static JSONObject parse(String content) {
        return parseJSONObject(content);
    }

    public static JSONObject parseJson(String content) {
        return parseJSONObject(content);
    }

    public static JSONObject toObject(String content) {
        return parseJSONObject(content);
    }

    public static JSONObject toJSONObject(String content) {
        return parseJSONObject(content);
    }

    /** Text is parsed (toJsonObject(Object) would serialise the String object itself). */
    public static JSONObject toJsonObject(String content) {
        return parseJSONObject(content);
    }

    /**
     * Takes text and parses it; the two-argument getJSONObject overloads read a key or an index
     * instead.
     */
    public static JSONObject getJSONObject(String content) {
        return parseJSONObject(content);
    }

    public static JSONArray getArray(JSONObject json, String key) {
        return getJSONArray(json, key);
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        return getJSONArray(json, key);
    }

    public static JSONObject getObject(JSONObject json, String key) {
        return getJSONObject(json, key);
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        return getJSONObject(json, key);
    }

    public static JSONObject getObject(JSONArray jsonArray, int index) {
        return getJSONObjectAt(jsonArray, index);
    }

    public static JSONObject getObjectAt(JSONArray jsonArray, int index) {
        return getJSONObjectAt(jsonArray, index);
    }

    public static JSONObject getJsonObject(JSONArray jsonArray, int index) {
        return getJSONObjectAt(jsonArray, index);
    }

    public static JSONObject getJsonObjectAt(JSONArray jsonArray, int index) {
        return getJSONObjectAt(jsonArray, index);
    }

    public static JSONObject getJSONObject(JSONArray jsonArray, int index) {
        return getJSONObjectAt(jsonArray, index);
    }

    public static boolean isEmpty(JSONArray array) {
        return isArrayEmpty(array);
    }

    public static int length(JSONArray array) {
        return getArrayLength(array);
    }

    public static int getLength(JSONArray array) {
        return getArrayLength(array);
    }

    public static int size(JSONArray array) {
        return getArrayLength(array);
    }

    public static int sizeOf(JSONArray array) {
        return getArrayLength(array);
    }

    public static boolean isSuccess(String jsonStr) {
        return isResultOk(jsonStr);
    }

    public static boolean has(JSONObject json, String key) {
        return hasKey(json, key);
    }

    public static Integer getInteger(JSONObject jsonObj, String key) {
        return getInt(jsonObj, key);
    }

    /**
     * The three-argument overloads of getInt and getString are the default-taking variants.
     */
    public static Integer getInt(JSONObject jsonObj, String key, Integer valueDefault) {
        return getIntOrDefault(jsonObj, key, valueDefault);
    }

    public static String getString(JSONObject jsonObj, String key, String valueDefault) {
        return getStringOrDefault(jsonObj, key, valueDefault);
    }

    public static void put(JSONObject json, String key, Object value) {
        putValue(json, key, value);
    }

}
