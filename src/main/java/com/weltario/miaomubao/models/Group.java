/*
 * Holds a group read from server JSON: counters, ids, order and privacy values, text fields,
 * timestamps, IPs and the creating user. The JSONObject constructor and parseFromJson both
 * delegate to updateFromJson, so that method is the single place where JSON keys map to fields. It
 * can also be called on an existing group to refresh it. toString returns the name.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Because it is Serializable, serializing a group with a non-null create_user also needs XUserInfo
 * to be serializable.
 */
public class Group implements Serializable {

	private int count_post;
	private int type;
	private int id;
	private String create_ip;
	private int order;
	private String update_ip;
	private String create_time;
	private String cover;
	private String tags;
	private String review;
	private String update_time;
	private int privacy;
	private int join;
	private int seq;
	private int count_member;
	private int state;
	private String name;
	private String desc;
	private String avatar;
	private int count_topic;
	/**
	 * Filled from the text of the create_user key via XUserInfo.parseFromString, through the
	 * String overload of setCreate_user.
	 */
	private XUserInfo create_user;

	public Group() {
	}

	/**
	 * Produces the same state as parseFromJson, since both only run updateFromJson on a fresh
	 * instance.
	 */
	public Group(JSONObject jsonObject) {
		super();
		updateFromJson(jsonObject);
	}

	/**
	 * Static factory equivalent to new Group(jsonObject).
	 */
	public static Group parseFromJson(JSONObject jsonObject) {
		Group group = new Group();
		group.updateFromJson(jsonObject);
		return group;
	}


	public String getAvatar() {
		return avatar;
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

	public XUserInfo getCreate_user() {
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

	public void setCreate_user(XUserInfo create_user) {
		this.create_user = create_user;
	}

	public void setCreate_user(String create_user) {
		this.create_user = XUserInfo.parseFromString(create_user);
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
	 * Returns the name, which is null on a group that no parser or setter has filled.
	 */
	@Override
	public String toString() {
		return name;
	}

	/**
	 * Overwrites all 21 fields, 11 from string keys and 10 from int keys, with no defaults passed.
	 * A refresh from a partial JSON object therefore keeps no earlier values: each missing key
	 * replaces the old value with whatever the JsonUtils getter returns for it. Each setter writes
	 * its own field, so the order of the calls does not change the outcome.
	 */
	public void updateFromJson(JSONObject jsonObject) {
		setUpdate_ip(JsonUtils.getString(jsonObject, "update_ip"));
		setUpdate_time(JsonUtils.getString(jsonObject, "update_time"));
		setName(JsonUtils.getString(jsonObject, "name"));
		setTags(JsonUtils.getString(jsonObject, "tags"));
		setReview(JsonUtils.getString(jsonObject, "review"));
		setCreate_ip(JsonUtils.getString(jsonObject, "create_ip"));
		setCreate_time(JsonUtils.getString(jsonObject, "create_time"));
		setAvatar(JsonUtils.getString(jsonObject, "avatar"));
		// create_user is read as text and parsed here, not read as a nested object as
		// Discover.parseFromJson does.
		setCreate_user(JsonUtils.getString(jsonObject, "create_user"));
		setDesc(JsonUtils.getString(jsonObject, "desc"));
		setCover(JsonUtils.getString(jsonObject, "cover"));
		setCount_member(JsonUtils.getInt(jsonObject, "count_member"));
		setCount_post(JsonUtils.getInt(jsonObject, "count_post"));
		setType(JsonUtils.getInt(jsonObject, "type"));
		setCount_topic(JsonUtils.getInt(jsonObject, "count_topic"));
		setId(JsonUtils.getInt(jsonObject, "id"));
		setState(JsonUtils.getInt(jsonObject, "state"));
		setOrder(JsonUtils.getInt(jsonObject, "order"));
		setPrivacy(JsonUtils.getInt(jsonObject, "privacy"));
		setJoin(JsonUtils.getInt(jsonObject, "join"));
		setSeq(JsonUtils.getInt(jsonObject, "seq"));
	}
}
