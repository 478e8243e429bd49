/*
 * Holds one group member record: id, user, state, type, review and join time. The JSONObject
 * constructor and parseFromJson read the same six keys in a different order, and neither passes
 * defaults to the JsonUtils getters. Both hand the user key to the String overload of setUser,
 * which parses it with XUserInfo.parseFromString.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import org.json.JSONObject;

public class GMembers {

	private int id;
	private XUserInfo user;
	private int state;
	private int type;
	private String review;
	private String join_time;

	public int getId() {
		return id;
	}
	public String getJoin_time() {
		return join_time;
	}
	public String getReview() {
		return review;
	}
	public int getState() {
		return state;
	}
	public int getType() {
		return type;
	}
	public XUserInfo getUser() {
		return user;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setJoin_time(String join_time) {
		this.join_time = join_time;
	}
	public void setReview(String review) {
		this.review = review;
	}
	public void setState(int state) {
		this.state = state;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setUser(XUserInfo user) {
		this.user = user;
	}
	/**
	 * Both parsers go through this overload, so changing how a user is parsed from text here
	 * affects both of them.
	 */
	public void setUser(String user) {
		this.user = XUserInfo.parseFromString(user);
	}

	public GMembers() {
	}

	public GMembers(JSONObject jsonObject) {
		super();
		setId(JsonUtils.getInt(jsonObject, "id"));
		setUser(JsonUtils.getString(jsonObject, "user"));
		setState(JsonUtils.getInt(jsonObject, "state"));
		setType(JsonUtils.getInt(jsonObject, "type"));
		setReview(JsonUtils.getString(jsonObject, "review"));
		setJoin_time(JsonUtils.getString(jsonObject, "join_time"));
	}

	/**
	 * Static twin of the JSONObject constructor; a key added to one should be added to the other
	 * so that both build the same member.
	 */
	public static GMembers parseFromJson(JSONObject jsonObject) {
		GMembers gMembers = new GMembers();
		gMembers.setJoin_time(JsonUtils.getString(jsonObject, "join_time"));
		gMembers.setReview(JsonUtils.getString(jsonObject, "review"));
		gMembers.setType(JsonUtils.getInt(jsonObject, "type"));
		gMembers.setState(JsonUtils.getInt(jsonObject, "state"));
		gMembers.setUser(JsonUtils.getString(jsonObject, "user"));
		gMembers.setId(JsonUtils.getInt(jsonObject, "id"));
		return gMembers;
	}
}
