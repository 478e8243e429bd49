/*
 * Holds one shared Gson instance for converting between JSON text, JSON trees and Java objects.
 * The parse methods return null for malformed JSON instead of throwing.
 */
package com.weltario.miaomubao.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public final class GsonUtil
{
    /**
     * serializeNulls makes toJson and toJsonTree write null fields as JSON null instead of
     * dropping them.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * 把一个json字符串转换为一个java Bean对象
     *
     * @param json  json字符串
     * @param clazz 要转换的对象
     * @param <T>   泛型
     * @return 泛型对象
     */
    public static <T> T fromJson(String json, Class<T> clazz)
    {
        try
        {
            return GSON.fromJson(json, clazz);
        } catch (JsonSyntaxException e)
        {
            return null;
        }
    }

    /**
     * Use this overload for generic targets, passing a Type such as one from Gson's TypeToken.
     * Like fromJson, it returns null only for JsonSyntaxException; other exceptions still
     * propagate.
     */
    public static <T> T fromJsonType(String json, Type t)
    {
        try
        {
            return GSON.fromJson(json, t);
        } catch (JsonSyntaxException e)
        {
            return null;
        }
    }

    /**
     * 把java Bean对象转换为一个json字符串
     *
     * @param obj 要转换的对象
     * @return json字符串
     */
    public static String toJson(Object obj)
    {
        return GSON.toJson(obj);
    }

    public static JsonElement toJsonTree(Object src) {
        return GSON.toJsonTree(src);
    }
}
