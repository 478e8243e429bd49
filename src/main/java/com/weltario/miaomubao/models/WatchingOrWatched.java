/*
 * Plain holder for one follow relation, in either direction, with the related user attached. Its
 * boxed fields stay null until set. The user can be supplied as a ready XUser or as a string
 * handed to XUser's constructor.
 */
package com.weltario.miaomubao.models;

import android.text.TextUtils;

import com.weltario.miaomubao.beans.XUser;

//关注或被关注的人
public class WatchingOrWatched {
    private String belong;
    private String create_time;
    private Integer id;
    private String remark;
    private Integer state;
    private XUser user;

    public String getBelong() {
        return belong;
    }

    public String getCreate_time() {
        return create_time;
    }

    public Integer getId() {
        return id;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getState() {
        return state;
    }

    public XUser getUser() {
        return user;
    }

    public void setBelong(String belong) {
        this.belong = belong;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setUser(XUser user) {
        this.user = user;
    }

    /**
     * A null or empty string sets the user to null instead of building an XUser from it.
     */
    public void setUser(String user) {
        this.user = (TextUtils.isEmpty(user) ? null : new XUser(user));
    }
}
