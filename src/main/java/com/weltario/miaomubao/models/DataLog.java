/*
 * Parses a log entry from a JSON object whose msg field holds a second JSON document as text. The
 * outer constructor reads flag, obj and id directly and passes the msg string to the nested Msg
 * class. Msg parses that string again and copies its fields. Msg.getObjectValues then lets callers
 * fetch any of those fields by its JSON key name.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLog {

    /**
     * The JSON constructor always sets this, even when the msg string is missing or invalid,
     * because a Msg is built either way.
     */
    private Msg msg;
    private int flag;
    private int obj;
    private int id;

    /**
     * msg arrives as a string and is parsed by Msg. Only obj passes an explicit 0 to
     * getInt; the other ints use the two-argument form.
     */
    public DataLog(JSONObject jo){
        setMsg(new Msg(JsonUtils.getString(jo, "msg")));
        setFlag(JsonUtils.getInt(jo, "flag"));
        setObj(JsonUtils.getInt(jo, "obj", 0));
        setId(JsonUtils.getInt(jo, "id"));

    }

    public int getFlag() {
        return flag;
    }

    public int getId() {
        return id;
    }

    public Msg getMsg() {
        return msg;
    }

    public int getObj() {
        return obj;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMsg(Msg msg) {
        this.msg = msg;
    }

    public void setObj(int obj) {
        this.obj = obj;
    }

    /**
     * Fields parsed from the text in the outer msg key. The no-arg constructor leaves them all
     * unset.
     */
    public static class Msg {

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

        public Msg(){}

        /**
         * A null json throws NullPointerException at toString, and malformed text throws
         * JSONException. Both are caught and printed, leaving jo null. Every field is then read
         * through JsonUtils from that null object, so the result depends on how JsonUtils handles
         * a null object.
         */
        public Msg(String json){
            JSONObject jo = null;
            try {
                // Calling toString on a String returns the same string. A null argument therefore
                // raises NullPointerException here, before any parsing.
                jo = new JSONObject(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // String fields pass an explicit null default, while int fields use the two-argument
            // getInt.
            setName(JsonUtils.getString(jo, "name", null));
            setSeq(JsonUtils.getInt(jo, "seq"));
            setMedia(JsonUtils.getString(jo, "media", null));
            setPy(JsonUtils.getString(jo, "py", null));
            setPlantid(JsonUtils.getInt(jo, "plantid"));
            setDigital(JsonUtils.getInt(jo, "digital"));
            setName_type(JsonUtils.getInt(jo, "name_type"));
            setUnit(JsonUtils.getString(jo, "unit", null));
            setPlant_type_id(JsonUtils.getInt(jo, "plant_type_id"));
            setType(JsonUtils.getString(jo, "type", null));
            setTypeid(JsonUtils.getInt(jo, "typeid"));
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
         * Returns the field whose JSON key equals key, with int fields autoboxed to Integer. With
         * seq 4, the key "seq" returns Integer 4. A key that is not listed, such as "color", falls
         * through and returns this Msg itself, so callers must check the type. A null key throws
         * NullPointerException, as a switch on a null String does.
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
}
