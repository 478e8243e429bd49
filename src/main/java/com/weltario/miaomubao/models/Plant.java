/*
 * Models a plant record that can be built either from a JSON object or from the current row of an
 * Android Cursor, reading the same nine fields under the same names in both cases. toString
 * returns plant_name, so the object shows as its name wherever it is turned into text, for example
 * through String.valueOf.
 */
package com.weltario.miaomubao.models;

import android.database.Cursor;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class Plant {
    private int id;
    private String plant_name;
    private String code_py;
    private String remark;
    private String plant_alias;
    private String plant_type;
    private String unit;
    private String media;
    private String digital;

    public Plant() {
    }

    public Plant(JSONObject jsonObj) {
        // Every field uses the two-argument JsonUtils getters. digital is kept as a string here,
        // unlike Purchase, which stores digital as an int.
        id = JsonUtils.getInt(jsonObj, "id");
        plant_name = JsonUtils.getString(jsonObj, "plant_name");
        unit = JsonUtils.getString(jsonObj, "unit");
        plant_alias = JsonUtils.getString(jsonObj, "plant_alias");
        plant_type = JsonUtils.getString(jsonObj, "plant_type");
        media = JsonUtils.getString(jsonObj, "media");
        code_py = JsonUtils.getString(jsonObj, "code_py");
        digital = JsonUtils.getString(jsonObj, "digital");
        remark = JsonUtils.getString(jsonObj, "remark");
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
     * first. getColumnIndex returns -1 for a column missing from the result set, so the query must
     * select all nine columns named here.
     */
    public Plant(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndex("id"));
        plant_name = cursor.getString(cursor.getColumnIndex("plant_name"));
        unit = cursor.getString(cursor.getColumnIndex("unit"));
        plant_alias = cursor.getString(cursor.getColumnIndex("plant_alias"));
        plant_type = cursor.getString(cursor.getColumnIndex("plant_type"));
        media = cursor.getString(cursor.getColumnIndex("media"));
        code_py = cursor.getString(cursor.getColumnIndex("code_py"));
        digital = cursor.getString(cursor.getColumnIndex("digital"));
        remark = cursor.getString(cursor.getColumnIndex("remark"));
    }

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

    /**
     * Returns plant_name as is, which is null on an instance made with the no-argument constructor
     * and never given a name.
     */
    @Override
    public String toString() {
        return plant_name;
    }
}
