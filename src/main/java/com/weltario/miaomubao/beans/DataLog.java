/*
 * Parses a JSON object whose "msg" value is itself JSON text. The DataLog constructor reads flag,
 * obj and id as ints and passes the "msg" string to Msg, which parses it again into name, seq,
 * media and the other Msg fields. Msg also offers getObjectValues, which looks up one of its
 * values by field name at run time.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DataLog {
    private int flag;
    private Msg msg;
    private int obj;
    private int id;

    /**
     * Holds the fields parsed from the msg text; strings are read with an explicit null default,
     * ints without a default argument.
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
         * Maps a key to the matching getter so callers can fetch a value by a runtime name; int
         * fields come back boxed, e.g. "seq" gives an Integer and "name" a String. Any unmatched
         * name returns this Msg itself rather than null, and a null field throws
         * NullPointerException because a switch on a null String does.
         */
        public Object getObjectValues(String field) {
            switch (field) {
                case "name":
                    return getName();
                case "seq":
                    return getSeq();
                case "media":
                    return getMedia();
                case "py":
                    return getPy();
                case "plantid":
                    return getPlantid();
                case "digital":
                    return getDigital();
                case "name_type":
                    return getName_type();
                case "unit":
                    return getUnit();
                case "plant_type_id":
                    return getPlant_type_id();
                case "type":
                    return getType();
                case "typeid":
                    return getTypeid();
                default:
                    return this;
            }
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

        /**
         * A null str throws NullPointerException at str.toString() and malformed text throws
         * JSONException; both are caught and printed, leaving jObject null, and the reads below
         * still run with that null object.
         */
        public Msg(String str) {
            JSONObject jObject = null;
            try {
                jObject = new JSONObject(str.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // String fields pass null as the explicit default; int fields use the two-argument
            // getInt.
            setName(JsonUtils.getString(jObject, "name", null));
            setSeq(JsonUtils.getInt(jObject, "seq"));
            setMedia(JsonUtils.getString(jObject, "media", null));
            setPy(JsonUtils.getString(jObject, "py", null));
            setPlantid(JsonUtils.getInt(jObject, "plantid"));
            setDigital(JsonUtils.getInt(jObject, "digital"));
            setName_type(JsonUtils.getInt(jObject, "name_type"));
            setUnit(JsonUtils.getString(jObject, "unit", null));
            setPlant_type_id(JsonUtils.getInt(jObject, "plant_type_id"));
            setType(JsonUtils.getString(jObject, "type", null));
            setTypeid(JsonUtils.getInt(jObject, "typeid"));
        }

        /**
         * Leaves every string null and every int 0.
         */
        public Msg() {
        }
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
     * msg is fetched as a string and parsed again by Msg; obj alone is read with an explicit
     * default of 0. With no no-argument constructor, a DataLog is always built from a JSONObject.
     */
    public DataLog(JSONObject jObject) {
        setMsg(new Msg(JsonUtils.getString(jObject, "msg")));
        setFlag(JsonUtils.getInt(jObject, "flag"));
        setObj(JsonUtils.getInt(jObject, "obj", 0));
        setId(JsonUtils.getInt(jObject, "id"));
    }

}
