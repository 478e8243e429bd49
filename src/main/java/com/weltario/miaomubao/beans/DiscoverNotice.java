/*
 * Holds one notice read from a JSON object: its text, creation time, id, source type, source id,
 * and an XUser built from the create_user string. parseFromJson is the entry point. It fills a
 * fresh instance through the setters, and the getters return the stored values unchanged.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class DiscoverNotice implements Serializable {

    private String create_time, source_wmsg;
    private int id, source_type, source_id;
    private XUser create_user;

    /**
     * Strings are requested with "" as the fallback and ints with 0. create_user is read as a
     * string and turned into an XUser here, then stored through the XUser overload of the setter.
     */
    public static DiscoverNotice parseFromJson(JSONObject json) {
        DiscoverNotice item = new DiscoverNotice();
        item.setCreate_time(JsonUtils.getStringOrDefault(json, "create_time", ""));
        item.setSource_wmsg(JsonUtils.getStringOrDefault(json, "source_wmsg", ""));
        item.setCreate_user(new XUser(JsonUtils.getStringOrDefault(json, "create_user", "")));
        item.setId(JsonUtils.getIntOrDefault(json, "id", 0));
        item.setSource_type(JsonUtils.getIntOrDefault(json, "source_type", 0));
        item.setSource_id(JsonUtils.getIntOrDefault(json, "source_id", 0));
        return item;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public int getId() {
        return id;
    }

    public int getSource_id() {
        return source_id;
    }

    public int getSource_type() {
        return source_type;
    }

    public String getSource_wmsg() {
        return source_wmsg;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    /**
     * This String overload builds the XUser itself from the given JSON text and replaces any user
     * set before. The XUser overload further down stores the object as given.
     */
    public void setCreate_user(String create_user_json) {
        this.create_user = new XUser(create_user_json);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSource_id(int source_id) {
        this.source_id = source_id;
    }

    public void setSource_type(int source_type) {
        this.source_type = source_type;
    }

    public void setSource_wmsg(String source_wmsg) {
        this.source_wmsg = source_wmsg;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }
}
