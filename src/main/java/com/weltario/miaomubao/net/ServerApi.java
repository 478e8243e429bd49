/*
 * Builds the request side of the app's server calls: the API base URL, the web page and share
 * links, and one ParamsCompat builder per server operation. getUrl joins a path to the release API
 * base after passing it through serverUrl, which swaps in the scheme and host from a system
 * property when that property is set. Each builder gets its params from MyHTTP.newParamsCompat,
 * puts its fixed keys, and adds optional keys only when the argument passes a test such as
 * non-empty text, a positive or non-negative number, or a non-empty JSON array. The builders share
 * no state and can be called in any order. The only outside input is the system property, which is
 * read again on every serverUrl call.
 */
package com.weltario.miaomubao.net;

import android.os.Build;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.beans.Supply.SupplyFilter;
import com.weltario.miaomubao.net.core.HttpCompat.ParamsCompat;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members: URL constants and formatters first, then request builders grouped by
 * feature (login and accounts, discover, inbox, groups, supply and purchase, entrusts, nurseries,
 * events, payment). Nothing is cached between calls.
 */
public class ServerApi {

    /**
     * getUrl passes the release base through serverUrl before appending a path, so a set server
     * property replaces this scheme and host.
     */
    protected static final String BASE_URL_RELEASE = "https://api.apphost.example";
    protected static final String BASE_URL_DEBUG = "http://sandbox.apphost.example";

    /**
     * Page and share link patterns are filled with String.format and never go through serverUrl in
     * this class, so the server property leaves their hosts as written. The %d slots need an
     * integer argument. The %s slots print any object's toString, and a null prints as "null".
     */
    private static final String BASE_HELP_URL = "http://m.apphost.example/help/index.html?userid=%s";
    private static final String BASE_AGREEMENT_URL = "http://m.apphost.example/agreement.html?userid=%s";
    private static final String BASE_NEWS_URL = "http://m.apphost.example/news/%d.html?userid=%s";
    /**
     * Every share builder fills the last placeholder, frm, with the literal text "%s". The
     * returned link therefore still contains a %s, which the caller can fill with a second
     * String.format.
     */
    private static final String SHARE_TOPIC_URL = "http://m.apphost.example/transmit/topic/%s.html?f_id=%s&isapp=1&frm=%s";
    private static final String SHARE_GROUP_URL = "http://m.apphost.example/transmit/bbs/%d.html?f_id=%s&isapp=1&frm=%s";
    private static final String SHARE_EVENT_URL = "http://m.apphost.example/transmit/event/%d.html?f_id=%s&isapp=1&frm=%s";
    private static final String SHARE_SUPPLY_URL = "http://m.apphost.example/transmit/supply/%s.html?f_id=%s&isapp=1&frm=%s";
    /**
     * Same pattern text as SHARE_USER_URL. Links from getShareAppUrl and getShareUserUrl differ
     * only in the arguments their builders pass.
     */
    private static final String SHARE_APP_URL = "http://m.apphost.example/transmit/user/%s.html?f_id=%s&isapp=1&frm=%s";
    private static final String SHARE_USER_URL = "http://m.apphost.example/transmit/user/%s.html?f_id=%s&isapp=1&frm=%s";

    /**
     * 支付回调接口URL地址
     */
    public static final String PAY_NOTIFY_RESULT_URL = "https://api.apphost.example/PaymentGateway/notify.php";
    /**
     * 获取订单号
     */
    public static final String PAY_GET_ORDER_ID_URL = "https://api.apphost.example/PaymentGateway/pays.php";

    /**
     * The server setting: when the Java system property miaomubao.server.url is set (e.g.
     * http://127.0.0.1:8765), it replaces the scheme and host of the app's server URLs; unset,
     * the hosts written in the code are used.
     */
    public static final String SERVER_URL_PROPERTY = "miaomubao.server.url";

    /**
     * The private constructor blocks instantiation, since the class holds no instance state and
     * every member is static.
     */
    private ServerApi() {
    }

