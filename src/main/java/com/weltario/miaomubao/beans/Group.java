/*
 * Models a group read from JSON: identity, name and texts, creator and update stamps, member, post
 * and topic counters, privacy and ordering codes, and member state and type. The JSON constructor
 * and parseFromJson both create an instance and run updateFromJson, which is public so an existing
 * instance can also be refreshed in place. updateFromJson reads most fields with plain getters but
 * reads the member fields and five extra counters with their current values as the fallback. A
 * nested CerEnterprise class parses a separate record with licence, director and contact details
 * and a group id.
 */
package com.weltario.miaomubao.beans;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class Group implements Serializable {

    /**
     * cer_enterprise is only an int here. The nested CerEnterprise type is built separately from
     * its own JSON.
     */
    private int count_member, count_post, count_topic, id, state, type, cer_enterprise;
    private String avatar, create_ip, create_time, desc, cover, name, review, update_time, update_ip;
    private XUser create_user;

    /**
     * The seven fields set to 0 here are exactly the ones updateFromJson reads with their current
     * value as the fallback, so 0 is what a fresh Group offers. order, privacy, join and seq are
     * read plainly.
     */
    private int order, privacy, join, seq, count_ban = 0, count_administrator = 0,
            count_award_emblem = 0, count_applicant = 0, count_emblem = 0, member_state = 0, member_type = 0;
    /**
     * Kept as one raw string, and nothing in this class splits it.
     */
    private String tags;

    public Group() {
    }

    /**
     * Delegates to updateFromJson, so a constructed Group and one refreshed later read the keys in
     * the same way.
     */
    public Group(JSONObject json) {
        updateFromJson(json);
    }

    /**
     * Static counterpart of the JSON constructor, giving the same field values for the same input.
     */
    public static Group parseFromJson(JSONObject json) {
        Group item = new Group();
        item.updateFromJson(json);
        return item;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getCer_enterprise() {
        return cer_enterprise;
    }

    public int getCount_administrator() {
        return count_administrator;
    }

    public int getCount_applicant() {
        return count_applicant;
    }

    public int getCount_award_emblem() {
        return count_award_emblem;
    }

    public int getCount_ban() {
        return count_ban;
    }

    public int getCount_emblem() {
        return count_emblem;
    }

    public int getCount_member() {
        return count_member;
    }

    public int getCount_post() {
        return count_post;
    }

    public int getCount_topic() {
        return count_topic;
    }

    public String getCover() {
        return cover;
    }

    public String getCreate_ip() {
        return create_ip;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public String getDesc() {
        return desc;
    }

    public int getId() {
        return id;
    }

    public int getJoin() {
        return join;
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

    public int getOrder() {
        return order;
    }

    public int getPrivacy() {
        return privacy;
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

    public String getTags() {
        return tags;
    }

    public int getType() {
        return type;
    }

    public String getUpdate_ip() {
        return update_ip;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCer_enterprise(int cer_enterprise) {
        this.cer_enterprise = cer_enterprise;
    }

    public void setCount_administrator(int count_administrator) {
        this.count_administrator = count_administrator;
    }

    public void setCount_applicant(int count_applicant) {
        this.count_applicant = count_applicant;
    }

    public void setCount_award_emblem(int count_award_emblem) {
        this.count_award_emblem = count_award_emblem;
    }

    public void setCount_ban(int count_ban) {
        this.count_ban = count_ban;
    }

    public void setCount_emblem(int count_emblem) {
        this.count_emblem = count_emblem;
    }

    public void setCount_member(int count_member) {
        this.count_member = count_member;
    }

    public void setCount_post(int count_post) {
        this.count_post = count_post;
    }

    public void setCount_topic(int count_topic) {
        this.count_topic = count_topic;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCreate_ip(String create_ip) {
        this.create_ip = create_ip;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    /**
     * Stores the given object as is. The String overload further down builds one from JSON text
     * instead.
     */
    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJoin(int join) {
        this.join = join;
    }

    /**
     * Still called by updateFromJson, so the field keeps following the JSON value despite the
     * deprecation mark.
     */
    @Deprecated
    public void setMember_state(int member_state) { //不推荐使用Group的状态
        this.member_state = member_state;
    }

    public void setMember_type(int member_type) {
        this.member_type = member_type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPrivacy(int privacy) {
        this.privacy = privacy;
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

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdate_ip(String update_ip) {
        this.update_ip = update_ip;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    /**
     * Returns the bare name, which is null on an instance from the empty constructor.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Public so a caller can refresh an existing Group from newer JSON. Each setter touches only
     * its own field, so the order of the calls carries no meaning.
     */
    public void updateFromJson(JSONObject json) {
        // The strings and the first block of ints are read without a fallback, so each call
        // overwrites them with whatever JsonUtils returns for the key.
        setUpdate_ip(JsonUtils.getString(json, "update_ip"));
        setUpdate_time(JsonUtils.getString(json, "update_time"));
        setName(JsonUtils.getString(json, "name"));
        setTags(JsonUtils.getString(json, "tags"));
        setReview(JsonUtils.getString(json, "review"));
        setCreate_ip(JsonUtils.getString(json, "create_ip"));
        setCreate_time(JsonUtils.getString(json, "create_time"));
        setAvatar(JsonUtils.getString(json, "avatar"));
        // Because getString returns a String, this call resolves to the String overload and builds
        // a new XUser on every refresh.
        setCreate_user(JsonUtils.getString(json, "create_user"));
        setDesc(JsonUtils.getString(json, "desc"));
        setCover(JsonUtils.getString(json, "cover"));
        setCount_member(JsonUtils.getInt(json, "count_member"));
        setCount_post(JsonUtils.getInt(json, "count_post"));
        setType(JsonUtils.getInt(json, "type"));
        setCount_topic(JsonUtils.getInt(json, "count_topic"));
        setId(JsonUtils.getInt(json, "id"));
        setState(JsonUtils.getInt(json, "state"));
        setOrder(JsonUtils.getInt(json, "order"));
        setPrivacy(JsonUtils.getInt(json, "privacy"));
        setJoin(JsonUtils.getInt(json, "join"));
        setSeq(JsonUtils.getInt(json, "seq"));
        setCer_enterprise(JsonUtils.getInt(json, "cer_enterprise"));
        // From here on each read passes the current value as the fallback. A second call with a
        // smaller JSON object can then keep earlier member and counter values, provided JsonUtils
        // returns the fallback for absent keys.
        setMember_state(JsonUtils.getIntOrDefault(json, "member_state", getMember_state()));
        setMember_type(JsonUtils.getIntOrDefault(json, "member_type", getMember_type()));

        setCount_ban(JsonUtils.getIntOrDefault(json, "count_ban", getCount_ban()));
        setCount_administrator(JsonUtils.getIntOrDefault(json, "count_administrator", getCount_administrator()));
        setCount_award_emblem(JsonUtils.getIntOrDefault(json, "count_award_emblem", getCount_award_emblem()));
        setCount_applicant(JsonUtils.getIntOrDefault(json, "count_applicant", getCount_applicant()));
        setCount_emblem(JsonUtils.getIntOrDefault(json, "count_emblem", getCount_emblem()));
    }

    /**
     * The String overload used by updateFromJson. It always creates a new XUser, so a previously
     * set creator object is replaced, not modified.
     */
    public void setCreate_user(String create_user) {
        this.create_user = new XUser(create_user);
    }

    /**
     * A self-contained record with a licence number and picture, enterprise name, director name,
     * id and picture, contact, telephone, review, state, property and a groupid. Unlike Group, it
     * does not implement Serializable.
     */
    public static class CerEnterprise {

        /**
         * id and groupid are separate ints, each read from its own key, "id" and "groupid".
         */
        private int id, state, property;
        private int groupid;
        private String create_time, review, licence_no, contact, enterprise, licence_pic, director_name;
        private String director_id, director_pic, telephone;

        public CerEnterprise() {
        }

        /**
         * Fills every field from the JSON with plain getters, so no field keeps a previous value.
         * The empty constructor leaves all fields at 0 or null.
         */
        public CerEnterprise(JSONObject json) {
            setLicence_no(JsonUtils.getString(json, "licence_no"));
            setReview(JsonUtils.getString(json, "review"));
            setDirector_id(JsonUtils.getString(json, "director_id"));
            setEnterprise(JsonUtils.getString(json, "enterprise"));
            setDirector_pic(JsonUtils.getString(json, "director_pic"));
            setId(JsonUtils.getInt(json, "id"));
            setDirector_name(JsonUtils.getString(json, "director_name"));
            setState(JsonUtils.getInt(json, "state"));
            setContact(JsonUtils.getString(json, "contact"));
            setCreate_time(JsonUtils.getString(json, "create_time"));
            setLicence_pic(JsonUtils.getString(json, "licence_pic"));
            setTelephone(JsonUtils.getString(json, "telephone"));
            setProperty(JsonUtils.getInt(json, "property"));
            setGroupid(JsonUtils.getInt(json, "groupid"));
        }

        public String getContact() {
            return contact;
        }

        public String getCreate_time() {
            return create_time;
        }

        public String getDirector_id() {
            return director_id;
        }

        public String getDirector_name() {
            return director_name;
        }

        public String getDirector_pic() {
            return director_pic;
        }

        public String getEnterprise() {
            return enterprise;
        }

        public int getGroupid() {
            return groupid;
        }

        public int getId() {
            return id;
        }

        public String getLicence_no() {
            return licence_no;
        }

        public String getLicence_pic() {
            return licence_pic;
        }

        public int getProperty() {
            return property;
        }

        public String getReview() {
            return review;
        }

        public int getState() {
            return state;
        }

        public String getTelephone() {
            return telephone;
        }

        public void setContact(String contact) {
            this.contact = contact;
        }

        public void setCreate_time(String create_time) {
            this.create_time = create_time;
        }

        public void setDirector_id(String director_id) {
            this.director_id = director_id;
        }

        public void setDirector_name(String director_name) {
            this.director_name = director_name;
        }

        public void setDirector_pic(String director_pic) {
            this.director_pic = director_pic;
        }

        public void setEnterprise(String enterprise) {
            this.enterprise = enterprise;
        }

        public void setGroupid(int groupid) {
            this.groupid = groupid;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setLicence_no(String licence_no) {
            this.licence_no = licence_no;
        }

        public void setLicence_pic(String licence_pic) {
            this.licence_pic = licence_pic;
        }

        public void setProperty(int property) {
            this.property = property;
        }

        public void setReview(String review) {
            this.review = review;
        }

        public void setState(int state) {
            this.state = state;
        }

        public void setTelephone(String telephone) {
            this.telephone = telephone;
        }

    }

}
