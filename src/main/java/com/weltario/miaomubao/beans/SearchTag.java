/*
 * Reads a preset supply search from JSON: key, title, operator, order, and two parallel string
 * arrays of parameters and values. Each array is copied out of its JSONArray one element at a time
 * into a plain String[].
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ready-made supply search from /pages (tag supplysearch): the label, and the filter clauses
 * with their values, joining operator and order.
 */
public class SearchTag {

    private String key, title, operator, orderby;
    private String[] parameters, values;

    public SearchTag(JSONObject json) {
        key = JsonUtils.getString(json, "key");
        title = JsonUtils.getString(json, "title");
        operator = JsonUtils.getString(json, "operator");
        orderby = JsonUtils.getString(json, "orderby");
        parameters = toStrings(JsonUtils.getJSONArray(json, "parameters"));
        values = toStrings(JsonUtils.getJSONArray(json, "values"));
    }

    /**
     * A missing array gives null, not an empty array, so callers must check. optString turns each
     * element, numbers included, into a string; for example, [5, "a"] becomes {"5", "a"}.
     */
    private static String[] toStrings(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    public String getKey() {
        return key;
    }

    /** The title when there is one, else the key. */
    public String getAbsolutelyTitle() {
        // A null or empty title falls back to the key; for example, title "" with key "pine" gives
        // "pine".
        return title == null || title.length() == 0 ? key : title;
    }

    public String[] getParameters() {
        return parameters;
    }

    public String[] getValues() {
        return values;
    }

    public String getOperator() {
        return operator;
    }

    public String getOrderby() {
        return orderby;
    }
}