    /**
     * Gives url on the server of the setting above, e.g. "https://api.apphost.example/user" becomes
     * "http://127.0.0.1:8765/user"; without the setting url is returned as it is.
     */
    public static String serverUrl(String url) {
        // The property is read on each call rather than cached, so setting or clearing it affects
        // the very next URL built.
        final String server = System.getProperty(SERVER_URL_PROPERTY);
        // TextUtils.isEmpty treats null and "" alike, so an unset or empty property returns url
        // unchanged. A null url is returned as null before the regex is reached.
        if (TextUtils.isEmpty(server) || url == null) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z]+://[^/]*", server.replaceAll("/+$", ""));
    }

    /**
     * Returns the API base (after serverUrl) followed by the trimmed path. A null or empty url
     * returns the base alone. Both "user/list" and "/user/list" give base + "/user/list".
     */
    public static String getUrl(String url) {
        final String localApi;
        if ("release".equals("release") //正式API
                || "beta".equals("release")) { //测试API
            localApi = serverUrl(BASE_URL_RELEASE);
        } else {
            localApi = serverUrl(BASE_URL_DEBUG);
        }
        if (TextUtils.isEmpty(url)) {
            Log.d("---------", "url may be wrong...");
            return localApi;
        } else if (!url.startsWith("/")) {
            Log.d("---------", "url may be forget start with '/' ...");
            return localApi + "/" + url.trim();
        } else {
            return localApi + url.trim();
        }
    }

    /**
     * There is no default for userId here, so a null userId appears in the query as the text
     * "null". getAgreementUrl substitutes "guest" instead.
     */
    public static String getHelpUrl(String userId) {
        return String.format(BASE_HELP_URL, userId);
    }

    public static String getAgreementUrl(String userId) {
        // Both null and "" satisfy TextUtils.isEmpty, so either one produces userid=guest.
        if (TextUtils.isEmpty(userId)) {
            userId = "guest";
        }
        return String.format(BASE_AGREEMENT_URL, userId);
    }

    /**
     * id fills a %d slot, so it must stay numeric. For example, (15, "u9") gives
     * ".../news/15.html?userid=u9".
     */
    public static String getNewsUrl(int id, String userId) {
        return String.format(BASE_NEWS_URL, id, userId);
    }

    /**
     * Example: (12, "u1") gives ".../transmit/topic/12.html?f_id=u1&isapp=1&frm=%s". The topic
     * pattern uses %s for the id, so the int is printed through its toString.
     */
    public static String getShareTopicUrl(int topicId, String userId) {
        return String.format(SHARE_TOPIC_URL, topicId, userId, "%s");
    }

    /**
     * The supply id is a String here, while group and event share links take numeric ids through
     * %d.
     */
    public static String getShareSupplyUrl(String sid, String userId) {
        return String.format(SHARE_SUPPLY_URL, sid, userId, "%s");
    }

    /**
     * The same userId fills both the path slot and f_id, so those two parts of the link are always
     * equal.
     */
    public static String getShareAppUrl(String userId) {
        return String.format(SHARE_APP_URL, userId, userId, "%s");
    }

    /**
     * userId fills the path and fromUserId fills f_id. The pattern text is identical to the one
     * getShareAppUrl formats.
     */
    public static String getShareUserUrl(String userId, String fromUserId) {
        return String.format(SHARE_USER_URL, userId, fromUserId, "%s");
    }

    /**
     * id fills the %d slot of the group pattern; userId becomes f_id, and frm stays as a literal
     * %s.
     */
    public static String getShareGroupUrl(int id, String userId) {
        return String.format(SHARE_GROUP_URL, id, userId, "%s");
    }

    /**
     * Same shape as getShareGroupUrl, but on the event pattern: a numeric id in the path, userId
     * as f_id, and %s left for frm.
     */
    public static String getShareEventUrl(int id, String userId) {
        return String.format(SHARE_EVENT_URL, id, userId, "%s");
    }

    /**
     * Phone and password are put without checks. In every builder here the phone key is spelled
     * "moblie", and that spelling is the key that is put.
     */
    public static ParamsCompat loginParams(String moblie, String passwd) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        params.put("passwd", passwd);
        return params;
    }

    /**
     * Produces the same single-key params as getCodeFromPhoneParams: the number under "moblie".
     */
    public static ParamsCompat getCode(String moblie) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        return params;
    }

    /**
     * oauth2 is forwarded as given with no empty check, so a null is handed to put as null.
     */
    public static ParamsCompat loginCodeParams(String moblie, String code, String oauth2) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        params.put("code", code);
        params.put("oauth2", oauth2);
        return params;
    }

    /**
     * Puts each argument under a key equal to its parameter name. sex is the only int, and nothing
     * is checked or defaulted.
     */
    public static ParamsCompat wxLoginParams(String access_token,
                                             String expires_in,
                                             String refresh_token,
                                             String scope,
                                             String openid,
                                             String nickname,
                                             int sex,
                                             String province,
                                             String city,
                                             String country,
                                             String headimgurl,
                                             String privilege,
                                             String unionid) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("access_token", access_token);
        params.put("expires_in", expires_in);
        params.put("refresh_token", refresh_token);
        params.put("scope", scope);
        params.put("openid", openid);
        params.put("nickname", nickname);
        params.put("sex", sex);
        params.put("province", province);
        params.put("city", city);
        params.put("country", country);
        params.put("headimgurl", headimgurl);
        params.put("privilege", privilege);
        params.put("unionid", unionid);
        return params;
    }

    public static ParamsCompat getCodeFromPhoneParams(String moblie) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        return params;
    }

    /**
     * action is passed through as an int; this class does not interpret its values.
     */
    public static ParamsCompat resendCodeParams(String moblie, int action) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        params.put("action", action);
        return params;
    }

    public static ParamsCompat verifyCodeFromPhoneParams(String moblie, String code) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        params.put("code", code);
        return params;
    }

    /**
     * Only nickname is optional: an empty or null nickname leaves the key out. settingCodeParams
     * puts the same key even when it is empty.
     */
    public static ParamsCompat registerUserParams(String moblie, String code, String nickname,
                                                  String passwd) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        params.put("code", code);
        if (!TextUtils.isEmpty(nickname)) {
            params.put("nickname", nickname);
        }
        params.put("passwd", passwd);
        return params;
    }

    /**
     * Same four keys as registerUserParams, but nickname is put unconditionally.
     */
    public static ParamsCompat settingCodeParams(String moblie,
                                                 String code,
                                                 String nickname,
                                                 String passwd) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        params.put("code", code);
        params.put("nickname", nickname);
        params.put("passwd", passwd);
        return params;
    }

    /**
     * Sends phone, code and new password, all unconditionally. resetPasswordWithOld covers the
     * case with an old password instead of a code.
     */
    public static ParamsCompat resetPasswordParams(String moblie,
                                                   String code,
                                                   String passwd) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("moblie", moblie);
        params.put("code", code);
        params.put("passwd", passwd);
        return params;
    }

    /**
     * seq goes out as a String under "id", and only when non-negative: -1 sends no id, while 0
     * sends "0". getBanner, by contrast, puts seq as an int under "seq".
     */
    public static ParamsCompat getNewsByTag(String tag, int seq) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("tag", tag);
        if (seq >= 0) {
            params.put("id", seq + "");
        }
        return params;
    }

    /**
     * Both keys are optional: seq is added when >= 0, and tag when non-empty. The call (-1, null)
     * therefore returns params with no keys.
     */
    public static ParamsCompat getBanner(int seq, String tag) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (seq >= 0) {
            params.put("seq", seq);
        }
        if (!TextUtils.isEmpty(tag)) {
            params.put("tag", tag);
        }
        return params;
    }

    /**
     * Carries the email alone. verifyCodeFromEmailParams sends the same email together with the
     * code.
     */
    public static ParamsCompat verifyCodeFromEmail(String email) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("email", email);
        return params;
    }

    public static ParamsCompat verifyCodeFromEmailParams(String email, String code) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("email", email);
        params.put("code", code);
        return params;
    }

    /**
     * Every key is put on each call, and none of the caller's values is checked for emptiness.
     */
    public static ParamsCompat updateEnterprise(String enterprise,
                                                String licence_no,
                                                String licence_pic,
                                                String contact,
                                                String telephone) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("enterprise", enterprise);
        params.put("licence_no", licence_no);
        params.put("licence_pic", licence_pic);
        params.put("director_name", "abcdefg");
        params.put("director_id", "300000000000000000");
        params.put("director_pic", "http://s.apphost.example/2015/10/03/75ac853bf4644e7295b89b2615c2476c.jpg");
        params.put("contact", contact);
        params.put("telephone", telephone);
        return params;
    }

    /**
     * All four identity fields are put without checks. id_pic2 is a second picture key next to
     * id_pic.
     */
    public static ParamsCompat updateIdentity(String family_name,
                                              String id_no,
                                              String id_pic,
                                              String id_pic2) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("family_name", family_name);
        params.put("id_no", id_no);
        params.put("id_pic", id_pic);
        params.put("id_pic2", id_pic2);
        return params;
    }

    /**
     * contact and telephone are always put. enterprise and remark are added only when non-empty,
     * so (c, t, "", null) sends just two keys.
     */
    public static ParamsCompat updateIntermediaryAndRecommend(String contact,
                                                              String telephone,
                                                              String enterprise,
                                                              String remark) {
        ParamsCompat params = MyHTTP.newParamsCompat();

        params.put("contact", contact);
        params.put("telephone", telephone);
        if (!TextUtils.isEmpty(enterprise)) {
            params.put("enterprise", enterprise);
        }
        if (!TextUtils.isEmpty(remark)) {
            params.put("remark", remark);
        }
        return params;
    }

    /**
     * @Deprecated use {@link #uploadFile(File)} instead.
     * @param localPath 本地文件路径
     */
    @Deprecated
    public static ParamsCompat uploadFile(String localPath) {
        return uploadFile(new File(localPath));
    }

    /**
     * The vcode (SHA-1 of the file, from ToastUtils) is computed before the file is attached. If
     * hashing throws, neither key is added, and the caller still gets a non-null params object
     * with no file in it. A missing file surfaces as FileNotFoundException; other read failures
     * surface as IOException. Both are only printed.
     */
    public static ParamsCompat uploadFile(File file) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        try {
            params.put("vcode", ToastUtils.getFileSha1(file));
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * The two passwords go under oldpasswd and newpasswd without checks.
     */
    public static ParamsCompat resetPasswordWithOld(String oldPasswd, String newPasswd) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("oldpasswd", oldPasswd);
        params.put("newpasswd", newPasswd);
        return params;
    }

    /**
     * @param id 首次刷新传0，加载更多传上一页最后一条记录的ID
     */
    public static ParamsCompat getList(int id) {
        // Only id > 0 is sent, so both 0 and negative values request without an id key.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * Same id rule as getList. ctl is always sent, under the key "switch".
     */
    public static ParamsCompat getListNew(int id, int ctl) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (id > 0) {
            params.put("id", id);
        }
        params.put("switch", ctl);
        return params;
    }

    /**
     * @param page 首次刷新传0，加载更多传上一页+1
     */
    public static ParamsCompat getPage(int page) {
        // Unlike getList, 0 is sent here because the test is page >= 0. Only a negative page
        // leaves the key out.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (page >= 0) {
            params.put("page", page);
        }
        return params;
    }

    /**
     * @param seq 首次刷新传0，加载更多传上一页+1
     */
    public static ParamsCompat getSeq(int seq) {
        // Same rule as getPage under the key "seq": 0 is sent and negatives are dropped.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (seq >= 0) {
            params.put("seq", seq);
        }
        return params;
    }

    /**
     * @param address   地址
     */
    public static ParamsCompat createDiscoverParams(
            String wmsg,
            int type,
            double longitude,
            double latitude,
            JSONArray jsonArray,
            String address) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("wmsg", wmsg);
        params.put("type", type);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        // media is always present. It holds the array's JSON text when JsonUtils.isEmpty says the
        // array has entries, and the literal "[]" otherwise. address is the only optional key.
        // wmsg, type and the coordinates are always put.
        if (!JsonUtils.isEmpty(jsonArray)) {
            params.put("media", jsonArray.toString());
        } else {
            params.put("media", "[]");
        }
        if (!TextUtils.isEmpty(address)) {
            params.put("address", address);
        }
        return params;
    }
    //---新Discover

    public static ParamsCompat searchXXX(String key, int id) {
        // key is always sent, even if empty. id is added only when positive, so 0 searches without
        // it.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("key", key);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat praiseDiscover(int discoverId) {
        // A negative id yields empty params instead of failing, while 0 is still sent, e.g. -1
        // gives no keys and 0 gives id=0.
        if (discoverId >= 0) {
            return MyHTTP.newParamsCompat("id", discoverId);
        }
        return MyHTTP.newParamsCompat();
    }

    public static ParamsCompat getPraiseOrCommentList(int discoverId, int id) {
        // discover_id is always put. id is added only when >= 0, so passing -1 leaves it out.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("discover_id", discoverId);
        if (id >= 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat deleteDiscover(int discoverId) {
        // Same rule as praiseDiscover: a negative id returns params with no keys.
        if (discoverId >= 0) {
            return MyHTTP.newParamsCompat("id", discoverId);
        }
        return MyHTTP.newParamsCompat();
    }

    public static ParamsCompat commentDiscover(int discoverId, String msg, String toUserId) {
        // id and wmsg are always put. to_userid is added only when non-empty, so a null or ""
        // leaves the key out.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", discoverId);
        params.put("wmsg", msg);
        if (!TextUtils.isEmpty(toUserId)) {
            params.put("to_userid", toUserId);
        }
        return params;
    }

    public static ParamsCompat watchUserOrNot(String followedUserId) {
        // The id is put under "followed_userid" with no empty check.
        return MyHTTP.newParamsCompat("followed_userid", followedUserId);
    }

    public static ParamsCompat getUserDiscover(int id, String userId) {
        // id is added when >= 0. userid is always put, even when null.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (id >= 0) {
            params.put("id", id);
        }
        params.put("userid", userId);
        return params;
    }

    public static ParamsCompat remarkUser(String followed_userid, String remark_name) {
        // remark_name is put under the key "remark".
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("followed_userid", followed_userid);
        params.put("remark", remark_name);
        return params;
    }

    public static ParamsCompat deleteComment(int commentId) {
        // Same negative rule as deleteDiscover: -1 returns empty params.
        if (commentId >= 0) {
            return MyHTTP.newParamsCompat("id", commentId);
        }
        return MyHTTP.newParamsCompat();
    }

    public static ParamsCompat sentMsg(String to_userid, String msg, JSONArray media, int type) {
        // to_userid, wmsg and type are always put. As in createDiscoverParams, media is always
        // present, with "[]" when the array is empty.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("to_userid", to_userid);
        params.put("wmsg", msg);
        params.put("type", type);

        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media.toString());
        } else {
            params.put("media", "[]");
        }
        return params;
    }

    //---新Inbox
    public static ParamsCompat getSessionInbox(String sessionId, long id, int ctl) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // id is a long here and is sent when >= 0. ctl is always sent under "reverse", and
        // sessionId is always sent.
        if (id >= 0) {
            params.put("id", id);
        }
        params.put("sessionid", sessionId);
        params.put("reverse", ctl);
        return params;
    }

    public static ParamsCompat deleteSession(String sessionId) {
        // The session id is the only key.
        return MyHTTP.newParamsCompat("sessionid", sessionId);
    }

    public static ParamsCompat getDiscover(int id) {
        // Wraps the id alone, with no sign check, unlike praiseDiscover and deleteDiscover.
        return MyHTTP.newParamsCompat("id", id);
    }

    public static ParamsCompat deleteInbox(int id) {
        // Wraps the id alone with no sign check.
        return MyHTTP.newParamsCompat("id", id);
    }

    public static ParamsCompat emptySession(String sessionId) {
        // Builds the same single "sessionid" key as deleteSession.
        return MyHTTP.newParamsCompat("sessionid", sessionId);
    }
    //---新Inbox

    public static ParamsCompat createIssue(String source_id, int source_type, String issue, int type) {
        // All four fields are put unconditionally. source_type and type are ints passed through
        // unchanged.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("source_id", source_id);
        params.put("source_type", source_type);
        params.put("issue", issue);
        params.put("type", type);
        return params;
    }

    public static ParamsCompat getUserInfo(String... userids) {
        // Each non-empty id is put under the same "userid" key, and empty or null entries are
        // skipped. ("a", "", null, "b") calls put twice, and a call with no arguments gives params
        // with no userid.
        ParamsCompat params = MyHTTP.newParamsCompat();
        for (String userid : userids) {
            if (!TextUtils.isEmpty(userid)) {
                params.put("userid", userid);
            }
        }
        return params;
    }

    //---社群相关接口
    public static ParamsCompat createGroup(String name,
                                           @Nullable String desc,
                                           @Nullable String avatar,
                                           @Nullable String cover,
                                           int type,
                                           int privacy,
                                           int join, String... tag) {
        // name is always put. desc, avatar and cover are added only when non-empty, so their null
        // values are never handed to put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("name", name);
        if (!TextUtils.isEmpty(desc)) {
            params.put("desc", desc);
        }
        if (!TextUtils.isEmpty(avatar)) {
            params.put("avatar", avatar);
        }
        if (!TextUtils.isEmpty(cover)) {
            params.put("cover", cover);
        }
        // size counts only the tags that were put. The test size <= 3 lets counts 0 to 3 through,
        // so at most four tags are put. Empty tags are skipped and do not count: ("a", "", "b",
        // "c", "d", "e") puts a, b, c and d, and drops e.
        int size = 0;
        for (String s : tag) {
            if (!TextUtils.isEmpty(s)) {
                if (size <= 3) { //最多传四个标签
                    params.put("tag", s);
                    size++;
                }
            }
        }
        // type, privacy and join are ints and always sent, whatever the tags.
        params.put("type", type);
        params.put("privacy", privacy);
        params.put("join", join);
        return params;
    }

    public static ParamsCompat groupXXList(int gid, int id) {
        // gid is always put. id is added only when positive, so 0 fetches without it.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat updateGroup(int gid, String desc, String avatar, String cover, String... tag) {
        // gid and desc are always put, including a null desc. avatar and cover are added only when
        // non-empty.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("desc", desc);
        if (!TextUtils.isEmpty(avatar)) {
            params.put("avatar", avatar);
        }
        if (!TextUtils.isEmpty(cover)) {
            params.put("cover", cover);
        }
        // With more than one tag, each non-empty element is put under "tag". With exactly one, it
        // is tried as JSON array text, so "[\"a\",\"b\"]" puts a and b separately.
        if (tag.length > 1) { //认为全部为字符串
            for (String s : tag) {
                if (!TextUtils.isEmpty(s)) {
                    params.put("tag", s);
                }
            }
        } else {
            try {
                JSONArray tagArray = new JSONArray(tag[0]);
                if (!JsonUtils.isEmpty(tagArray)) {
                    // Each element is read with getString and put only when non-empty, so
                    // "[\"a\",\"\"]" puts just a.
                    for (int i = 0; i < tagArray.length(); i++) {
                        String s = tagArray.getString(i);
                        if (!TextUtils.isEmpty(s)) {
                            params.put("tag", s);
                        }
                    }
                } else {
                    // An array that JsonUtils reports empty, such as "[]", is put as the raw text
                    // of tag[0].
                    params.put("tag", tag[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                params.put("tag", tag[0]);
            }
        }
        return params;
    }

    public static ParamsCompat createGroupMember(int gid, String reason) {
        // The params start with gid. reason is added only when non-empty.
        ParamsCompat params = MyHTTP.newParamsCompat("gid", gid);
        if (!TextUtils.isEmpty(reason)) {
            params.put("reason", reason);
        }
        return params;
    }

    /**
     * @param content   Topic内容
     * @param address   地址简称
     * @param longitude 经度
     * @param latitude  纬度
     * @param jsonArray 图片或视频
     */
    public static ParamsCompat createGroupTopic(int gid,
                                                String content,
                                                String address,
                                                double longitude,
                                                double latitude,
                                                JSONArray jsonArray) {
        // gid, content, address and both coordinates are always put. media is always present, with
        // "[]" when the array is empty, matching createDiscoverParams.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("content", content);
        params.put("address", address);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        if (!JsonUtils.isEmpty(jsonArray)) {
            params.put("media", jsonArray.toString());
        } else {
            params.put("media", "[]");
        }
        return params;
    }

    public static ParamsCompat getGroupTopic(int gid, int page, int id) {
        // The page argument is put under "tid", not "page". id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("tid", page);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat praiseTopic(int gid, int tid) {
        // Same two keys as essenceTopic. The caller's choice of request tells the two apart.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("tid", tid);
        return params;
    }

    public static ParamsCompat getGroupInfo(int gid) {
        // The group id is the only key.
        return MyHTTP.newParamsCompat("gid", gid);
    }

    public static ParamsCompat deleteTopic(int gid, int tid, String review) {
        // review is put unconditionally, with no empty check.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("tid", tid);
        params.put("review", review);
        return params;
    }

    public static ParamsCompat commentTopic(int gid, int tid, String to_userid, String content, String address, double longitude, double latitude, JSONArray jsonArray) {
        // Unlike commentDiscover, to_userid and address are put even when empty. media is always
        // present, with "[]" as the empty form.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("tid", tid);
        params.put("to_userid", to_userid);
        params.put("content", content);
        params.put("address", address);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        if (!JsonUtils.isEmpty(jsonArray)) {
            params.put("media", jsonArray.toString());
        } else {
            params.put("media", "[]");
        }
        return params;
    }

    public static ParamsCompat deleteTopicComment(int gid, int tid, int id, String review) {
        // All four keys are always put, including id with no sign check.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("tid", tid);
        params.put("id", id);
        params.put("review", review);
        return params;
    }

    /**
     * Builds the same gid and tid pair as praiseTopic.
     */
    public static ParamsCompat essenceTopic(int gid, int tid) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("tid", tid);
        return params;
    }

    public static ParamsCompat groupListByUser(int gid, String userid, int id) {
        // gid and userid are always put. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("userid", userid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat deleteGroup(int gid) {
        // The group id is the only key.
        return MyHTTP.newParamsCompat("gid", gid);
    }

    public static ParamsCompat searchTopic(String tag, int gid, int id) {
        // The tag argument is sent under "key". id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("key", tag);
        params.put("gid", gid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat myCommentTopic(int gid, int id) {
        // id is added only when positive, so 0 requests without it.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }
    //---社群相关接口

    //-----------苗木相关接口---

    @Deprecated
    public static ParamsCompat createSupply(int plantid,
                                            String quantity,
                                            double price,
                                            String province,
                                            String city,
                                            String district,
                                            int crown_range,
                                            int ground_diameter,
                                            int chest_diameter,
                                            int height,
                                            int plant_state,
                                            String remark,
                                            String postcode,
                                            JSONArray media) {
        // (int) price truncates toward zero, so 12.9 is sent as 12 and -0.5 as 0. plant_state is
        // added only when positive. media is added only when non-empty, and it is put as the
        // JSONArray itself rather than its toString.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("plantid", plantid);
        params.put("quantity", quantity);
        params.put("price", (int) price);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("crown_range", crown_range);
        params.put("ground_diameter", ground_diameter);
        params.put("chest_diameter", chest_diameter);
        params.put("height", height);
        if (plant_state > 0) {
            params.put("plant_state", plant_state);
        }
        params.put("remark", remark);
        params.put("postcode", postcode);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        return params;
    }

    public static ParamsCompat createIncompleteSupply(int plantid,
                                                      String plantName,
                                                      String unit,

                                                      String quantity,
                                                      double price,
                                                      String province,
                                                      String city,
                                                      String district,
                                                      int crown_range,
                                                      int ground_diameter,
                                                      int chest_diameter,
                                                      int height,
                                                      int plant_state,
                                                      String remark,
                                                      String postcode,
                                                      JSONArray media) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // A positive plantid is sent as is. Otherwise plantName goes under "plant_name", so
        // exactly one of the two keys is present. unit is always put.
        if (plantid > 0) {
            params.put("plantid", plantid);
        } else {
            params.put("plant_name", plantName);
        }
        params.put("unit", unit);

        params.put("quantity", quantity);
        params.put("price", (int) price);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("crown_range", crown_range);
        params.put("ground_diameter", ground_diameter);
        params.put("chest_diameter", chest_diameter);
        params.put("height", height);
        // The remaining fields follow createSupply: the price is truncated to int, plant_state is
        // added only when positive, and media only when non-empty.
        if (plant_state > 0) {
            params.put("plant_state", plant_state);
        }
        params.put("remark", remark);
        params.put("postcode", postcode);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        return params;
    }

    public static ParamsCompat getSupply(String sid) {
        // The supply id is the only key.
        return MyHTTP.newParamsCompat("sid", sid);
    }

    @Deprecated
    public static ParamsCompat supplyFilter(int page, String orderby, String parameters, JSONArray values) {
        // parameters and values go in as a pair, and if either is empty neither is added. orderby
        // is added only when non-empty, and page is always set. The JSONObject itself is put under
        // "filter".
        ParamsCompat params = MyHTTP.newParamsCompat();
        JSONObject jsonObject = new JSONObject();
        if (!TextUtils.isEmpty(parameters) && !JsonUtils.isEmpty(values)) {
            JsonUtils.put(jsonObject, "parameters", parameters);
            JsonUtils.put(jsonObject, "values", values);
        }
        if (!TextUtils.isEmpty(orderby)) {
            JsonUtils.put(jsonObject, "orderby", orderby);
        }
        JsonUtils.put(jsonObject, "page", page);
        params.put("filter", jsonObject);
        return params;
    }

    public static ParamsCompat supplyFilter(SupplyFilter filter) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // A null filter throws NullPointerException when toJsonObjectString is called. Otherwise
        // the JSON text it returns becomes the only key.
        params.put("filter", filter.toJsonObjectString(true));
        return params;
    }

    public static ParamsCompat supplyUpdate(Supply supply) {
        // Every field is read from the Supply through its getters and put unconditionally,
        // including version. The one exception is plant_state, which is added only when positive.
        // A null supply throws NullPointerException at the first getter.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sid", supply.getSid());
        params.put("version", supply.getVersion());
        params.put("quantity", supply.getQuantity());
        params.put("price", supply.getPrice());
        params.put("province", supply.getProvince());
        params.put("city", supply.getCity());
        params.put("district", supply.getDistrict());
        params.put("crown_range", supply.getCrown_range());
        params.put("postcode", supply.getPostcode());
        params.put("ground_diameter", supply.getGround_diameter());
        params.put("chest_diameter", supply.getChest_diameter());
        params.put("height", supply.getHeight());
        if (supply.getPlant_state() > 0) {
            params.put("plant_state", supply.getPlant_state());
        }
        params.put("remark", supply.getRemark());
        params.put("media", supply.getMedia());
        params.put("unit", supply.getUnit());
        return params;
    }

    /**
     * Only sid and version are sent, both unconditionally.
     */
    public static ParamsCompat supplyLastTimeUpdate(String sid, int version) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sid", sid);
        params.put("version", version);
        return params;
    }

    public static ParamsCompat supplyDelete(String sid) {
        // The String overload wraps one sid. The int varargs overload below sends numeric ids
        // instead.
        return MyHTTP.newParamsCompat("sid", sid);
    }

    public static ParamsCompat supplyDelete(int... id) {
        // Returns null, not empty params, when given no ids. Callers must check for null.
        // deleteBlacklist returns empty params in the same case.
        if (id == null || id.length == 0) {
            return null;
        }
        ParamsCompat params = MyHTTP.newParamsCompat();
        for (int i : id) {
            // Each id is turned into text and put under the repeated key "id", so {3, 7} puts "3"
            // and then "7".
            params.put("id", i + "");
        }
        return params;
    }

    public static ParamsCompat supplyFavoriteOperator(String sid) {
        return MyHTTP.newParamsCompat("sid", sid);
    }

    public static ParamsCompat entrust(String sid) {
        // The sid is the only key.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sid", sid);
        return params;
    }

    public static ParamsCompat operatorBlacklist(String userid) {
        // The user id is the only key, under "userid".
        return MyHTTP.newParamsCompat("userid", userid);
    }

    public static ParamsCompat deleteBlacklist(int... id) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // Null or empty input returns the params with no keys instead of null.
        if (id == null || id.length <= 0) {
            return params;
        }
        for (int i : id) {
            params.put("id", i + "");
        }
        return params;
    }

    public static ParamsCompat userAlbums(int id, String userId) {
        // id is added only when positive, and userid only when non-empty, so (0, null) gives empty
        // params.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (id > 0) {
            params.put("id", id);
        }
        if (!TextUtils.isEmpty(userId)) {
            params.put("userid", userId);
        }
        return params;
    }

    public static ParamsCompat createAlbum(String url, String title) {
        // url is always put. title is added only when non-empty.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("url", url);
        if (!TextUtils.isEmpty(title)) {
            params.put("title", title);
        }
        return params;
    }

    public static ParamsCompat deleteAlbum(int id) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // The id is put with no sign check.
        params.put("id", id);
        return params;
    }

    public static ParamsCompat deleteSupplyFavorite(int... id) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // Same handling as deleteBlacklist: no ids give empty params, and each id is put as text
        // under "id".
        if (id == null || id.length <= 0) {
            return params;
        }
        for (int i : id) {
            params.put("id", i + "");
        }
        return params;
    }

    public static ParamsCompat getPayLog(int page, int type) {
        // The page argument is sent under "id", and only when positive. type is added only when
        // positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (page > 0) {
            params.put("id", page);
        }
        if (type > 0) {
            params.put("type", type);
        }
        return params;
    }

    public static ParamsCompat getUserSupply(int id, String userid, int filter) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // 0 passes the >= 0 tests, so id = 0 and filter = 0 are sent. Only negative values leave
        // them out.
        if (id >= 0) {
            params.put("id", id);
        }
        if (!TextUtils.isEmpty(userid)) {
            params.put("userid", userid);
        }
        if (filter >= 0) {
            params.put("filter", filter);
        }
        return params;
    }

    public static ParamsCompat getReceivedPurchase(int id, int filter, int unread, int close, int plantid, String begin_time, String end_time) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // page is sent only when above 1, so both 0 and 1 leave it out. unread and close are sent
        // when >= 0, and filter and plantid only when positive. For example (1, 0, 0, -1, 0, null,
        // null) sends only unread=0.
        if (id > 1) {
            params.put("page", id);
        }
        if (filter > 0) {
            params.put("filter", filter);
        }
        if (unread >= 0) {
            params.put("unread", unread);
        }
        if (close >= 0) {
            params.put("close", close);
        }
        if (plantid > 0) {
            params.put("plantid", plantid);
        }
        if (!TextUtils.isEmpty(begin_time)) {
            params.put("begin_time", begin_time);
        }
        if (!TextUtils.isEmpty(end_time)) {
            params.put("end_time", end_time);
        }
        return params;
    }

    public static ParamsCompat getUserPurchase(int id, String userid, int filter) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // Same rules as getUserSupply: id and filter are sent when >= 0, and userid when
        // non-empty.
        if (id >= 0) {
            params.put("id", id);
        }
        if (!TextUtils.isEmpty(userid)) {
            params.put("userid", userid);
        }
        if (filter >= 0) {
            params.put("filter", filter);
        }
        return params;
    }

    public static ParamsCompat getUserAlbum(int id, String userId) {
        // Returns null when userId is null or empty, so callers must check the result before
        // sending.
        if (!TextUtils.isEmpty(userId)) {
            ParamsCompat params = MyHTTP.newParamsCompat("userid", userId);
            if (id > 0) {
                params.put("id", id);
            }
            return params;
        }
        return null;
    }

    public static ParamsCompat getUserPurchase(int id, int filter) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // Unlike the three-argument overload, 0 is dropped here for both id and filter, since the
        // tests are > 0.
        if (id > 0) {
            params.put("id", id);
        }
        if (filter > 0) {
            params.put("filter", filter);
        }
        return params;
    }

    public static ParamsCompat purchaseDelete(int[] id) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // No ids give empty params. Otherwise each id is put as text under the repeated key "id".
        if (id == null || id.length <= 0) {
            return params;
        }
        for (int i : id) {
            params.put("id", i + "");
        }
        return params;
    }

    public static ParamsCompat createPurchaseQuote(String sid,
                                                   double price,
                                                   int quantity,
                                                   String remark,
                                                   JSONArray media,
                                                   String province,
                                                   String city,
                                                   String district,
                                                   String postcode) {
        // The price is truncated to int, so 99.99 becomes 99. remark and media are optional. The
        // four location keys are always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sid", sid);
        params.put("price", (int) price);
        params.put("quantity", quantity);
        if (!TextUtils.isEmpty(remark)) {
            params.put("remark", remark);
        }
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("postcode", postcode);
        return params;
    }

    public static ParamsCompat getPurchase(String sid) {
        // The purchase id is the only key.
        return MyHTTP.newParamsCompat("sid", sid);
    }

    public static ParamsCompat getPurchaseQuotes(String sid, int id) {
        // sid is always put. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sid", sid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat getQuote(int id) {
        // The quote id is the only key.
        return MyHTTP.newParamsCompat("id", id);
    }

    public static ParamsCompat deletePurchaseProject(String pid) {
        // The project id is the only key, under "pid".
        return MyHTTP.newParamsCompat("pid", pid);
    }

    /**
     * pid is always put. id is added only when positive. getProjectPurchasesNew sends its number
     * under a different key and rule.
     */
    @Deprecated
    public static ParamsCompat getProjectPurchases(String pid, int id) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * The number is sent under "order", and 0 is included because the test is >= 0.
     */
    public static ParamsCompat getProjectPurchasesNew(String pid, int id) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        if (id >= 0) {
            params.put("order", id);
        }
        return params;
    }

    public static ParamsCompat getPurchaseProjectQuoteUsers(String pid, int id) {
        // Same keys and rule as getPurchaseProjectQuotes: pid always, and id only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat getPurchaseProjectQuotes(String pid, int id) {
        // pid is always put. id is added only when positive, so 0 omits it.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat getProjectPurchase(String pid) {
        // The project id is the only key.
        return MyHTTP.newParamsCompat("pid", pid);
    }

    public static ParamsCompat createPurchaseProject(String project,
                                                     String province,
                                                     String city,
                                                     String district,
                                                     String postcode,
                                                     String close_time,
                                                     JSONArray media,
                                                     int invoice_type,
                                                     int payment,
                                                     int price_terms,
                                                     int state) {
        // close_time and the location fields are always put. media is added only when non-empty,
        // as the JSONArray itself. invoice_type, payment and price_terms are added only when
        // positive. state is always sent, including 0.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("project", project);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("postcode", postcode);
        params.put("close_time", close_time);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        if (invoice_type > 0) {
            params.put("invoice_type", invoice_type);
        }
        if (payment > 0) {
            params.put("payment", payment);
        }
        if (price_terms > 0) {
            params.put("price_terms", price_terms);
        }
        params.put("state", state);
        return params;
    }

    /**
     * Sends the project id, plant id and measurements. plant_state is added only when positive,
     * and no price or location keys are put.
     */
    @Deprecated
    public static ParamsCompat createPurchase(String pid,
                                              int plantid,
                                              String quantity,
                                              int crown_range,
                                              int ground_diameter,
                                              int chest_diameter,
                                              int height,
                                              int plant_state,
                                              String remark) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        params.put("plantid", plantid);
        params.put("quantity", quantity);
        params.put("crown_range", crown_range);
        params.put("ground_diameter", ground_diameter);
        params.put("chest_diameter", chest_diameter);
        params.put("height", height);
        if (plant_state > 0) {
            params.put("plant_state", plant_state);
        }
        params.put("remark", remark);
        return params;
    }

    public static ParamsCompat createIncompletePurchase(String pid,
                                              int plantid,
                                                        String plantName,
                                                        String unit,

                                              String quantity,
                                              int crown_range,
                                              int ground_diameter,
                                              int chest_diameter,
                                              int height,
                                              int plant_state,
                                              String remark) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        // Same choice as createIncompleteSupply: a positive plantid, or else plant_name, but never
        // both. unit is always put.
        if (plantid > 0) {
            params.put("plantid", plantid);
        } else {
            params.put("plant_name", plantName);
        }
        params.put("unit", unit);

        params.put("quantity", quantity);
        params.put("crown_range", crown_range);
        params.put("ground_diameter", ground_diameter);
        params.put("chest_diameter", chest_diameter);
        params.put("height", height);
        if (plant_state > 0) {
            params.put("plant_state", plant_state);
        }
        params.put("remark", remark);
        return params;
    }

    public static ParamsCompat updatePurchaseProject(String pid,
                                                     int version,
                                                     String project,
                                                     String province,
                                                     String city,
                                                     String district,
                                                     String postcode,
                                                     String close_time,
                                                     String media,
                                                     int invoice_type,
                                                     int payment,
                                                     int price_terms,
                                                     int state) {
        // Here media is a String and is added only when non-empty. Unlike createPurchaseProject,
        // the four location keys are dropped when empty. version is always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        params.put("version", version);
        params.put("project", project);
        if (!TextUtils.isEmpty(province)) {
            params.put("province", province);
        }
        if (!TextUtils.isEmpty(city)) {
            params.put("city", city);
        }
        if (!TextUtils.isEmpty(district)) {
            params.put("district", district);
        }
        if (!TextUtils.isEmpty(postcode)) {
            params.put("postcode", postcode);
        }
        params.put("close_time", close_time);
        if (!TextUtils.isEmpty(media)) {
            params.put("media", media);
        }
        if (invoice_type > 0) {
            params.put("invoice_type", invoice_type);
        }
        if (payment > 0) {
            params.put("payment", payment);
        }
        if (price_terms > 0) {
            params.put("price_terms", price_terms);
        }
        params.put("state", state);
        return params;
    }

    public static ParamsCompat updatePurchase(String sid,
                                              String quantity,
                                              int crown_range,
                                              int ground_diameter,
                                              int chest_diameter,
                                              int height,
                                              int plant_state,
                                              String remark,
                                              int version,
                                              String unit) {
        // All keys are put unconditionally, including version and unit. The one exception is
        // plant_state, which is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sid", sid);
        params.put("quantity", quantity);
        params.put("crown_range", crown_range);
        params.put("ground_diameter", ground_diameter);
        params.put("chest_diameter", chest_diameter);
        params.put("height", height);
        if (plant_state > 0) {
            params.put("plant_state", plant_state);
        }
        params.put("remark", remark);
        params.put("version", version);
        params.put("unit", unit);
        return params;
    }

    public static ParamsCompat projectPurchaseDelete(String pid, int[] id) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // pid is put before the id check, so null or empty ids still return params with pid.
        params.put("pid", pid);
        if (id == null || id.length <= 0) {
            return params;
        }
        for (int i : id) {
            params.put("id", i + "");
        }
        return params;
    }

    public static ParamsCompat getReportUser(String pid, int id) {
        // pid is always put. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat getPurchaseProjectUserQuotes(String pid, String userid, int id) {
        // pid and userid are always put. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        params.put("userid", userid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat purchaseQuoteDelete(int id) {
        // The quote id is put with no sign check.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", id);
        return params;
    }

    public static ParamsCompat exchangeCard(String cardno) {
        // The card number is the only key.
        return MyHTTP.newParamsCompat("cardno", cardno);
    }

    public static ParamsCompat getUserReceivedEntrusts(int id, int filter, int unread, int close, int plantid, String begin_time, String end_time) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // page is sent when id is positive, so 1 is sent here, while getReceivedPurchase drops it.
        // A negative filter is replaced by the fixed value 5, so the filter key is always present.
        if (id > 0) {
            params.put("page", id);
        }
        if (filter >= 0) {
            params.put("filter", filter);
        } else {
            params.put("filter", 5);
        }
        if (unread >= 0) {
            params.put("unread", unread);
        }
        if (close >= 0) {
            params.put("close", close);
        }
        if (plantid > 0) {
            params.put("plantid", plantid);
        }
        if (!TextUtils.isEmpty(begin_time)) {
            params.put("begin_time", begin_time);
        }
        if (!TextUtils.isEmpty(end_time)) {
            params.put("end_time", end_time);
        }
        return params;
    }

    public static ParamsCompat getUserCreatedEntrusts(int id, int filter) {
        // filter is always sent, even when negative. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (id > 0) {
            params.put("id", id);
        }
        params.put("filter", filter);
        return params;
    }

    /**
     * Builds the createSupply field set plus commission, amount and regional, which are always
     * put. pays is added only when non-empty. The price is truncated to int.
     */
    @Deprecated
    public static ParamsCompat createAuthorize(int plantid, String quantity, double price,
                                               String province, String city, String district,
                                               int crown_range, int ground_diameter, int chest_diameter,
                                               int height, int plant_state, String remark,
                                               String postcode, JSONArray media, int commission,
                                               int amount, JSONArray regional, JSONArray pays) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("plantid", plantid);
        params.put("quantity", quantity);
        params.put("price", (int) price);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("crown_range", crown_range);
        params.put("ground_diameter", ground_diameter);
        params.put("chest_diameter", chest_diameter);
        params.put("height", height);
        if (plant_state > 0) {
            params.put("plant_state", plant_state);
        }
        params.put("remark", remark);
        params.put("postcode", postcode);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        params.put("commission", commission);
        params.put("amount", amount);
        params.put("regional", regional);
        if (!JsonUtils.isEmpty(pays)) {
            params.put("pays", pays);
        }
        return params;
    }

    public static ParamsCompat createIncompleteAuthorize(
            int plantid,
            String plantName,
            String unit,

            String quantity, double price, String province, String city, String district, int crown_range, int ground_diameter, int chest_diameter, int height, int plant_state, String remark, String postcode, JSONArray media, int commission, int amount, JSONArray regional, JSONArray pays) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // Exactly one of plantid and plant_name is put, chosen by plantid > 0. The remaining
        // fields follow createAuthorize.
        if (plantid > 0) {
            params.put("plantid", plantid);
        } else {
            params.put("plant_name", plantName);
        }
        params.put("unit", unit);

        params.put("quantity", quantity);
        params.put("price", (int) price);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("crown_range", crown_range);
        params.put("ground_diameter", ground_diameter);
        params.put("chest_diameter", chest_diameter);
        params.put("height", height);
        if (plant_state > 0) {
            params.put("plant_state", plant_state);
        }
        params.put("remark", remark);
        params.put("postcode", postcode);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        params.put("commission", commission);
        params.put("amount", amount);
        params.put("regional", regional);
        if (!JsonUtils.isEmpty(pays)) {
            params.put("pays", pays);
        }
        return params;
    }

    /**
     * No ids give empty params. Otherwise each id is put as text under the repeated key "id".
     */
    public static ParamsCompat deleteAuthorize(int... id) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (id == null || id.length <= 0) {
            return params;
        }
        for (int i : id) {
            params.put("id", i + "");
        }
        return params;
    }

    public static ParamsCompat updateAuthorize(String sid, int version, String quantity,
                                               double price, String province, String city,
                                               String district, int crown_range,
                                               int ground_diameter, int chest_diameter, int height,
                                               int plant_state, String remark, String postcode,
                                               JSONArray media, int commission, int amount,
                                               JSONArray regional) {
        // Builds the createAuthorize field set with sid and version at the front and no pays key.
        // regional is put even when empty.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sid", sid);
        params.put("version", version);
        params.put("quantity", quantity);
        params.put("price", (int) price);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("crown_range", crown_range);
        params.put("ground_diameter", ground_diameter);
        params.put("chest_diameter", chest_diameter);
        params.put("height", height);
        if (plant_state > 0) {
            params.put("plant_state", plant_state);
        }
        params.put("remark", remark);
        params.put("postcode", postcode);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        params.put("commission", commission);
        params.put("amount", amount);
        params.put("regional", regional);
        return params;
    }

    public static ParamsCompat getEntrustsAccepts(String sid, int id) {
        // sid is always put. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sid", sid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat acceptEntrust(String sid) {
        // The entrust id is the only key.
        return MyHTTP.newParamsCompat("sid", sid);
    }

    public static ParamsCompat updateAccount(String account) {
        // The account text is the only key.
        return MyHTTP.newParamsCompat("account", account);
    }

    public static ParamsCompat deleteAuthorize(String sid) {
        // Overload taking a single sid. The int varargs version above sends numeric ids instead.
        return MyHTTP.newParamsCompat("sid", sid);
    }

    public static ParamsCompat getEntrustPays(String sid) {
        // The entrust id is the only key.
        return MyHTTP.newParamsCompat("sid", sid);
    }

    public static ParamsCompat getRegional(int seq) {
        // Unlike getSeq, 0 is left out here because the test is seq > 0.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (seq > 0) {
            params.put("seq", seq);
        }
        return params;
    }

    public static ParamsCompat cancelEntrust(String sid) {
        // The entrust id is the only key.
        return MyHTTP.newParamsCompat("sid", sid);
    }

    /**
     * pay 2 selects "weixin", pay 1 selects "alipay", and any other value, including 0 and
     * negatives, selects "union". trade_type and desc are fixed literals. getPayInfo maps the same
     * numbers to different strings.
     */
    public static ParamsCompat Pays(int pay,
                                    String order_id,
                                    int amount,
                                    String user_id,
                                    String order_type, String productId) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("trade_type", "app");
        params.put("order_type", order_type);
        if (pay == 2) {
            params.put("pay_type", "weixin");
        } else if (pay == 1) {
            params.put("pay_type", "alipay");
        } else {
            params.put("pay_type", "union");
        }
        params.put("order_id", order_id);
        params.put("user_id", user_id);
        params.put("amount", amount);
        params.put("product", productId);
        params.put("desc", "服务费");
        return params;
    }

    //---附近苗木场销售页面
    public static ParamsCompat getDistanceNurseries(double latitude, double longitude) {
        // The argument order is latitude then longitude, the reverse of createNursery.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        return params;
    }

    public static ParamsCompat entrustMarkRead(String sid) {
        // The entrust id is the only key.
        return MyHTTP.newParamsCompat("sid", sid);
    }

    //---Nursery相关接口
    public static ParamsCompat createNursery(double longitude,
                                             double latitude,
                                             String name,
                                             JSONArray media,
                                             String province,
                                             String city,
                                             String district,
                                             String postcode,
                                             String address,
                                             float area) {
        // media is sent as JSON text only when non-empty, and the key is dropped otherwise rather
        // than sent as "[]". postcode is optional, while the other location fields and area are
        // always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("name", name);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media.toString());
        }
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        if (!TextUtils.isEmpty(postcode)) {
            params.put("postcode", postcode);
        }
        params.put("address", address);
        params.put("area", area);
        return params;
    }

    public static ParamsCompat updateNursery(int nid,
                                             double longitude,
                                             double latitude,
                                             String name,
                                             JSONArray media,
                                             String province,
                                             String city,
                                             String district,
                                             String postcode,
                                             String address,
                                             float area) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // The nursery id goes under "id". Unlike createNursery, postcode is put even when empty.
        params.put("id", nid);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("name", name);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media.toString());
        }
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("postcode", postcode);
        params.put("address", address);
        params.put("area", area);
        return params;
    }

    public static ParamsCompat deleteNursery(int nid) {
        // The nursery id is put under "id" with no sign check.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", nid);
        return params;
    }

    public static ParamsCompat searchNursery(String name, int id) {
        // name is always put. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("name", name);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    //---Nursery相关接口

    public static ParamsCompat createDevice(String deviceId) {
        // Only deviceid comes from the caller. devicetype is the fixed int 2, devicename and os
        // are read from the platform's Build fields, and app is a fixed literal.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("deviceid", deviceId);
        params.put("devicetype", 2);
        params.put("devicename", Build.MODEL);
        params.put("os", Build.VERSION.RELEASE);
        params.put("app", "3.2");
        return params;
    }

    public static ParamsCompat getBanner2(String tag) {
        // Puts tag unconditionally, unlike getBanner, which drops an empty tag and also accepts
        // seq.
        return MyHTTP.newParamsCompat("tag", tag);
    }

    public static ParamsCompat userHome(String userId) {
        // The user id is put even when null or empty.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("userid", userId);
        return params;
    }

    public static ParamsCompat pages(String tag) {
        // The tag is the only key.
        return MyHTTP.newParamsCompat("tag", tag);
    }

    public static ParamsCompat updateGroupJoin(int gid, int join) {
        // Both values are always put. updateGroupPrivacy follows the same shape with "privacy".
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("join", join);
        return params;
    }

    public static ParamsCompat updateGroupPrivacy(int gid, int privacy) {
        // Both values are always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("privacy", privacy);
        return params;
    }

    public static ParamsCompat reviewGroupMember(int gid, int state, String userId, String review) {
        // gid, state and userid are always put. review is added only when non-empty.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("state", state);
        params.put("userid", userId);
        if (!TextUtils.isEmpty(review)) {
            params.put("review", review);
        }
        return params;
    }

    public static ParamsCompat getGroupMember(int gid, int type, int state, int id) {
        // Each filter has its own "no value" marker: 0 for type, -1 for state, and anything below
        // 1 for id. For example (3, 0, -1, 0) sends only gid=3, while (3, 0, 0, 0) also sends
        // state=0.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        if (type != 0) {
            params.put("type", type);
        }
        if (state != -1) {
            params.put("state", state);
        }
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat searchGroupMember(int gid, String key, int id) {
        // key is always put, even empty. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("key", key);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat updateGroupMemberType(int gid, int type, String userId) {
        // All three values are always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("type", type);
        params.put("userid", userId);
        return params;
    }

    public static ParamsCompat getGroupEmblems(int gid) {
        // The group id is the only key.
        return MyHTTP.newParamsCompat("gid", gid);
    }

    public static ParamsCompat createGroupEmblem(int gid, String name, String picture) {
        // All three values are always put, with no empty checks.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("name", name);
        params.put("picture", picture);
        return params;
    }

    public static ParamsCompat deleteGroupEmblem(int id, int version) {
        // id and version are both always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", id);
        params.put("version", version);
        return params;
    }

    public static ParamsCompat updateGroupCerEnterprise(int gid,
                                                        String enterprise,
                                                        String licence_no,
                                                        String licence_pic,
                                                        String director_name,
                                                        String director_id,
                                                        String director_pic,
                                                        String contact,
                                                        String telephone,
                                                        int property) {
        // The three director keys are added only when non-empty. The other fields, including the
        // int property, are always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("enterprise", enterprise);
        params.put("licence_no", licence_no);
        params.put("licence_pic", licence_pic);
        if (!TextUtils.isEmpty(director_name)) {
            params.put("director_name", director_name);
        }
        if (!TextUtils.isEmpty(director_id)) {
            params.put("director_id", director_id);
        }
        if (!TextUtils.isEmpty(director_pic)) {
            params.put("director_pic", director_pic);
        }
        params.put("contact", contact);
        params.put("telephone", telephone);
        params.put("property", property);
        return params;
    }

    public static ParamsCompat cerGroupEnterprise(int gid) {
        // The group id is the only key.
        return MyHTTP.newParamsCompat("gid", gid);
    }

    public static ParamsCompat createGroupMemberEmblem(int gid, String userId, int emblemId, String expires) {
        // All four keys are always put. expires is passed as a String.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("gid", gid);
        params.put("userid", userId);
        params.put("emblemid", emblemId);
        params.put("expires", expires);
        return params;
    }

    public static ParamsCompat groupMemberEmblemDelete(int id) {
        // The id is put with no sign check.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", id);
        return params;
    }

    public static ParamsCompat getPurchaseUserQuotes(int id,
                                                     int unread,
                                                     int star,
                                                     int plantid,
                                                     String create_userid,
                                                     String pid,
                                                     String sid,
                                                     String begin_time,
                                                     String end_time) {
        // unread > -1 and star > -1 mean that 0 is sent and -1 is dropped. id and plantid are sent
        // only when positive, and the five text filters only when non-empty. With all numbers -1
        // and all text null, the params are empty.
        ParamsCompat params = MyHTTP.newParamsCompat();
        if (id > 0) {
            params.put("id", id);
        }
        if (unread > -1) {
            params.put("unread", unread);
        }
        if (star > -1) {
            params.put("star", star);
        }
        if (plantid > 0) {
            params.put("plantid", plantid);
        }
        if (!TextUtils.isEmpty(create_userid)) {
            params.put("create_userid", create_userid);
        }
        if (!TextUtils.isEmpty(pid)) {
            params.put("pid", pid);
        }
        if (!TextUtils.isEmpty(sid)) {
            params.put("sid", sid);
        }
        if (!TextUtils.isEmpty(begin_time)) {
            params.put("begin_time", begin_time);
        }
        if (!TextUtils.isEmpty(end_time)) {
            params.put("end_time", end_time);
        }
        return params;
    }

    public static ParamsCompat purchaseQuoteStar(PQuote pQuote) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", pQuote.getId());
        // Sends the opposite of the current star: 1 becomes 0, and any other value, such as 0 or
        // 2, becomes 1. A null pQuote throws NullPointerException.
        params.put("star", pQuote.getStar() == 1 ? 0 : 1);
        return params;
    }

    public static ParamsCompat purchaseMarkRead(PQuote pQuote) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // Only the quote's id is sent.
        params.put("id", pQuote.getId());
        return params;
    }

    public static ParamsCompat getPurchaseProjectSortQuotes(String pid,
                                                            String create_userid,
                                                            int star,
                                                            String sourceid,
                                                            String sortby,
                                                            int order,
                                                            int page) {
        // star is sent unless it is exactly -1, so -2 would still be sent. page is added only
        // above 1. sortby and order are always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("pid", pid);
        if (!TextUtils.isEmpty(create_userid)) {
            params.put("create_userid", create_userid);
        }
        if (star != -1) {
            params.put("star", star);
        }
        if (!TextUtils.isEmpty(sourceid)) {
            params.put("sourceid", sourceid);
        }
        params.put("sortby", sortby);
        params.put("order", order);
        if (page > 1) {
            params.put("page", page);
        }
        return params;
    }

    //---Events相关接口
    public static ParamsCompat getEvents(String sortby,
                                         int order,
                                         int page,
                                         int live_state,
                                         String tag,
                                         String begin_time,
                                         String end_time,
                                         String create_userid) {
        // page is added only above 1, and live_state only when >= 0. tag, the two times and
        // create_userid are put unconditionally, even when null.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sortby", sortby);
        params.put("order", order);
        if (page > 1) {
            params.put("page", page);
        }
        if (live_state >= 0) {
            params.put("live_state", live_state);
        }
        params.put("tag", tag);
        params.put("begin_time", begin_time);
        params.put("end_time", end_time);
        params.put("create_userid", create_userid);
        return params;
    }

    public static ParamsCompat getUserEvents(String sortby,
                                             int order,
                                             int page,
                                             int live_state,
                                             String tag,
                                             String begin_time,
                                             String end_time,
                                             int state) {
        // Same rules as getEvents, except create_userid is replaced by state, which is added only
        // when >= 0.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("sortby", sortby);
        params.put("order", order);
        if (page > 1) {
            params.put("page", page);
        }
        if (live_state >= 0) {
            params.put("live_state", live_state);
        }
        params.put("tag", tag);
        params.put("begin_time", begin_time);
        params.put("end_time", end_time);
        if (state >= 0) {
            params.put("state", state);
        }
        return params;
    }

    public static ParamsCompat getEvent(int vid) {
        // The event id is the only key, under "vid".
        return MyHTTP.newParamsCompat("vid", vid);
    }

    public static ParamsCompat createEvent(int type,
                                           long total_seconds,
                                           String subject,
                                           String notice_start_time,
                                           String notice_end_time,
                                           String cover,
                                           String desc,
                                           String reason,
                                           int sign,
                                           int amount) {
        // Every field is put unconditionally. total_seconds is a long.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("type", type);
        params.put("total_seconds", total_seconds);
        params.put("subject", subject);
        params.put("notice_start_time", notice_start_time);
        params.put("notice_end_time", notice_end_time);
        params.put("cover", cover);
        params.put("desc", desc);
        params.put("reason", reason);
        params.put("sign", sign);
        params.put("amount", amount);
        return params;
    }

    public static ParamsCompat deleteEvent(Events events) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // A null events returns params with no keys. Otherwise both the id and the version come
        // from the object.
        if (events != null) {
            params.put("vid", events.getId());
            params.put("version", events.getVersion());
        }
        return params;
    }

    public static ParamsCompat updateEvent(int vid,
                                           int version,
                                           int type,
                                           long total_seconds,
                                           String subject,
                                           String notice_start_time,
                                           String notice_end_time,
                                           String cover,
                                           String desc,
                                           String reason,
                                           int sign,
                                           int amount) {
        // Builds the createEvent field set with vid and version first, all unconditional.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("vid", vid);
        params.put("version", version);
        params.put("type", type);
        params.put("total_seconds", total_seconds);
        params.put("subject", subject);
        params.put("notice_start_time", notice_start_time);
        params.put("notice_end_time", notice_end_time);
        params.put("cover", cover);
        params.put("desc", desc);
        params.put("reason", reason);
        params.put("sign", sign);
        params.put("amount", amount);
        return params;
    }

    public static ParamsCompat getEventMessage(int vid, int id) {
        // vid is always put. id is added only when positive.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("vid", vid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static ParamsCompat sendEventMessage(int vid, String msg, Media_ media) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("vid", vid);
        // msg and media are each optional, and media is sent as its toJsonObj form. With both
        // missing, only vid is sent.
        if (!TextUtils.isEmpty(msg)) {
            params.put("msg", msg);
        }
        if (media != null) {
            params.put("media", media.toJsonObj());
        }
        return params;
    }

    public static ParamsCompat getEventJoinUsers(int vid, int id, int state, String userid) {
        // id and state are added only when positive, and userid only when non-empty.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("vid", vid);
        if (id > 0) {
            params.put("id", id);
        }
        if (state > 0) {
            params.put("state", state);
        }
        if (!TextUtils.isEmpty(userid)) {
            params.put("userid", userid);
        }
        return params;
    }

    public static ParamsCompat eventUserReview(int id, int state, int version) {
        // All three values are always put, including version.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", id);
        params.put("state", state);
        params.put("version", version);
        return params;
    }

    public static ParamsCompat cancelEvent(int vid) {
        // The event id is the only key.
        return MyHTTP.newParamsCompat("vid", vid);
    }

    public static ParamsCompat eventLive(int vid, int version, int live_state) {
        // All three values are always put.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("vid", vid);
        params.put("version", version);
        params.put("live_state", live_state);
        return params;
    }

    public static ParamsCompat getEventSignUsers(int vid, int id, String userid, int... state) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("vid", vid);
        if (id > 0) {
            params.put("id", id);
        }
        // Each state value is put under the repeated key "state[]". A null or empty array adds
        // none, so (5, 0, null, 1, 2) sends vid=5, state[]=1 and state[]=2.
        if (state != null && state.length > 0) {
            for (int s : state) {
                params.put("state[]", s);
            }
        }
        if (!TextUtils.isEmpty(userid)) {
            params.put("userid", userid);
        }
        return params;
    }

    public static ParamsCompat getPayInfo(String orderType, int payType, String orderId, int amount, String product, String body, String userId) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("trade_type", "app");
        params.put("order_type", orderType);
        // payType 2 selects "wxpay", 1 selects "alipay", and anything else selects "unionpay".
        // These spellings differ from those in Pays. desc comes from body here, while Pays puts a
        // fixed literal.
        if (payType == 2) {
            params.put("pay_type", "wxpay");
        } else if (payType == 1) {
            params.put("pay_type", "alipay");
        } else {
            params.put("pay_type", "unionpay");
        }
        params.put("order_id", orderId);
        params.put("amount", amount);
        params.put("product", product);
        params.put("desc", body);
        params.put("user_id", userId);
        return params;
    }

    public static ParamsCompat getPaySucceed(
            String out_trade_no,
            String orderType, int payType, String orderId, int amount,
            String product, String body, String userId) {
        ParamsCompat params = MyHTTP.newParamsCompat();
        // out_trade_no is the only key added to the getPayInfo set. The pay_type mapping and the
        // other keys repeat getPayInfo.
        params.put("out_trade_no", out_trade_no);
        params.put("trade_type", "app");
        params.put("order_type", orderType);
        if (payType == 2) {
            params.put("pay_type", "wxpay");
        } else if (payType == 1) {
            params.put("pay_type", "alipay");
        } else {
            params.put("pay_type", "unionpay");
        }
        params.put("order_id", orderId);
        params.put("amount", amount);
        params.put("product", product);
        params.put("desc", body);
        params.put("user_id", userId);
        return params;
    }

    public static ParamsCompat getNews(String id) {
        // id is a String here, unlike getNewsUrl, which formats a numeric id.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", id);
        return params;
    }

    public static ParamsCompat comitApply(String id, String reporter, String contacts, String telephone, String items) {
        // All five fields are put unconditionally. items is passed as already-built text.
        ParamsCompat params = MyHTTP.newParamsCompat();
        params.put("id", id);
        params.put("reporter", reporter);
        params.put("contacts", contacts);
        params.put("telephone", telephone);
        params.put("items", items);
        return params;
    }
}
