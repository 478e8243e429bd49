/*
 * Models one selectable region with an id, a name and a price, built by hand or from JSON, and
 * carries a checked flag through the Checkable methods. toJson writes the id and name back out,
 * and toString yields the bare name.
 */
package com.weltario.miaomubao.beans;

import android.text.TextUtils;

import com.weltario.miaomubao.interfaces.Checkable;
import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 地区，备选项
 */

public class EntrustRegional implements Checkable, Serializable {

    private int id;
    private String regional;
    private int price;
    private boolean checked = false;

    public EntrustRegional() {
    }

    public EntrustRegional(int id, String regional) {
        this.id = id;
        this.regional = regional;
    }

    /**
     * The name is read from "regional" first. When that is null or empty by TextUtils.isEmpty, the
     * "region" key is tried instead, so both spellings of the field are accepted.
     */
    public EntrustRegional(JSONObject json) {
        setPrice(JsonUtils.getInt(json, "price"));
        setId(JsonUtils.getInt(json, "id"));
        String regional = JsonUtils.getString(json, "regional");
        if (TextUtils.isEmpty(regional))
            regional = JsonUtils.getString(json, "region");
        setRegional(regional);
    }

    public int getId() {
        return id;
    }

    public int getPrice() {
        return price;
    }

    public String getRegional() {
        return regional;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setRegional(String regional) {
        this.regional = regional;
    }

    /**
     * Only the id and the name go out, with the name under the key "region". Price and checked are
     * left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.putValue(json, "id", id);
        JsonUtils.putValue(json, "region", regional);
        return json;
    }

    @Override
    public String toString() {
        return regional;
    }

}
