/*
 * Holds one praise entry: an id that starts at 0, the creating user and a creation time string.
 * The String overload of setCreate_user stores null when the text is null or empty, and otherwise
 * builds an XUser from it.
 */
package com.weltario.miaomubao.models;

import android.text.TextUtils;

import com.weltario.miaomubao.beans.XUser;

import java.io.Serializable;

public class Praise implements Serializable {
    private Integer id = 0;
    private XUser create_user;
    private String create_time;

    public String getCreate_time() {
        return create_time;
    }

    public XUser getCreate_user() {
        return create_user;
    }

    public Integer getId() {
        return id;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCreate_user(XUser create_user) {
        this.create_user = create_user;
    }

    public void setCreate_user(String create_user) {
        this.create_user = (TextUtils.isEmpty(create_user) ? null : new XUser(create_user));
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
