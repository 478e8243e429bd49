package com.weltario.miaomubao.models;

import bt.s_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of DataLog.msg, built from the raw msg string rather than from a JSON object.
 */
public class DataLog$Msg {

    private String name;
    private int seq;
    private String media;
    private String py;
    private int plantid;
    private int digital;
    private int name_type;
    private String unit;
    private int plant_type_id;
    private String type;
    private int typeid;

    public DataLog$Msg(){}

    /**
     * Never throws on null or malformed input. Both failures are logged and jo stays null, yet
     * every field is still read from it. String fields pass null as their third argument.
     */
    public DataLog$Msg(String json){
        JSONObject jo = null;
        try {
            // Calling toString on a null json throws NullPointerException, which the second catch
            // handles.
            jo = new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        setName(s_2.getString(jo, "name", null));
        setSeq(s_2.getInt(jo, "seq"));
        setMedia(s_2.getString(jo, "media", null));
        setPy(s_2.getString(jo, "py", null));
        setPlantid(s_2.getInt(jo, "plantid"));
        setDigital(s_2.getInt(jo, "digital"));
        setName_type(s_2.getInt(jo, "name_type"));
        setUnit(s_2.getString(jo, "unit", null));
        setPlant_type_id(s_2.getInt(jo, "plant_type_id"));
        setType(s_2.getString(jo, "type", null));
        setTypeid(s_2.getInt(jo, "typeid"));
    }

    public int getDigital() {
        return digital;
    }

    public String getMedia() {
        return media;
    }

    public String getName() {
        return name;
    }

    public int getName_type() {
        return name_type;
    }

    /**
     * Looks up a field by its JSON key name, and int fields come back boxed as Integer. An unknown
     * key returns this Msg itself, not null. A null key throws NullPointerException from the
     * string switch.
     */
    public Object getObjectValues(String key){
        Object obj = this;
        switch (key){
            case "name":
                obj = getName();
                break;
            case "seq":
                obj = getSeq();
                break;
            case "media":
                obj = getMedia();
                break;
            case "py":
                obj = getPy();
                break;
            case "plantid":
                obj = getPlantid();
                break;
            case "digital":
                obj = getDigital();
                break;
            case "name_type":
                obj = getName_type();
                break;
            case "unit":
                obj = getUnit();
                break;
            case "plant_type_id":
                obj = getPlant_type_id();
                break;
            case "type":
                obj = getType();
                break;
            case "typeid":
                obj = getTypeid();
                break;
        }
        return obj;
    }

    public int getPlant_type_id() {
        return plant_type_id;
    }

    public int getPlantid() {
        return plantid;
    }

    public String getPy() {
        return py;
    }

    public int getSeq() {
        return seq;
    }

    public String getType() {
        return type;
    }

    public int getTypeid() {
        return typeid;
    }

    public String getUnit() {
        return unit;
    }

    public void setDigital(int digital) {
        this.digital = digital;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setName_type(int name_type) {
        this.name_type = name_type;
    }

    public void setPlant_type_id(int plant_type_id) {
        this.plant_type_id = plant_type_id;
    }

    public void setPlantid(int plantid) {
        this.plantid = plantid;
    }

    public void setPy(String py) {
        this.py = py;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
