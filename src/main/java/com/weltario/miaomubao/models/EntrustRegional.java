/*
 * Holds a region entry with an id, a name and a price, plus a checked flag exposed through
 * Checkable. One constructor reads it from JSON and toJson writes it back; toString gives the
 * region name.
 */
package com.weltario.miaomubao.models;

import android.text.TextUtils;

import com.weltario.miaomubao.interfaces.Checkable;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class EntrustRegional implements Checkable, Serializable {

	private int id;
	private String regional;
	private int price;
	/**
	 * The checked flag is neither read from JSON nor written by toJson, so it starts false on
	 * every parsed entry.
	 */
	private boolean checked = false;

	public EntrustRegional(int id, String regional) {
		super();
		this.id = id;
		this.regional = regional;
	}

	public EntrustRegional() {
		super();
	}

	/**
	 * The name comes from the regional key, and from region only when regional gives null or an
	 * empty string per TextUtils.isEmpty. toJson writes the name under region and writes no price,
	 * so reading its output back here relies on this fallback and leaves price to whatever
	 * JsonUtils.getInt returns for a missing key.
	 */
	public EntrustRegional(JSONObject jsonObject) {
		super();
		setPrice(JsonUtils.getInt(jsonObject, "price"));
        setId(JsonUtils.getInt(jsonObject, "id"));

        String region = JsonUtils.getString(jsonObject, "regional");
        if (TextUtils.isEmpty(region)) {
            region = JsonUtils.getString(jsonObject, "region");
        }
        setRegional(region);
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

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "id", id);
        JsonUtils.put(jsonObject, "region", regional);
        return jsonObject;
    }

    @Override
	public String toString() {
		return regional;
	}


}
