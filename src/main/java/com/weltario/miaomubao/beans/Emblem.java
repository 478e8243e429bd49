/*
 * Holds a group honour badge, either read field by field from a JSON object through JsonUtils or
 * built by hand from id, name and expiry. It is Serializable, so it can be passed between screens
 * in an Intent or Bundle.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A group honour badge: {id, name, picture, version, expires}.
 */
public class Emblem implements Serializable {

    private int id, version;
    private String name, picture, expires;

    public Emblem(JSONObject json) {
        id = JsonUtils.getInt(json, "id");
        version = JsonUtils.getInt(json, "version");
        name = JsonUtils.getString(json, "name");
        picture = JsonUtils.getString(json, "picture");
        expires = JsonUtils.getString(json, "expires");
    }

    /**
     * A badge built by hand: picture stays null and version stays 0, so code that shows the
     * picture must allow for null.
     */
    public Emblem(int id, String name, String expires) {
        this.id = id;
        this.name = name;
        this.expires = expires;
    }

    public int getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getExpires() {
        return expires;
    }

    /** The honour's name: the honour picker shows an item by its toString. */
    @Override
    public String toString() {
        return name;
    }
}
