/*
 * Holds one blocked-user entry built from a JSON object, where block_user arrives as a JSON string
 * and becomes an XUser. It also carries a Checkable selection flag that starts false and is never
 * read from JSON.
 */
package com.weltario.miaomubao.models;

import android.text.TextUtils;

import com.weltario.miaomubao.beans.XUser;

import com.weltario.miaomubao.interfaces.Checkable;

import com.weltario.miaomubao.utils.JsonUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class BlackList implements Checkable, Serializable {

    private XUser block_user;
    private String create_time;
    /**
     * Boxed Integer. The JSON constructor autoboxes the int from getInt, so id is null only after
     * the no-arg constructor or an explicit setId(null).
     */
    private Integer id;

    private boolean checked = false;

    public BlackList() {}

    public BlackList(JSONObject blackUser) {
        setBlock_user(JsonUtils.getString(blackUser, "block_user"));
        setCreate_time(JsonUtils.getString(blackUser, "create_time"));
        setId(JsonUtils.getInt(blackUser, "id"));
    }

    public XUser getBlock_user() {
        return block_user;
    }

    public String getCreate_time() {
        return create_time;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public void setBlock_user(XUser block_user) {
        this.block_user = block_user;
    }

    /**
     * With both overloads present, setBlock_user(null) does not compile until the null is cast to
     * XUser or String.
     */
    public void setBlock_user(String json) {
        // A null or empty string stores null and does not call the XUser constructor.
        setBlock_user((TextUtils.isEmpty(json) ? null : new XUser(json)));
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
