/*
 * Holds a news item read from server JSON, tagged with a caller-supplied tag and with belong set
 * to the logged-in user id from MyApp. parseFromJson is its only JSON path. All other fields are
 * plain getters and setters, and toString returns the title_pic value.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import com.weltario.miaomubao.MyApp;

import org.json.JSONObject;

public class News {

	private String title_pic;
	private String title;
	private String author;
	private String userid;
	private String tag;
	private String source;
	private String synopsis;
	private String create_time;
	private String nickname;
	private String remote_ip;
	/**
	 * Starts at -1 rather than 0, so a news item not yet filled by parseFromJson or setId reads as
	 * -1.
	 */
	private int id = -1;
	private String belong;//所属用户

	public String getAuthor() {
		return author;
	}

	public String getBelong() {
		return belong;
	}

	public String getCreate_time() {
		return create_time;
	}

	public int getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getRemote_ip() {
		return remote_ip;
	}

	public String getSource() {
		return source;
	}

	public String getSynopsis() {
		return synopsis;
	}

	public String getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public String getTitle_pic() {
		return title_pic;
	}

	public String getUserid() {
		return userid;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setBelong(String belong) {
		this.belong = belong;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setRemote_ip(String remote_ip) {
		this.remote_ip = remote_ip;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setSynopsis(String synopsis) {
		this.synopsis = synopsis;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitle_pic(String title_pic) {
		this.title_pic = title_pic;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * Reads eight string keys and the id with no defaults, then stores the tag argument. Neither
	 * synopsis nor tag is read from the JSON, so synopsis stays null unless setSynopsis is called.
	 * Because id is overwritten from the id key, the initial -1 survives only on items built
	 * without this method.
	 */
	public static News parseFromJson(JSONObject jsonObject, String tag) {
		News news = new News();
		news.setBelong(MyApp.getLogin_user_id());
		news.setTitle_pic(JsonUtils.getString(jsonObject, "title_pic"));
		news.setTitle(JsonUtils.getString(jsonObject, "title"));
		news.setAuthor(JsonUtils.getString(jsonObject, "author"));
		news.setUserid(JsonUtils.getString(jsonObject, "userid"));
		news.setSource(JsonUtils.getString(jsonObject, "source"));
		news.setCreate_time(JsonUtils.getString(jsonObject, "create_time"));
		news.setNickname(JsonUtils.getString(jsonObject, "nickname"));
		news.setId(JsonUtils.getInt(jsonObject, "id"));
		news.setRemote_ip(JsonUtils.getString(jsonObject, "remote_ip"));
		news.setTag(tag);
		return news;
	}

	@Override
	public String toString() {
		return title_pic;
	}
}
