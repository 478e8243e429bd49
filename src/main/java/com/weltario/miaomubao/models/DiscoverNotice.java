/*
 * Holds one notice about a discover source: its id, source type and id, the source message, the
 * creation time and the creating user, plus belong, which is set to the logged-in user id.
 * parseFromJson is the only JSON path. It reads create_user as text and turns it into an XUserInfo
 * through XUserInfo.parseFromString before storing it.
 */
package com.weltario.miaomubao.models;

import com.weltario.miaomubao.utils.JsonUtils;

import com.weltario.miaomubao.MyApp;

import java.io.Serializable;

import org.json.JSONObject;

public class DiscoverNotice implements Serializable {

	/**
	 * The three ids are boxed Integer while their getters return int. Each getter therefore
	 * unboxes and throws NullPointerException if its field was never set, as on a freshly
	 * constructed notice; parseFromJson sets all three.
	 */
	private Integer id;
	private Integer source_type;
	private Integer source_id;
	private String create_time;
	private String source_wmsg;
	private XUserInfo create_user;

	private String belong;

    public String getBelong() {
        return belong;
    }

    public String getCreate_time() {
        return create_time;
    }

    public XUserInfo getCreate_user() {
        return create_user;
    }

    public int getId() {
        return id;
    }

    public int getSource_id() {
        return source_id;
    }

    public int getSource_type() {
        return source_type;
    }

    public String getSource_wmsg() {
        return source_wmsg;
    }

    public void setBelong(String belong) {
        this.belong = belong;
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

    public void setId(Integer id) {
        this.id = id;
    }

    public void setSource_id(Integer source_id) {
        this.source_id = source_id;
    }

    public void setSource_type(Integer source_type) {
        this.source_type = source_type;
    }

    public void setSource_wmsg(String source_wmsg) {
        this.source_wmsg = source_wmsg;
    }

    public DiscoverNotice() {
    }

    /**
     * Every key read here passes a default, 0 for the ints and the empty string for the strings.
     * For example, a JSON object holding only id 7 yields id 7, source_type 0 and source_id 0.
     */
    public static DiscoverNotice parseFromJson(JSONObject jsonObject) {
        DiscoverNotice discoverNotice = new DiscoverNotice();
        discoverNotice.setBelong(MyApp.getLogin_user_id());
        discoverNotice.setCreate_time(JsonUtils.getString(jsonObject, "create_time", ""));
        discoverNotice.setSource_wmsg(JsonUtils.getString(jsonObject, "source_wmsg", ""));
        discoverNotice.setCreate_user(XUserInfo.parseFromString(JsonUtils.getString(jsonObject, "create_user", "")));
        discoverNotice.setId(JsonUtils.getInt(jsonObject, "id", 0));
        discoverNotice.setSource_type(JsonUtils.getInt(jsonObject, "source_type", 0));
        discoverNotice.setSource_id(JsonUtils.getInt(jsonObject, "source_id", 0));
        return discoverNotice;
    }

}
