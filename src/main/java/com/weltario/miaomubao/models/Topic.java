/*
 * Models a discussion topic and, as the nested GroupInner, a summary of the group it belongs to.
 * parseFromJson creates an empty Topic and fills it through updateFromJson, which can also be
 * called again on an existing instance to refresh it from newer JSON. updateFromJson routes each
 * field through its setter. The nested create_user text goes to XUserInfo.parseFromString, and the
 * nested group object is handed to setGroupInner, which builds a GroupInner only when that object
 * is present.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class Topic implements Serializable {
    private String address;
    private String content;
    private int count_comment;
    private int count_praise;
    private String create_ip;
    private String create_time;
    private XUserInfo create_user;
    private int groupid;
    /**
     * Stays null until a non-null group object reaches setGroupInner, so callers of getGroupInner
     * must handle null.
     */
    private GroupInner groupInner;
    private int id;
    private double latitude;
    private double longitude;
    private String media;
    private int praise_state;
    private String review;
    private int seq;
    private int state;
    private String title;
    private int type;

    public static Topic parseFromJson(JSONObject json) {
        Topic result = new Topic();
        // When json is null, updateFromJson returns at once and the caller gets a Topic with
        // default values: null strings and zero numbers.
        result.updateFromJson(json);
        return result;
    }

    public String getAddress() {
        return address;
    }

    public String getContent() {
        return content;
    }

    public int getCount_comment() {
        return count_comment;
    }

    public int getCount_praise() {
        return count_praise;
    }

    public String getCreate_ip() {
        return create_ip;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUserInfo getCreate_user() {
        return create_user;
    }

    public GroupInner getGroupInner() {
        return groupInner;
    }

    public int getGroupid() {
        return groupid;
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getMedia() {
        return media;
    }

    public int getPraise_state() {
        return praise_state;
    }

    public String getReview() {
        return review;
    }

    public int getSeq() {
        return seq;
    }

    public int getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCount_comment(int count_comment) {
        this.count_comment = count_comment;
    }

    public void setCount_praise(int count_praise) {
        this.count_praise = count_praise;
    }

    public void setCreate_ip(String create_ip) {
        this.create_ip = create_ip;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUserInfo create_user) {
        this.create_user = create_user;
    }

    /**
     * Overload taking the user's JSON text. With both overloads taking a reference type, passing a
     * bare null needs a cast to choose one.
     */
    public void setCreate_user(String create_user) {
        this.create_user = XUserInfo.parseFromString(create_user);

    }

    public void setGroupInner(JSONObject jsonObject) {
        // A null object leaves groupInner untouched. During a refresh through updateFromJson, a
        // topic whose JSON lacks a usable group keeps the GroupInner it had before.
        if (jsonObject==null)
            return;
        groupInner = new GroupInner(jsonObject);
    }

    public void setGroupid(int groupid) {
        this.groupid = groupid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public void setPraise_state(int praise_state) {
        this.praise_state = praise_state;
    }

    public void setReview(String review) {
        this.review = review;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Overwrites each listed field from json, so on an existing Topic the values from an earlier
     * parse are replaced, except groupInner as noted in setGroupInner.
     */
    public void updateFromJson(JSONObject json) {
        if (json == null)
            return;
        setTitle(JsonUtils.getString(json, "title"));
        setContent(JsonUtils.getString(json, "content"));
        setMedia(JsonUtils.getString(json, "media"));
        setReview(JsonUtils.getString(json, "review"));
        setCreate_time(JsonUtils.getString(json, "create_time"));
        setAddress(JsonUtils.getString(json, "address"));
        setCreate_ip(JsonUtils.getString(json, "create_ip"));
        // create_user is read as text and goes to the String overload of setCreate_user, which
        // parses it into an XUserInfo.
        setCreate_user(JsonUtils.getString(json, "create_user"));
        setCount_praise(JsonUtils.getInt(json, "count_praise"));
        setState(JsonUtils.getInt(json, "state"));
        setId(JsonUtils.getInt(json, "id"));
        setGroupid(JsonUtils.getInt(json, "groupid"));
        setCount_comment(JsonUtils.getInt(json, "count_comment"));
        setType(JsonUtils.getInt(json, "type"));
        // praise_state is the only int here given an explicit fallback, 0, while the others use
        // the two-argument getInt.
        setPraise_state(JsonUtils.getInt(json, "praise_state", 0));
        setLongitude(JsonUtils.getDouble(json, "longitude"));
        setLatitude(JsonUtils.getDouble(json, "latitude"));
        // The group is read as a nested JSONObject rather than as text. It is then converted
        // through setGroupInner, not parsed as a string like create_user.
        setGroupInner(JsonUtils.getJSONObject(json, "group"));
        setSeq(JsonUtils.getInt(json, "seq"));
    }

    /**
     * Group summary carried inside a Topic. It has no no-argument constructor, so every instance
     * is built from a JSONObject.
     */
    public static class GroupInner implements Serializable {
        private String avatar;
        private int count_member;
        private String create_time;
        private String create_userid;
        private String desc;
        private int id;
        private int member_state;
        private int member_type;
        private String name;

        /**
         * Reads every field with the two-argument JsonUtils helpers. Topic only calls this with a
         * non-null object.
         */
        public GroupInner(JSONObject json) {
            setName(JsonUtils.getString(json, "name"));
            setCount_member(JsonUtils.getInt(json, "count_member"));
            setCreate_time(JsonUtils.getString(json, "create_time"));
            setAvatar(JsonUtils.getString(json, "avatar"));
            setCreate_userid(JsonUtils.getString(json, "create_userid"));
            setId(JsonUtils.getInt(json, "id"));
            setDesc(JsonUtils.getString(json, "desc"));
            setMember_state(JsonUtils.getInt(json, "member_state"));
            setMember_type(JsonUtils.getInt(json, "member_type"));
        }

        public String getAvatar() {
            return avatar;
        }

        public int getCount_member() {
            return count_member;
        }

        public String getCreate_time() {
            return create_time;
        }

        public String getCreate_userid() {
            return create_userid;
        }

        public String getDesc() {
            return desc;
        }

        public int getId() {
            return id;
        }

        public int getMember_state() {
            return member_state;
        }

        public int getMember_type() {
            return member_type;
        }

        public String getName() {
            return name;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setCount_member(int count_member) {
            this.count_member = count_member;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setCreate_userid(String create_userid) {
            this.create_userid = create_userid;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setMember_state(int member_state) {
            this.member_state = member_state;
        }

        public void setMember_type(int member_type) {
            this.member_type = member_type;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
