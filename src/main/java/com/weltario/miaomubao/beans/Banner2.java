/*
 * Turns a JSON object into a style string plus an ordered list of entries, each with url, media,
 * title and a parsed content block. Parsing runs top-down: the Banner2(JSONObject) constructor
 * hands the "key" array to KeyEntity.getKeyList, which builds one KeyEntity per array index. Each
 * KeyEntity reads its "content" value as a string and passes it to KeyContent, which parses that
 * text a second time into flat string fields. KeyContent keeps the text it was given so toString
 * can return it unchanged.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Banner2 {

    /**
     * Null until set; getStyle hides that from callers by returning an empty string instead.
     */
    private String style;

    /**
     * Stays null after the no-argument constructor until setKey is called; the JSON constructor
     * fills it with the list from getKeyList, which is never null.
     */
    private List<KeyEntity> key;

    public List<KeyEntity> getKey() {
        return key;
    }

    /**
     * Falls back to "" when style is null, e.g. right after new Banner2() getStyle() gives ""
     * while getKey() is still null.
     */
    public String getStyle() {
        if (style == null) {
            return "";
        } else {
            return style;
        }
    }


    public void setKey(List<KeyEntity> key) {
        this.key = key;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Banner2() {
    }

    /**
     * Each key is read on its own, so the order of the two setter calls does not matter.
     */
    public Banner2(JSONObject jObject) {
        setStyle(JsonUtils.getString(jObject,"style"));
        setKey(KeyEntity.getKeyList(JsonUtils.getArray(jObject,"key")));

    }


    /**
     * One banner entry; its content is held as a KeyContent object rather than as text.
     */
    public static class KeyEntity {
        private String url;
        private String media;
        private KeyContent content;
        private String title;

        public KeyEntity() {
        }

        public String getUrl() {
            return url;
        }

        public String getMedia() {
            return media;
        }

        /**
         * Builds a fresh list whose size is JsonUtils.getLength(arr) and whose order follows the
         * array indexes: an array of three objects gives three entities at positions 0, 1 and 2. A
         * length of zero skips the loop and returns an empty list, not null. len is read once,
         * before the first pass.
         */
        public static List<KeyEntity> getKeyList(JSONArray arr){
            List<KeyEntity> list=new ArrayList<KeyEntity>();
            for(int i=0,len=JsonUtils.getLength(arr);i<len;i++){
                KeyEntity entity=new KeyEntity(JsonUtils.getObject(arr,i));
                list.add(entity);
            }
            return list;
        }

        public KeyContent getContent() {
            return content;
        }

        public String getTitle() {
            return title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setMedia(String media) {
            this.media = media;
        }

        public void setContent(KeyContent content) {
            this.content = content;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Parses the text with JsonUtils.parseObject and delegates to the JSONObject constructor,
         * so both paths set the same four fields.
         */
        public KeyEntity(String str){
            this(JsonUtils.parseObject(str));
        }

        public KeyEntity(JSONObject jObject){
            setUrl(JsonUtils.getString(jObject, "url"));
            setMedia(JsonUtils.getString(jObject, "media"));
            // content is fetched as a string, not as a nested object, and KeyContent parses it
            // again, so a value under "content" goes through two parse steps.
            setContent(new KeyContent(JsonUtils.getString(jObject, "content")));
            setTitle(JsonUtils.getString(jObject, "title"));
        }

    }

    /**
     * Flat holder for the content block; apart from the raw json, every field is filled with
     * JsonUtils.getString, so each value reaches callers as text.
     */
    public static class KeyContent {

        /**
         * Raw text passed to the constructor; final, and returned as is by toString.
         */
        private final String json;

        private String action;
        private String url;
        private String sid;
        private String plant_name;
        private String plant_specfication;
        private String plant_price;
        private String plant_unit;
        private String tag;
        private String userid;
        private String avatar;
        private String nickname;
        private String gid;
        private String plant_date;
        private String plant_region;
        private String tid;
        private String bbstag;
        private String activities;
        private String vid;
        private String eventtag;
        private String name;

        /**
         * Stores the raw text before parsing, so toString returns it whatever parseObject
         * produces. Each field is then read under a key spelled exactly as the field, including
         * plant_specfication.
         */
        public KeyContent(String json) {
            this.json = json;
            JSONObject jObject = JsonUtils.parseObject(json);
            setAction(JsonUtils.getString(jObject, "action"));
            setUrl(JsonUtils.getString(jObject, "url"));
            setSid(JsonUtils.getString(jObject, "sid"));
            setPlant_name(JsonUtils.getString(jObject, "plant_name"));
            setPlant_specfication(JsonUtils.getString(jObject, "plant_specfication"));
            setPlant_price(JsonUtils.getString(jObject, "plant_price"));
            setPlant_unit(JsonUtils.getString(jObject, "plant_unit"));
            setTag(JsonUtils.getString(jObject, "tag"));
            setUserid(JsonUtils.getString(jObject, "userid"));
            setAvatar(JsonUtils.getString(jObject, "avatar"));
            setNickname(JsonUtils.getString(jObject, "nickname"));
            setGid(JsonUtils.getString(jObject, "gid"));
            setPlant_date(JsonUtils.getString(jObject, "plant_date"));
            setPlant_region(JsonUtils.getString(jObject, "plant_region"));
            setTid(JsonUtils.getString(jObject, "tid"));
            setBbstag(JsonUtils.getString(jObject, "bbstag"));
            setActivities(JsonUtils.getString(jObject, "activities"));
            setVid(JsonUtils.getString(jObject, "vid"));
            setEventtag(JsonUtils.getString(jObject, "eventtag"));
            setName(JsonUtils.getString(jObject, "name"));

        }

        public String getAction() {
            return action;
        }

        public String getActivities() {
            return activities;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getBbstag() {
            return bbstag;
        }

        public String getEventtag() {
            return eventtag;
        }

        public String getGid() {
            return gid;
        }

        public String getName() {
            return name;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPlant_date() {
            return plant_date;
        }

        public String getPlant_name() {
            return plant_name;
        }

        public String getPlant_price() {
            return plant_price;
        }

        public String getPlant_region() {
            return plant_region;
        }

        public String getPlant_specfication() {
            return plant_specfication;
        }

        public String getPlant_unit() {
            return plant_unit;
        }

        public String getSid() {
            return sid;
        }

        public String getTag() {
            return tag;
        }

        public String getTid() {
            return tid;
        }

        public String getUrl() {
            return url;
        }

        public String getUserid() {
            return userid;
        }

        public String getVid() {
            return vid;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public void setActivities(String activities) {
            this.activities = activities;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setBbstag(String bbstag) {
            this.bbstag = bbstag;
        }

        public void setEventtag(String eventtag) {
            this.eventtag = eventtag;
        }

        public void setGid(String gid) {
            this.gid = gid;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setPlant_date(String plant_date) {
            this.plant_date = plant_date;
        }

        public void setPlant_name(String plant_name) {
            this.plant_name = plant_name;
        }

        public void setPlant_price(String plant_price) {
            this.plant_price = plant_price;
        }

        public void setPlant_region(String plant_region) {
            this.plant_region = plant_region;
        }

        public void setPlant_specfication(String plant_specfication) {
            this.plant_specfication = plant_specfication;
        }

        public void setPlant_unit(String plant_unit) {
            this.plant_unit = plant_unit;
        }

        public void setSid(String sid) {
            this.sid = sid;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setTid(String tid) {
            this.tid = tid;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public void setVid(String vid) {
            this.vid = vid;
        }

        /**
         * Returns the text given to the constructor, not a rebuild from the fields, so later
         * setter calls do not change it.
         */
        @Override
        public String toString() {
            return json;
        }
    }
}
