/*
 * Plain record for a plant entry. It is filled either from a JSONObject or from the current row of
 * a database Cursor, using the same key and column names. toString returns plant_name, so anything
 * that prints the object shows the name, which can be null.
 */
package com.weltario.miaomubao.beans;

import android.database.Cursor;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

@Deprecated
public class Plant {

    private int id;
    private String plant_name;
    private String unit;
    private String plant_alias;
    private String plant_type;
    private String media;
    private String code_py;
    private String digital;
    private String remark;

    public String getCode_py() {
        return code_py;
    }

    public String getDigital() {
        return digital;
    }

    public int getId() {
        return id;
    }

    public String getMedia() {
        return media;
    }

    public String getPlant_alias() {
        return plant_alias;
    }

    public String getPlant_name() {
        return plant_name;
    }

    public String getPlant_type() {
        return plant_type;
    }

    public String getRemark() {
        return remark;
    }

    public String getUnit() {
        return unit;
    }

    public void setCode_py(String code_py) {
        this.code_py = code_py;
    }

    public void setDigital(String digital) {
        this.digital = digital;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setPlant_alias(String plant_alias) {
        this.plant_alias = plant_alias;
    }

    public void setPlant_name(String plant_name) {
        this.plant_name = plant_name;
    }

    public void setPlant_type(String plant_type) {
        this.plant_type = plant_type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public Plant() {
    }

    @Override
    public String toString() {
        return plant_name;
    }

    /**
     * Each field is read by the key of the same name; the lookups go through JsonUtils.
     */
    public Plant(JSONObject json) {
        this.id = JsonUtils.getInt(json, "id");
        this.plant_name = JsonUtils.getString(json, "plant_name");
        this.unit = JsonUtils.getString(json, "unit");
        this.plant_alias = JsonUtils.getString(json, "plant_alias");
        this.plant_type = JsonUtils.getString(json, "plant_type");
        this.media = JsonUtils.getString(json, "media");
        this.code_py = JsonUtils.getString(json, "code_py");
        this.digital = JsonUtils.getString(json, "digital");
        this.remark = JsonUtils.getString(json, "remark");
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move it onto a row first. A
     * column missing from the query has index -1 from getColumnIndex, and that -1 is passed
     * straight to the getter.
     */
    public Plant(Cursor cursor) {
        this.id = cursor.getInt(cursor.getColumnIndex("id"));
        this.plant_name = cursor.getString(cursor.getColumnIndex("plant_name"));
        this.unit = cursor.getString(cursor.getColumnIndex("unit"));
        this.plant_alias = cursor.getString(cursor.getColumnIndex("plant_alias"));
        this.plant_type = cursor.getString(cursor.getColumnIndex("plant_type"));
        this.media = cursor.getString(cursor.getColumnIndex("media"));
        this.code_py = cursor.getString(cursor.getColumnIndex("code_py"));
        this.digital = cursor.getString(cursor.getColumnIndex("digital"));
        this.remark = cursor.getString(cursor.getColumnIndex("remark"));
    }


}
