/*
 * Holds the fields Gson fills from WeChat's user-info reply. The fields carry the reply's exact
 * key names, so no annotations are needed. The privilege list can be read back as JSON text.
 */
package com.weltario.miaomubao.utils.wx.entities;

import java.util.List;

import org.json.JSONArray;

/**
 * The answer of WeChat's sns/userinfo, read with Gson (WeChatHelper hands its JSON on).
 */
public class WXUserEntity {
    private String openid;
    private String unionid;
    private String nickname;
    /**
     * An int that stays 0 when the reply has no sex key.
     */
    private int sex;
    private String province;
    private String city;
    private String country;
    private String headimgurl;
    private List<String> privilege;

    public String getOpenid() {
        return openid;
    }

    public String getUnionid() {
        return unionid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getSex() {
        return sex;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    /**
     * The privileges as the JSON array WeChat sent.
     */
    public String getPrivilege() {
        // A missing list gives "[]". A list of "a" and "b" gives ["a","b"], built by org.json's
        // JSONArray from the collection.
        return privilege == null ? "[]" : new JSONArray(privilege).toString();
    }
}
