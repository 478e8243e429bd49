/*
 * Describes one media resource by url, an optional title and an integer type, and converts between
 * it and JSON. parseJsonArray turns a JSON array string into a list by running the JSONObject
 * constructor on each element. toJsonObj writes a resource back out into a JSONObject that it
 * keeps on the instance.
 */
package com.weltario.miaomubao.models;

import android.text.TextUtils;

import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 操作资源
 * 
 */
public class Media_ {
	private String title;
	private String url;
	private Integer type;
	/**
	 * Created lazily by toJsonObj and reused by later calls; none of the constructors set it.
	 */
	private JSONObject jsonObject;

	public Media_() {
		super();
	}

	/**
	 * A url-only resource gets a null title and type 1, so toJsonObj writes no title key for it.
	 */
	public Media_(String url) {
		this(url, null, 1);
	}

	public Media_(String url, String title, Integer type) {
		super();
		this.url = url;
		this.title = title;
		this.type = type;
	}

	public Media_(JSONObject jsonObject) {
		super();
		setUrl(JsonUtils.getString(jsonObject, "url"));
		setTitle(JsonUtils.getString(jsonObject, "title"));
		setType(JsonUtils.getInt(jsonObject, "type"));
	}

    /**
     * Never returns null. A null or empty string gives an empty list, and a JSONException goes to
     * LogUtils.e and returns the list built so far.
     */
    public static List<Media_> parseJsonArray(String jsonStr) {
        List<Media_> list = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONArray jsonArray = new JSONArray(jsonStr);
                if (!JsonUtils.isEmpty(jsonArray)) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Media_ xResource = new Media_(JsonUtils.getJSONObjectAt(jsonArray, i));
                        list.add(xResource);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.e("Bean Error: " + e.getMessage());
        }
        return list;
    }

	public String getTitle() {
		return title;
	}

	public Integer getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Each call updates and returns the same cached object, so an earlier caller holding it sees
	 * the new values. When title is null or empty no title key is written, and a title put by an
	 * earlier call is left in place.
	 */
	public JSONObject toJsonObj() {
		if (jsonObject == null) {
			jsonObject = new JSONObject();
		}
		JsonUtils.put(jsonObject, "url", url);
		if (!TextUtils.isEmpty(title)) {
			JsonUtils.put(jsonObject, "title", title);
		}
		JsonUtils.put(jsonObject, "type", type);

		return jsonObject;
	}

	@Override
	public String toString() {
		return url;
	}
}
