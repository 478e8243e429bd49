/*
 * Converts media entries, each a url, a title and an integer type, between JSON and objects. The
 * static helpers build a JSONArray by calling toJsonObj on each non-null entry, or parse a JSON
 * string into a list by building each entry from its JSONObject. toJsonObj caches the JSONObject
 * it builds in a field and rewrites its keys on every call, so repeated calls return that same
 * object.
 */
package com.weltario.miaomubao.beans;

import android.text.TextUtils;

import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Media_ {

    private String url;
    private String title;
    private int type;
    /**
     * Created lazily by toJsonObj and then reused. Keys put into it stay until they are
     * overwritten, so a title written by an earlier call is kept even if title later becomes
     * empty.
     */
    private JSONObject jsonObject;

    /**
     * Appends to the given array in place and returns it. A null array is replaced by a new one,
     * so callers must use the return value. A null or empty medias leaves the array unchanged, and
     * null elements are skipped.
     */
    public static JSONArray AddMediaArrayToJsonArray(JSONArray array, Media_[] medias) {
        if (array == null) {
            array = new JSONArray();
        }
        if (medias != null && medias.length != 0) {
            for (Media_ media : medias) {
                if (media != null) {
                    JsonUtils.appendToArray(array, media.toJsonObj());
                }
            }
        }
        return array;
    }

    /**
     * Like AddMediaArrayToJsonArray but always starts from a new array. It returns an empty array,
     * not null, for null or empty input.
     */
    public static JSONArray MediaArrayToJsonArray(Media_[] medias) {
        JSONArray array = new JSONArray();
        if (medias != null && medias.length != 0) {
            for (Media_ media : medias) {
                if (media != null) {
                    JsonUtils.appendToArray(array, media.toJsonObj());
                }
            }
        }
        return array;
    }

    /**
     * Returns null when mediaString is null or empty, or when parsing throws (the stack trace is
     * printed). Callers must check for null.
     */
    public static JSONArray MediaStringToJsonArray(String mediaString) {
        JSONArray array = null;
        if (!TextUtils.isEmpty(mediaString)) {
            try {
                array = new JSONArray(mediaString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Never returns null: it returns an empty list for an empty string or an empty array. On a
     * JSONException the message is logged and the entries built so far are returned.
     */
    public static List<Media_> parseJsonArray(String mediaString) {
        List<Media_> list = new ArrayList<>();
        try {
            if (TextUtils.isEmpty(mediaString)) return list;
            JSONArray array = new JSONArray(mediaString);
            if (JsonUtils.isEmpty(array)) return list;
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = JsonUtils.getObject(array, i);
                Media_ media = new Media_(jsonObject);
                list.add(media);
            }
        } catch (JSONException e) {
            LogUtils.error("Bean Error: " + e.getMessage());
        }
        return list;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * url and type are always written; title is written only when non-empty. The cached object is
     * returned, so changes a caller makes to it show up in later results.
     */
    public JSONObject toJsonObj() {
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        JsonUtils.put(jsonObject, "url", url);
        if (!TextUtils.isEmpty(title))
            JsonUtils.put(jsonObject, "title", title);
        JsonUtils.put(jsonObject, "type", type);
        return jsonObject;
    }

    @Override
    public String toString() {
        return url;
    }

    public Media_(JSONObject jsonObject) {
        setUrl(JsonUtils.getString(jsonObject, "url"));
        setTitle(JsonUtils.getString(jsonObject, "title"));
        setType(JsonUtils.getInt(jsonObject, "type"));
    }

    /**
     * Defaults to type 1 with a null title.
     */
    public Media_(String url) {
        this(url, null, 1);
    }

    public Media_(String url, String title, int type) {
        this.url = url;
        this.title = title;
        this.type = type;
    }

    public Media_() {
    }
}
