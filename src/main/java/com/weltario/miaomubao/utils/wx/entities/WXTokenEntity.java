/*
 * Holds the fields Gson fills from WeChat's OAuth token reply. The annotations map the reply's
 * snake_case keys onto camelCase fields. Keys missing from the reply leave their fields null.
 */
package com.weltario.miaomubao.utils.wx.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of WeChat's sns/oauth2/access_token, read with Gson (WeChatHelper hands its JSON on).
 */
public class WXTokenEntity {
    @SerializedName("access_token")
    private String accessToken;
    /**
     * The lifetime is kept as text, so callers convert it to a number themselves before doing any
     * timing with it.
     */
    @SerializedName("expires_in")
    private String expiresIn;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("openid")
    private String openId;
    @SerializedName("scope")
    private String scope;
    /**
     * Present only when the reply includes it. Otherwise it stays null.
     */
    @SerializedName("unionid")
    private String unionId;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenId() {
        return openId;
    }

    public String getScope() {
        return scope;
    }

    public String getUnionId() {
        return unionId;
    }
}
