/*
 * Holds one album photo read from a JSON object, serializable so it can travel in an intent. The
 * constructor reads all four fields through JsonUtils, and the getters return them unchanged.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A photo of a user's album (/user/albums): id, image url and title.
 */
public class Album implements Serializable {

    private int id;
    private String url, title, create_time;

    public Album(JSONObject json) {
        id = JsonUtils.getInt(json, "id");
        url = JsonUtils.getString(json, "url");
        title = JsonUtils.getString(json, "title");
        create_time = JsonUtils.getString(json, "create_time");
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getCreate_time() {
        return create_time;
    }

    /** The image url: the album grid and the viewer show an item by its toString. */
    @Override
    public String toString() {
        // Returning only the url lets screens that render items by toString show the image
        // address.
        return url;
    }
}
