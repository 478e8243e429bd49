/*
 * Builds the key/value parameter sets for the app's server calls, and formats a few share-page and
 * news links. Each request builder starts from HttpClientManager.newRequest or newRequestWithParam
 * and then calls put once per field. Many fields sit behind a sentinel test, such as a positive
 * id, a non-negative flag or a non-empty string, so a value marked unset is simply left out. Share
 * links are made with String.format, and apiUrl joins a path to the root returned by
 * ServerApi.serverUrl. Apart from the root host constant no state is kept between calls, and two
 * builders return null instead of a request.
 */
package com.weltario.miaomubao.api;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.weltario.miaomubao.net.http.HttpRequest.RequestParams;
import com.weltario.miaomubao.beans.Events;
import com.weltario.miaomubao.beans.Media_;
import com.weltario.miaomubao.beans.PQuote;
import com.weltario.miaomubao.beans.Supply;
import com.weltario.miaomubao.net.ServerApi;
import com.weltario.miaomubao.utils.JsonUtils;
import com.weltario.miaomubao.utils.ToastUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Only static builders and one static constant live here, so callers reach everything through the
 * class name and never need an instance.
 */
public class ApiRequestParams {

    /**host*/
    private final static String URL_ROOT_HOST = "https://api.nursery-market.example";

    /**
     * Sends "id" only for an index of 0 or above. For example, index 0 gives id=0, while index -3
     * gives a request with no fields at all.
     */
    public static RequestParams idIfNonNegativeParams(int index) {
        if (index >= 0) {
            return HttpClientManager.newRequestWithParam("id", index);
        } else {
            return HttpClientManager.newRequest();
        }
    }

    /**
     * The sid is put even when it is null or empty. The id is added only when positive, so 0 and
     * any negative value leave it out.
     */
    public static RequestParams sidWithOptionalId(String sid, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("sid", sid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * Both values are put as given with no range check, so a version of 0 or below still goes out.
     */
    public static RequestParams sidWithVersion(String sid, int version) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("sid", sid);
        params.put("version", version);
        return params;
    }

    /**
     * Follows the same rule as idIfNonNegativeParams: an index of 0 or above yields an "id" entry,
     * and any negative index yields an empty request.
     */
    public static RequestParams idIfNonNegative(int index) {
        if (index >= 0) {
            return HttpClientManager.newRequestWithParam("id", index);
        } else {
            return HttpClientManager.newRequest();
        }
    }

    /**
     * Builds a quote query in which every argument is optional and has its own sentinel. Ids must
     * be positive, unread and star must be above -1, and string filters must pass
     * TextUtils.isEmpty as non-empty. A call with id 0, unread -1, star 1 and all strings empty
     * puts only star=1.
     */
    public static RequestParams quoteQueryParams(int id, int unread, int star, int plantId, String createUserId,
            String pid, String sid, String beginTime, String endTime) {
        RequestParams params = HttpClientManager.newRequest();
        if (id > 0) {
            params.put("id", id);
        }
        // Any value from 0 up is sent, so 0 counts as a real filter value, while -1 or lower
        // leaves the key out.
        if (unread > -1) {
            params.put("unread", unread);
        }
        if (star > -1) {
            params.put("star", star);
        }
        if (plantId > 0) {
            params.put("plantid", plantId);
        }
        if (!TextUtils.isEmpty(createUserId)) {
            params.put("create_userid", createUserId);
        }
        if (!TextUtils.isEmpty(pid)) {
            params.put("pid", pid);
        }
        if (!TextUtils.isEmpty(sid)) {
            params.put("sid", sid);
        }
        if (!TextUtils.isEmpty(beginTime)) {
            params.put("begin_time", beginTime);
        }
        if (!TextUtils.isEmpty(endTime)) {
            params.put("end_time", endTime);
        }
        return params;
    }

    /**
     * Copies a Supply's fields into the request under their server keys. The item must not be
     * null, because its getters are called without a check. Values are put exactly as the getters
     * return them, so a null string reaches put unchanged.
     */
    public static RequestParams supplyParams(Supply item) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("sid", item.getSid());
        params.put("version", item.getVersion());
        params.put("quantity", item.getQuantity());
        params.put("price", item.getPrice());
        params.put("province", item.getProvince());
        params.put("city", item.getCity());
        params.put("district", item.getDistrict());
        params.put("crown_range", item.getCrown_range());
        params.put("postcode", item.getPostcode());
        params.put("ground_diameter", item.getGround_diameter());
        params.put("chest_diameter", item.getChest_diameter());
        params.put("height", item.getHeight());
        // plant_state is the only conditional field in this builder and goes out only when it is
        // positive.
        if (item.getPlant_state() > 0) {
            params.put("plant_state", item.getPlant_state());
        }
        params.put("remark", item.getRemark());
        params.put("media", item.getMedia());
        params.put("unit", item.getUnit());
        return params;
    }

    /**
     * A null item yields an empty request rather than an exception. Otherwise the item's id is
     * sent under the key "vid", not "id".
     */
    public static RequestParams eventVersionParams(Events item) {
        RequestParams params = HttpClientManager.newRequest();
        if (item != null) {
            params.put("vid", item.getId());
            params.put("version", item.getVersion()); // 版本
        }
        return params;
    }

    /**
     * Unlike idIfNonNegativeParams, the id is always sent here, even when it is negative.
     */
    public static RequestParams idOnlyParams(int id) {
        return HttpClientManager.newRequestWithParam("id", id);
    }

    public static RequestParams accountParam(String account) {
        return HttpClientManager.newRequestWithParam("account", account);
    }

    public static RequestParams gidParams(int gid) {
        return HttpClientManager.newRequestWithParam("gid", gid);
    }

    /**
     * Paging and filter query. page is sent only from 2 up, filter only when positive, unread and
     * close when 0 or above, plantId when positive, and the times when non-empty. For example,
     * page 1, filter 0, unread 0 and close -1 give just unread=0.
     */
    public static RequestParams pageFilterParams(int page, int filter, int unread, int close, int plantId,
            String beginTime, String endTime) {
        RequestParams params = HttpClientManager.newRequest();
        if (page > 1) {
            params.put("page", page); // 页码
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
        if (plantId > 0) {
            params.put("plantid", plantId);
        }
        if (!TextUtils.isEmpty(beginTime)) {
            params.put("begin_time", beginTime);
        }
        if (!TextUtils.isEmpty(endTime)) {
            params.put("end_time", endTime);
        }
        return params;
    }

    /**
     * Edit request for an existing supply. Most fields are always put. plant_state needs a
     * positive value and media needs a non-empty array, while regional is put even when it is null
     * or empty.
     */
    public static RequestParams supplyUpdateParams(String sid, int version, String quantity, double price,
            String province, String city, String district, int crownRange, int groundDiameter, int chestDiameter,
            int height, int plantState, String remark, String postcode, JSONArray media, int commission, int amount,
            JSONArray regional) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("sid", sid);
        params.put("version", version);
        params.put("quantity", quantity);
        // The cast drops the fraction by rounding toward zero: 12.9 becomes 12 and -1.5 becomes
        // -1. Prices therefore leave this builder as whole numbers only.
        params.put("price", (int) price);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("crown_range", crownRange);
        params.put("ground_diameter", groundDiameter);
        params.put("chest_diameter", chestDiameter);
        params.put("height", height);
        if (plantState > 0) {
            params.put("plant_state", plantState);
        }
        params.put("remark", remark);
        params.put("postcode", postcode);
        // The JSONArray object itself is put here, not its toString text, unlike the location and
        // message builders further down.
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        params.put("commission", commission);
        params.put("amount", amount);
        params.put("regional", regional);
        return params;
    }

    /**
     * Both fields always go out, with no range check on either.
     */
    public static RequestParams idVersionParams(int id, int version) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id); // 表ID
        params.put("version", version); // 版本号
        return params;
    }

    /**
     * A seq of 0 is sent, and any negative seq gives an empty request.
     */
    public static RequestParams seqParams(int seq) {
        RequestParams params = HttpClientManager.newRequest();
        if (seq >= 0) {
            params.put("seq", seq);
        }
        return params;
    }

    /**
     * The three director fields are always sent as empty strings, so this registration never
     * carries director data; enterpriseUpdateParams is the builder that can fill them.
     */
    public static RequestParams enterpriseRegisterParams(String enterprise, String licenceNo, String licencePic, String contact, String ePhone) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("enterprise", enterprise); // 企业名称
        params.put("licence_no", licenceNo); // 营业执照编号
        params.put("licence_pic", licencePic); // 营业执照图片
        params.put("director_name", ""); // 负责人姓名
        params.put("director_id", ""); // 负责人身份证号
        params.put("director_pic", ""); // 负责人身份证图片
        params.put("contact", contact); // 联系人
        params.put("telephone", ePhone); // 联系电话
        return params;
    }

    public static RequestParams idParams(int id) {
        return HttpClientManager.newRequestWithParam("id", id);
    }

    /**
     * The id is a long and is put only when it is 0 or above. sessionid and reverse are always
     * put, whatever their values.
     */
    public static RequestParams sessionMessagesParams(String sessionId, long id, int reverse) {
        RequestParams params = HttpClientManager.newRequest();
        if (id >= 0L) {
            params.put("id", id);
        }
        params.put("sessionid", sessionId);
        params.put("reverse", reverse);
        return params;
    }

    /**
     * Uses the same keys as eventCreateParams, with vid and version first. No argument is checked,
     * so empty or null strings are passed to put as they are.
     */
    public static RequestParams eventUpdateParams(int vid, int version, int eventType, long totalSeconds, String subject,
            String startTime, String endTime, String cover, String eventInfo, String reason, int isNotice, int tryNum) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("vid", vid);
        params.put("version", version);
        params.put("type", eventType); // 动态类型
        params.put("total_seconds", totalSeconds); // 直播限制时长
        params.put("subject", subject); // 任务主题
        params.put("notice_start_time", startTime); // 预告开始时间
        params.put("notice_end_time", endTime); // 预告结束时间
        params.put("cover", cover);
        params.put("desc", eventInfo); // 任务描述
        params.put("reason", reason); // 申请原由
        params.put("sign", isNotice); // 是否允许预告
        params.put("amount", tryNum); // 直播试用段数
        return params;
    }

    /**
     * Sends the id with no sentinel, giving the same single entry as idOnlyParams and idParams.
     */
    public static RequestParams idValueParams(int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id);
        return params;
    }

    // the frm query value is left as a literal %s placeholder
    public static String userProfileUrl(String userId) {
        // Both the path segment and f_id take the same userId, so an id such as u1 appears twice
        // in the result. String.format runs only once, so a second format call is needed to fill
        // frm.
        return String.format("http://m.nursery-market.example/transmit/user/%s.html?f_id=%s&isapp=1&frm=%s", userId, userId, "%s");
    }

    /**
     * Group edit request. gid and desc are always put, and avatar and cover only when non-empty.
     * Tags are read from the varargs in one of two ways, depending on how many values were passed.
     */
    public static RequestParams groupUpdateParams(int gid, String desc, String avatar, String cover, String... tags) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("desc", desc);
        if (!TextUtils.isEmpty(avatar)) {
            params.put("avatar", avatar);
        }
        if (!TextUtils.isEmpty(cover)) {
            params.put("cover", cover);
        }
        int length = tags.length;
        // index starts at 0 and is advanced only by the multi-value loop below; the single-value
        // branch never reads it.
        int index = 0;
        // With two or more values, each non-empty value becomes its own repeated "tag" entry. A
        // zero-length varargs call adds no tag.
        if (length > 1) {
            int tagCount = tags.length;
            for (; index < tagCount; index++) {
                String tag = tags[index];
                // Null or empty entries are skipped, so tags a, "" and b lead to exactly two put
                // calls, for a and b.
                if (!TextUtils.isEmpty(tag)) {
                    params.put("tag", tag);
                }
            }
        } else if (length == 1) {
            // a single value may hold a JSON array of tags
            try {
                // If the single value parses as JSON array text, each non-empty element is put as
                // a tag. For example, the text ["shrub","","pine"] yields the tags shrub and pine.
                JSONArray array = new JSONArray(tags[0]);
                if (!JsonUtils.isEmpty(array)) {
                    for (int i = 0; i < array.length(); i++) {
                        String string = array.getString(i);
                        if (!TextUtils.isEmpty(string)) {
                            params.put("tag", string);
                        }
                    }
                } else {
                    // When JsonUtils.isEmpty reports the parsed array empty, the raw text is put
                    // as the only tag instead.
                    params.put("tag", tags[0]);
                }
            } catch (JSONException e) {
                // A value that is not JSON array text, such as plain shrub, throws while parsing
                // and is then put unchanged as one tag; the stack trace is only printed.
                e.printStackTrace();
                params.put("tag", tags[0]);
            }
        }
        return params;
    }

    /**
     * pid is sent as given, with no empty check.
     */
    public static RequestParams pidParams(String pid) {
        return HttpClientManager.newRequestWithParam("pid", pid);
    }

    /**
     * id is formatted with %d and userId fills f_id. The frm slot receives the two-character
     * string %s, so the result still holds one placeholder for a later format call.
     */
    public static String eventShareUrl(int id, String userId) {
        return String.format("http://m.nursery-market.example/transmit/event/%d.html?f_id=%s&isapp=1&frm=%s", Integer.valueOf(id),
                userId, "%s");
    }

    /**
     * Enterprise update request. Director name, id and picture are each added only when non-empty,
     * and every other field is always put. status is sent under the key property.
     */
    public static RequestParams enterpriseUpdateParams(int groupId, String enterprise, String licenseNo, String licenseUrl, String directorName, String directorId, String directorPic,
            String contact, String telephone, int status) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", groupId); // 俱乐部id
        params.put("enterprise", enterprise); // 企业名称
        params.put("licence_no", licenseNo); //营业执照编号
        params.put("licence_pic", licenseUrl); // 营业执照
        if (!TextUtils.isEmpty(directorName)) {
            params.put("director_name", directorName); // 负责人姓名
        }
        if (!TextUtils.isEmpty(directorId)) {
            params.put("director_id", directorId); // 负责人身份证号
        }
        if (!TextUtils.isEmpty(directorPic)) {
            params.put("director_pic", directorPic); // 负责人身份证图片
        }
        params.put("contact", contact); // 联系人
        params.put("telephone", telephone); // 联系电话
        params.put("property", status); // 企业性质
        return params;
    }

    /**
     * Produces the same single sessionid entry as sessionParams.
     */
    public static RequestParams sessionIdParams(String sessionId) {
        return HttpClientManager.newRequestWithParam("sessionid", sessionId);
    }

    /**
     * Has the same layout as eventShareUrl but uses the bbs path. For example, id 7 and user u1
     * put 7 in the path and u1 in f_id, and frm stays as %s.
     */
    public static String bbsShareUrl(int id, String userId) {
        return String.format("http://m.nursery-market.example/transmit/bbs/%d.html?f_id=%s&isapp=1&frm=%s", Integer.valueOf(id),
                userId, "%s");
    }

    /**
     * Both values are always put, with no range check.
     */
    public static RequestParams gidJoinParams(int gid, int join) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("join", join);
        return params;
    }

    /**
     * Each id is turned into a decimal string and put under the same key id, one call per element.
     * For example, ids 3 and 5 lead to put("id","3") and then put("id","5"). A null array or no
     * arguments gives an empty request.
     */
    public static RequestParams idsParams(int... ids) {
        RequestParams params = HttpClientManager.newRequest();
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                params.put("id", "" + id);
            }
        }
        return params;
    }

    /**
     * The sid string fills the path slot and userId fills f_id, with frm again left as %s.
     */
    public static String supplyShareUrl(String sid, String userId) {
        return String.format("http://m.nursery-market.example/transmit/supply/%s.html?f_id=%s&isapp=1&frm=%s", sid, userId, "%s");
    }

    /**
     * All three values always go out, including userId when it is null.
     */
    public static RequestParams gidTypeUserParams(int gid, int type, String userId) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("type", type); // 类型
        params.put("userid", userId); // 用户id
        return params;
    }

    /**
     * The reason argument is sent under the key review, not reason.
     */
    public static RequestParams gidTidReviewParams(int gid, int tid, String reason) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid); // 俱乐部ID
        params.put("tid", tid); // 话题ID
        params.put("review", reason);
        return params;
    }

    /**
     * The Integer id passes through %s, which prints the same decimal digits that %d would.
     */
    public static String topicShareUrl(int id, String userId) {
        return String.format("http://m.nursery-market.example/transmit/topic/%s.html?f_id=%s&isapp=1&frm=%s", Integer.valueOf(id),
                userId, "%s");
    }

    /**
     * Both values are always put.
     */
    public static RequestParams gidPrivacyParams(int gid, int privacy) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("privacy", privacy);
        return params;
    }

    /**
     * Works like gidTidReviewParams with an added id, which is always sent, even when 0.
     */
    public static RequestParams gidTidIdReviewParams(int gid, int tid, int id, String reason) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid); // 俱乐部ID
        params.put("tid", tid); // 话题ID
        params.put("id", id); // 回复ID
        params.put("review", reason);
        return params;
    }

    /**
     * Unlike userProfileUrl, the viewed user and the sharer can differ here: userId fills the path
     * and fromId fills f_id.
     */
    public static String userShareUrl(String userId, String fromId) {
        return String.format("http://m.nursery-market.example/transmit/user/%s.html?f_id=%s&isapp=1&frm=%s", userId, fromId, "%s");
    }

    /**
     * Both picture arguments are put as given, with no check for null or empty values.
     */
    public static RequestParams idCardParams(String familyName, String idNo, String pathname, String pathname2) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("family_name", familyName); // 姓名
        params.put("id_no", idNo); // 身份证号
        params.put("id_pic", pathname);
        params.put("id_pic2", pathname2);
        return params;
    }

    public static RequestParams sessionParams(String sessionId) {
        return HttpClientManager.newRequestWithParam("sessionid", sessionId);
    }

    /**
     * Returns a request holding only sid; sidOnlyParams, sidValueParams, sidQueryParams and
     * several others build the same entry.
     */
    public static RequestParams sidParams(String sid) {
        return HttpClientManager.newRequestWithParam("sid", sid);
    }

    /**
     * contact and telephone always go out, and enterprise and business only when non-empty.
     * business is sent under the key remark.
     */
    public static RequestParams contactParams(String contact, String telephone, String enterprise, String business) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("contact", contact); // 联系人
        params.put("telephone", telephone); // 联系电话
        if (!TextUtils.isEmpty(enterprise)) {
            params.put("enterprise", enterprise); // 企业名称
        }
        if (!TextUtils.isEmpty(business)) {
            params.put("remark", business);
        }
        return params;
    }

    public static RequestParams sidOnlyParams(String sid) {
        return HttpClientManager.newRequestWithParam("sid", sid);
    }

    /**
     * Builds an absolute API URL from a path relative to URL_ROOT_HOST (or the
     * server setting, see ServerApi.serverUrl). Only the path's own
     * whitespace is trimmed.
     */
    public static String apiUrl(String path) {
        // serverUrl is asked on every call with URL_ROOT_HOST as its argument, so no root is
        // cached in this class.
        final String root = ServerApi.serverUrl(URL_ROOT_HOST);
        String url;
        // A null or empty path gives the root alone as the URL, and a debug log line is written.
        if (TextUtils.isEmpty(path)) {
            Log.d("---------", "url may be wrong...");
            url = root + "";
        } else if (!path.startsWith("/")) {
            Log.d("---------", "url may be forget start with '/' ...");
            // A path such as user/info gets a slash inserted, giving root/user/info.
            url = root + "/" + path.trim();
        } else {
            // A path such as /user/info with trailing spaces is trimmed and then appended directly
            // to the root.
            url = root + path.trim();
        }
        return url;
    }

    /**
     * Delegates to apiUrl without changing the path.
     */
    public static String buildUrl(String path) {
        return apiUrl(path);
    }

    /**
     * Location edit request. id, coordinates, name, address fields and area are always put. media
     * is put as its JSON text only when non-empty, and postcode is sent even when empty, unlike in
     * locationCreateParams.
     */
    public static RequestParams locationUpdateParams(int id, double longitude, double latitude, String name, JSONArray media,
            String province, String city, String district, String postcode, String address, float area) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id);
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

    /**
     * Delegates to gidTidParams, so both methods give the same gid and tid entries.
     */
    public static RequestParams gidTidPairParams(int gid, int tid) {
        return gidTidParams(gid, tid);
    }

    public static RequestParams gidTidParams(int gid, int tid) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid); // 俱乐部ID
        params.put("tid", tid);
        return params;
    }

    // returns null when no user id is given
    public static RequestParams userIdOptionalIdParams(int id, String userId) {
        // userid is set first, and id is added only when positive. Without a userid, no request
        // object is created at all.
        if (!TextUtils.isEmpty(userId)) {
            RequestParams params = HttpClientManager.newRequestWithParam("userid", userId);
            if (id > 0) {
                params.put("id", id);
            }
            return params;
        }
        return null;
    }

    /**
     * Spec-only supply update. plant_state is put only when positive; everything else, including
     * version and unit, is always put.
     */
    public static RequestParams supplySpecParams(String sid, String quantity, int crownRange, int groundDiameter,
            int chestDiameter, int height, int plantState, String remark, int version, String unit) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("sid", sid);
        params.put("quantity", quantity);
        params.put("crown_range", crownRange);
        params.put("ground_diameter", groundDiameter);
        params.put("chest_diameter", chestDiameter);
        params.put("height", height);
        if (plantState > 0) {
            params.put("plant_state", plantState);
        }
        params.put("remark", remark);
        params.put("version", version);
        params.put("unit", unit);
        return params;
    }

    /**
     * All three values are always put.
     */
    public static RequestParams liveStateParams(int vid, int version, int liveState) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("vid", vid);
        params.put("version", version);
        params.put("live_state", liveState);
        return params;
    }

    /**
     * id is added only when positive, while filter is always put, even when negative.
     */
    public static RequestParams idFilterParams(int id, int filter) {
        RequestParams params = HttpClientManager.newRequest();
        if (id > 0) {
            params.put("id", id);
        }
        params.put("filter", filter);
        return params;
    }

    /**
     * Project edit request. pid, version, project name, close_time and state always go out. Region
     * fields, postcode and media go out only when non-empty, and the three numeric terms only when
     * positive. media here is a string put as it is, not a JSONArray.
     */
    public static RequestParams projectParams(String pid, int version, String project, String adminArea, String locality, String subAdminArea, String postcode,
            String closeTime, String media, int invoiceType, int payment, int priceTerms, int state) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("pid", pid); // 项目ID
        params.put("version", version); // 版本号
        params.put("project", project); // 项目名称
        if (!TextUtils.isEmpty(adminArea)) {
            params.put("province", adminArea); // 省
        }
        if (!TextUtils.isEmpty(locality)) {
            params.put("city", locality); // 市
        }
        if (!TextUtils.isEmpty(subAdminArea)) {
            params.put("district", subAdminArea); // 区
        }
        if (!TextUtils.isEmpty(postcode)) {
            params.put("postcode", postcode); // 邮编
        }
        params.put("close_time", closeTime); // 关闭时间
        if (!TextUtils.isEmpty(media)) {
            params.put("media", media); // 项目图片
        }
        if (invoiceType > 0) {
            params.put("invoice_type", invoiceType); // 发票要求
        }
        if (payment > 0) {
            params.put("payment", payment); // 支付方式
        }
        if (priceTerms > 0) {
            params.put("price_terms", priceTerms); // 价格条款
        }
        params.put("state", state); // 项目状态
        return params;
    }

    /**
     * All three values are always put, with no checks.
     */
    public static RequestParams idStateVersionParams(int id, int state, int version) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id); // 表ID
        params.put("state", state); // 状态
        params.put("version", version); // 版本号
        return params;
    }

    /**
     * The filter goes out under the key id, and only when it is 0 or above. userid is always put.
     */
    public static RequestParams userIdFilterParams(int filter, String userId) {
        RequestParams params = HttpClientManager.newRequest();
        if (filter >= 0) {
            params.put("id", filter);
        }
        params.put("userid", userId);
        return params;
    }

    /**
     * Upload request holding the file and a vcode computed by ToastUtils.getFileSha1. If that call
     * throws, the file entry is never reached, so the request comes back without vcode or file,
     * and the error is only printed.
     */
    public static RequestParams uploadFileParams(File file) {
        RequestParams params = HttpClientManager.newRequest();
        try {
            // The hash is computed before the file is put, so a failure here skips the next line
            // and leaves no file entry.
            params.put("vcode", ToastUtils.getFileSha1(file));
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return params;
    }

    public static RequestParams cardNoParams(String cardNo) {
        return HttpClientManager.newRequestWithParam("cardno", cardNo);
    }

    /**
     * Event search query. sortby, order, tag and the two times are always put, even when empty or
     * null. page goes out only from 2 up, and live_state and state only when 0 or above.
     */
    public static RequestParams eventSearchParams(String sortBy, int order, int page, int liveState, String tags,
            String startTime, String endTime, int state) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("sortby", sortBy);
        params.put("order", order);
        if (page > 1) {
            params.put("page", page); // 页码
        }
        if (liveState >= 0) {
            params.put("live_state", liveState);
        }
        params.put("tag", tags); // 标签
        params.put("begin_time", startTime); // 开始时间
        params.put("end_time", endTime); // 结束时间
        if (state >= 0) {
            params.put("state", state);
        }
        return params;
    }

    /**
     * Wraps the path in a File and defers to uploadFileParams, so the same hashing and failure
     * behaviour applies.
     */
    @Deprecated
    public static RequestParams uploadFilePathParams(String localPathname) {
        return uploadFileParams(new File(localPathname));
    }

    public static RequestParams tagParams(String tag) {
        return HttpClientManager.newRequestWithParam("tag", tag);
    }

    /**
     * Each non-empty user id is put under userid in argument order. With no arguments, or only
     * empty ones, the request is empty.
     */
    public static RequestParams userIdsParams(String... userIds) {
        RequestParams params = HttpClientManager.newRequest();
        for (String userId : userIds) {
            if (!TextUtils.isEmpty(userId)) {
                params.put("userid", userId);
            }
        }
        return params;
    }

    public static RequestParams userIdPutParams(String userId) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("userid", userId);
        return params;
    }

    /**
     * The number goes under the key moblie, the same key the login, code and register builders
     * here use.
     */
    public static RequestParams mobileParams(String mobile) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile);
        return params;
    }

    /**
     * id and filter are each sent when 0 or above, and userid when non-empty. All three can be
     * absent, which gives an empty request.
     */
    public static RequestParams userIdAndFilterParams(int id, String userId, int filter) {
        RequestParams params = HttpClientManager.newRequest();
        if (id >= 0) {
            params.put("id", id);
        }
        if (!TextUtils.isEmpty(userId)) {
            params.put("userid", userId);
        }
        if (filter >= 0) {
            params.put("filter", filter);
        }
        return params;
    }

    public static RequestParams mobileCodeParams(String mobile, String code) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile);
        params.put("code", code);
        return params;
    }

    public static RequestParams mobileOnlyParams(String mobile) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile);
        return params;
    }

    /**
     * Works like pageFilterParams, with two differences: page is sent from 1 up, and filter always
     * goes out because a negative filter is replaced by 5. For example, page 1 and filter -1 give
     * page=1 and filter=5.
     */
    public static RequestParams pageFilterDefaultParams(int page, int filter, int unread, int close, int plantId,
            String beginTime, String endTime) {
        RequestParams params = HttpClientManager.newRequest();
        if (page > 0) {
            params.put("page", page); // 页码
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
        if (plantId > 0) {
            params.put("plantid", plantId);
        }
        if (!TextUtils.isEmpty(beginTime)) {
            params.put("begin_time", beginTime);
        }
        if (!TextUtils.isEmpty(endTime)) {
            params.put("end_time", endTime);
        }
        return params;
    }

    /**
     * The argument is sent under the key followed_userid.
     */
    public static RequestParams followedUserParams(String fromId) {
        return HttpClientManager.newRequestWithParam("followed_userid", fromId);
    }

    public static RequestParams idSingleParams(int id) {
        return HttpClientManager.newRequestWithParam("id", id);
    }

    /**
     * Uses the same rules as userIdAndFilterParams: id and filter from 0 up, and userid when
     * non-empty.
     */
    public static RequestParams idUserIdFilterParams(int id, String userId, int filter) {
        RequestParams params = HttpClientManager.newRequest();
        if (id >= 0) {
            params.put("id", id);
        }
        if (!TextUtils.isEmpty(userId)) {
            params.put("userid", userId);
        }
        if (filter >= 0) {
            params.put("filter", filter);
        }
        return params;
    }

    /**
     * Passes each sign-in field through unchanged, sex as an int and the rest as strings. Nothing
     * is checked or skipped.
     */
    public static RequestParams wechatLoginParams(String accessToken, String expiresIn, String refreshToken, String scope, String openId, String nickname, int sex, String province,
            String city, String country, String headImgUrl, String privilege, String unionId) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("access_token", accessToken);
        params.put("expires_in", expiresIn);
        params.put("refresh_token", refreshToken);
        params.put("scope", scope);
        params.put("openid", openId);
        params.put("nickname", nickname);
        params.put("sex", sex);
        params.put("province", province);
        params.put("city", city);
        params.put("country", country);
        params.put("headimgurl", headImgUrl);
        params.put("privilege", privilege);
        params.put("unionid", unionId);
        return params;
    }

    /**
     * Latitude and longitude are always put, with no range checks.
     */
    public static RequestParams location(double latitude, double longitude) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        return params;
    }

    /**
     * gid and userid are always put, and id only when positive.
     */
    public static RequestParams gidUserIdParams(int gid, String userId, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("userid", userId);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static RequestParams sidValueParams(String sid) {
        return HttpClientManager.newRequestWithParam("sid", sid);
    }

    public static RequestParams idOnlyValueParams(int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id);
        return params;
    }

    /**
     * Gives the same output as sidWithOptionalId.
     */
    public static RequestParams sidOptionalIdParams(String sid, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("sid", sid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * gid is always put, and id only when positive.
     */
    public static RequestParams gidOptionalIdParams(int gid, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static RequestParams vidParams(int vid) {
        return HttpClientManager.newRequestWithParam("vid", vid);
    }

    /**
     * The mobile number goes under moblie, and code and oauth2 are put unchecked.
     */
    public static RequestParams smsLoginParams(String mobile, String code, String oauth2) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile); // 手机
        params.put("code", code); // 验证码
        params.put("oauth2", oauth2);
        return params;
    }

    public static RequestParams sidQueryParams(String sid) {
        return HttpClientManager.newRequestWithParam("sid", sid);
    }

    /**
     * vid is always put. id and state are added only when positive, and userid only when
     * non-empty, so a state of 0 leaves the state key out.
     */
    public static RequestParams vidStateUserParams(int vid, int id, int state, String userId) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("vid", vid); // 订阅ID
        if (id > 0) {
            params.put("id", id); // 动态ID
        }
        if (state > 0) {
            params.put("state", state); // 状态
        }
        if (!TextUtils.isEmpty(userId)) {
            params.put("userid", userId); // 用户ID
        }
        return params;
    }

    /**
     * The password is sent under the key passwd, next to the number under moblie.
     */
    public static RequestParams mobilePasswordParams(String mobile, String password) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile); // 手机
        params.put("passwd", password); // 密码
        return params;
    }

    public static RequestParams sidDetailParams(String sid) {
        return HttpClientManager.newRequestWithParam("sid", sid);
    }

    /**
     * The index goes out under the key id, and only when it is positive.
     */
    public static RequestParams vidOptionalIdParams(int vid, int index) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("vid", vid);
        if (index > 0) {
            params.put("id", index);
        }
        return params;
    }

    public static RequestParams userIdValueParams(String userId) {
        return HttpClientManager.newRequestWithParam("userid", userId);
    }

    public static RequestParams vidOnlyParams(int vid) {
        return HttpClientManager.newRequestWithParam("vid", vid);
    }

    /**
     * Works like vidStateUserParams but accepts several states, each put under the key state[]
     * with a separate call. A null or empty states array sends none, and a state of 0 is still
     * sent.
     */
    public static RequestParams vidStatesUserParams(int vid, int id, String userId, int... states) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("vid", vid); // 订阅ID
        if (id > 0) {
            params.put("id", id); // 动态ID
        }
        if (states != null && states.length > 0) {
            for (int i = 0; i < states.length; i++) {
                params.put("state[]", states[i]); // 状态
            }
        }
        if (!TextUtils.isEmpty(userId)) {
            params.put("userid", userId); // 用户ID
        }
        return params;
    }

    public static RequestParams tagOnlyParams(String tag) {
        return HttpClientManager.newRequestWithParam("tag", tag);
    }

    public static RequestParams gidValueParams(int gid) {
        return HttpClientManager.newRequestWithParam("gid", gid);
    }

    /**
     * The state argument goes out under live_state, not state, and only when it is 0 or above.
     * create_userid is always put.
     */
    public static RequestParams createdUserSearchParams(String sortBy, int order, int page, int state, String tags, String startTime, String endTime, String creator) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("sortby", sortBy);
        params.put("order", order);
        if (page > 1) {
            params.put("page", page); // 页码
        }
        if (state >= 0) {
            params.put("live_state", state); // 状态
        }
        params.put("tag", tags); // 标签
        params.put("begin_time", startTime); // 开始时间
        params.put("end_time", endTime); // 结束时间
        params.put("create_userid", creator); // 创建者
        return params;
    }

    /**
     * Uses the same rule as idIfNonNegativeParams: an id entry for 0 and above, and an empty
     * request otherwise.
     */
    public static RequestParams idIfValidOnly(int index) {
        if (index >= 0) {
            return HttpClientManager.newRequestWithParam("id", index);
        } else {
            return HttpClientManager.newRequest();
        }
    }

    /**
     * The id here is a string, and all five fields go out unchecked.
     */
    public static RequestParams reportParams(String id, String reporter, String contacts, String telephone, String items) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id);
        params.put("reporter", reporter); // 投诉人
        params.put("contacts", contacts); // 联系人
        params.put("telephone", telephone); // 联系电话
        params.put("items", items); // 投诉内容
        return params;
    }

    public static RequestParams gidValueParams2(int gid) {
        return HttpClientManager.newRequestWithParam("gid", gid);
    }

    public static RequestParams gidTopicParams(int gid, int tid) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("tid", tid);
        return params;
    }

    /**
     * id and wmsg are always put, and to_userid only when non-empty.
     */
    public static RequestParams idMessageParams(int id, String message, String toUserId) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id);

        params.put("wmsg", message); // 消息内容

        if (!TextUtils.isEmpty(toUserId)) {
            params.put("to_userid", toUserId);
        }
        return params;
    }

    public static RequestParams gidOnlyParams(int gid) {
        return HttpClientManager.newRequestWithParam("gid", gid);
    }

    /**
     * pid is always put. Each element of the array is put as a decimal string under id, and a null
     * or empty array adds nothing.
     */
    public static RequestParams pidIdsParams(String pid, int[] array) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("pid", pid);
        if (array != null && array.length > 0) {
            for (int anArray : array) {
                params.put("id", "" + anArray);
            }
        }
        return params;
    }

    /**
     * Topic reply request. media is sent as JSON text, or as the literal [] when JsonUtils.isEmpty
     * reports the array empty, so the media key is always present. to_userid and the other fields
     * are always put.
     */
    public static RequestParams gidTopicTypeContent(int gid, int tid, String toId, String wmsg, String address, double longitude, double latitude, JSONArray patchs) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid); // 俱乐部ID
        params.put("tid", tid); // 话题ID
        params.put("to_userid", toId);
        params.put("content", wmsg);
        params.put("address", address);
        params.put("longitude", longitude);
        params.put("latitude", latitude);

        if (!JsonUtils.isEmpty(patchs)) {
            params.put("media", patchs.toString());
        } else {
            params.put("media", "[]");
        }
        return params;
    }

    /**
     * type is skipped only when it is exactly 0, and state only when it is exactly -1, so a state
     * of -2 is still sent. id must be positive to be sent.
     */
    public static RequestParams gidTypeStateParams(int gid, int type, int state, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        if (type != 0) {
            params.put("type", type); // 类型
        }
        if (state != -1) {
            params.put("state", state); // 状态
        }
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * Uses the same element loop as idsParams, but takes a plain array instead of varargs.
     */
    public static RequestParams idArrayParams(int[] intArray) {
        RequestParams params = HttpClientManager.newRequest();
        if (intArray != null && intArray.length > 0) {
            for (int anInt : intArray) {
                params.put("id", "" + anInt);
            }
        }
        return params;
    }

    /**
     * url is always put, and title only when non-empty.
     */
    public static RequestParams urlTitleParams(String url, String title) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("url", url);
        if (!TextUtils.isEmpty(title)) {
            params.put("title", title);
        }
        return params;
    }

    /**
     * gid and tid are always put, and id only when positive.
     */
    public static RequestParams gidTidIdParams(int gid, int tid, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid); // 俱乐部ID
        params.put("tid", tid); // 话题ID
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * The item must not be null, because getId is called on it directly.
     */
    public static RequestParams quoteIdParams(PQuote item) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", item.getId());
        return params;
    }

    /**
     * media is always present, either as its JSON text or as []. address is added only when
     * non-empty.
     */
    public static RequestParams publishMessageParams(String wmsg, int type, double longitude, double latitude, JSONArray media, String address) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("wmsg", wmsg);
        params.put("type", type);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media.toString());
        } else {
            params.put("media", "[]");
        }
        if (!TextUtils.isEmpty(address)) {
            params.put("address", address);
        }
        return params;
    }

    /**
     * id is added only when positive, so 0 gives an empty request.
     */
    public static RequestParams idOptionalParams(int id) {
        RequestParams params = HttpClientManager.newRequest();
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static RequestParams idIntParams(int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id);
        return params;
    }

    /**
     * Event creation request with the same keys as eventUpdateParams minus vid and version; every
     * value is put unchecked.
     */
    public static RequestParams eventCreateParams(int eventType, long totalSeconds, String subject,
            String startTime, String endTime, String cover, String eventInfo, String reason, int isNotice, int tryNum) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("type", eventType); // 动态类型
        params.put("total_seconds", totalSeconds); // 直播限制时长
        params.put("subject", subject); // 任务主题
        params.put("notice_start_time", startTime); // 预告开始时间
        params.put("notice_end_time", endTime); // 预告结束时间
        params.put("cover", cover);
        params.put("desc", eventInfo); // 任务描述
        params.put("reason", reason); // 申请原由
        params.put("sign", isNotice); // 是否允许预告
        params.put("amount", tryNum); // 直播试用段数
        return params;
    }

    /**
     * switch is always put, and id only when positive.
     */
    public static RequestParams idSwitchParams(int id, int switchValue) {
        RequestParams params = HttpClientManager.newRequest();
        if (id > 0) {
            params.put("id", id);
        }
        params.put("switch", switchValue);
        return params;
    }

    /**
     * Toggles the star flag: a current value of 1 sends 0, and any other value, such as 0 or 2,
     * sends 1. The item must not be null.
     */
    public static RequestParams quoteStarToggleParams(PQuote item) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", item.getId());
        params.put("star", item.getStar() == 1 ? 0 : 1);
        return params;
    }

    /**
     * Group creation request. name, type, privacy and join are always put, and desc, avatar and
     * cover only when non-empty. Tags are limited by the loop below.
     */
    public static RequestParams groupParams(String name, @Nullable String desc, @Nullable String avatar, @Nullable String cover, int type, int privacy, int join, String... tags) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("name", name); // 俱乐部名称
        if (!TextUtils.isEmpty(desc)) {
            params.put("desc", desc); // 俱乐部简介
        }
        if (!TextUtils.isEmpty(avatar)) {
            params.put("avatar", avatar);
        }
        if (!TextUtils.isEmpty(cover)) {
            params.put("cover", cover);
        }

        // tagCount counts the tags actually put, not the tags seen, so empty entries do not use up
        // the limit.
        int tagCount = 0;
        for (String tag : tags) {
            if (!TextUtils.isEmpty(tag)) {
                // The check runs before the increment, so tags are put while tagCount is 0 to 3,
                // which means at most four tags go out. With five non-empty tags, the fifth sees
                // tagCount 4 and ends the loop.
                if (tagCount > 3) {
                    break;
                } else {
                    tagCount++;
                    params.put("tag", tag); // 标签
                }
            }
        }

        params.put("type", type); // 俱乐部类型
        params.put("privacy", privacy); // 隐私状态
        params.put("join", join); // 加入方式类型
        return params;
    }

    /**
     * The id is taken as a string and put as it is.
     */
    public static RequestParams idStringOnlyParams(String id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id);
        return params;
    }

    /**
     * nickname is added only when non-empty. mobile, code and passwd are always put.
     */
    public static RequestParams registerParams(String mobile, String code, @Nullable String nickname, String passwd) { // 用户注册
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile); // 手机
        params.put("code", code); // 验证码
        if (!TextUtils.isEmpty(nickname)) {
            params.put("nickname", nickname);
        }
        params.put("passwd", passwd); // 密码
        return params;
    }

    public static RequestParams gidNamePictureParams(int gid, String name, String picture) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("name", name);
        params.put("picture", picture);
        return params;
    }

    /**
     * The content string goes out under the key id.
     */
    public static RequestParams idContentParams(String content) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", content);
        return params;
    }

    public static RequestParams followRemarkParams(String userId, String remark) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("followed_userid", userId);
        params.put("remark", remark); // 备注
        return params;
    }

    /**
     * The request starts with gid already set, and reason is added only when non-empty.
     */
    public static RequestParams reasonParams(int gid, String reason) {
        RequestParams params = HttpClientManager.newRequestWithParam("gid", gid);
        if (!TextUtils.isEmpty(reason)) {
            params.put("reason", reason); // 原因
        }
        return params;
    }

    /**
     * tag is always put. The filter is sent as a decimal string under id when it is 0 or above.
     */
    public static RequestParams tagIdParams(String tag, int filter) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("tag", tag);
        if (filter >= 0) {
            params.put("id", "" + filter);
        }
        return params;
    }

    /**
     * Both values are always put.
     */
    public static RequestParams mobileActionParams(String mobile, int action) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile); // 手机号
        params.put("action", action); // 行为
        return params;
    }

    /**
     * All four values are put unchecked, and expires is sent as a string.
     */
    public static RequestParams gidEmblemParams(int gid, String userId, int emblemId, String expires) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("userid", userId);
        params.put("emblemid", emblemId);
        params.put("expires", expires);
        return params;
    }

    /**
     * Fills the path with id through %d and puts userId in the userid query. Unlike the share
     * links, no frm placeholder remains.
     */
    public static String newsUrl(int id, String userId) {
        return String.format("http://m.nursery-market.example/news/%d.html?userid=%s", Integer.valueOf(id), userId);
    }

    /**
     * All three values are always put.
     */
    public static RequestParams mobileCodePasswordParams(String mobile, String code, String password) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile);
        params.put("code", code);
        params.put("passwd", password);
        return params;
    }

    /**
     * Works like gidTopicTypeContent without tid and to_userid. media is either its JSON text or
     * [].
     */
    public static RequestParams gidTypeSelectParams(int gid, String wmsg, String address, double longitude, double latitude, JSONArray patchs) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid); // 俱乐部ID
        params.put("content", wmsg);
        params.put("address", address);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        if (!JsonUtils.isEmpty(patchs)) {
            params.put("media", patchs.toString());
        } else {
            params.put("media", "[]");
        }
        return params;
    }

    /**
     * A page of 0 is sent here, unlike pageFilterParams, which needs page 2 or more. A negative
     * page gives an empty request.
     */
    public static RequestParams pageParams(int page) {
        RequestParams params = HttpClientManager.newRequest();
        if (page >= 0) {
            params.put("page", page);
        }
        return params;
    }

    /**
     * Both passwords are always put.
     */
    public static RequestParams passwordChangeParams(String oldPwd, String newPwd) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("oldpasswd", oldPwd);
        params.put("newpasswd", newPwd);
        return params;
    }

    /**
     * Supply creation request. Exactly one of plantid and plant_name is sent: plantid when
     * positive, otherwise plant_name, even if that name is empty. media and pays are put as
     * JSONArray objects only when non-empty, and regional is always put.
     */
    public static RequestParams supplyCreateParams(int plantId, String plantName, String unit, String quantity, double price,
            String province, String city, String district, int crownRange, int groundDiameter, int chestDiameter,
            int height, int plantState, String remark, String postcode, JSONArray media, int commission, int amount,
            JSONArray regional, JSONArray pays) {
        RequestParams params = HttpClientManager.newRequest();
        if (plantId > 0) {
            params.put("plantid", plantId);
        } else {
            params.put("plant_name", plantName);
        }
        params.put("unit", unit);
        params.put("quantity", quantity);
        // Uses the same truncation as supplyUpdateParams, so 99.99 is sent as 99.
        params.put("price", (int) price);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("crown_range", crownRange);
        params.put("ground_diameter", groundDiameter);
        params.put("chest_diameter", chestDiameter);
        params.put("height", height);
        if (plantState > 0) {
            params.put("plant_state", plantState);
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
     * Payment request. trade_type is always app. pay selects pay_type: 2 and 1 each pick their own
     * string, and every other value, such as 0 or 3, falls to the third. The remaining fields pass
     * through unchecked.
     */
    public static RequestParams pay(String orderType, int pay, String oid, int amount, String product, String desc, String userId) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("trade_type", "app");
        params.put("order_type", orderType);//订单类型
        if (pay == 2) {
            params.put("pay_type", "wxpay");
        } else if (pay == 1) {
            params.put("pay_type", "alipay");
        } else {
            params.put("pay_type", "unionpay");
        }

        params.put("order_id", oid);//订单id
        params.put("amount", amount);//支付金额
        params.put("product", product);
        params.put("desc", desc);
        params.put("user_id", userId);
        return params;
    }

    /**
     * Delegates to gidStateUserReviewParams with the arguments in the same order.
     */
    public static RequestParams reviewStateParams(int gid, int state, String userId, String review) {
        return gidStateUserReviewParams(gid, state, userId, review);
    }

    /**
     * review is added only when non-empty, and the other three fields are always put.
     */
    public static RequestParams gidStateUserReviewParams(int gid, int state, String userId, String review) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("state", state);
        params.put("userid", userId);
        if (!TextUtils.isEmpty(review)) {
            params.put("review", review);
        }
        return params;
    }

    /**
     * Project plant request. plantid is sent when positive, otherwise plant_name, and plant_state
     * only when positive. No price or region fields are included.
     */
    public static RequestParams projectPlantParams(String pid, int plantId, String plantName, String unit, String quantity,
            int crownRange, int groundDiameter, int chestDiameter, int height, int plantState, String remark) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("pid", pid);
        if (plantId > 0) {
            params.put("plantid", plantId);
        } else {
            params.put("plant_name", plantName);
        }
        params.put("unit", unit);
        params.put("quantity", quantity);
        params.put("crown_range", crownRange);
        params.put("ground_diameter", groundDiameter);
        params.put("chest_diameter", chestDiameter);
        params.put("height", height);
        if (plantState > 0) {
            params.put("plant_state", plantState);
        }
        params.put("remark", remark);
        return params;
    }

    /**
     * Both fields are optional: id and type are sent only when positive, so two zeros give an
     * empty request.
     */
    public static RequestParams idTypeParams(int id, int type) {
        RequestParams params = HttpClientManager.newRequest();
        if (id > 0) {
            params.put("id", id); // 表ID
        }
        if (type > 0) {
            params.put("type", type);
        }
        return params;
    }

    /**
     * key and gid are always put, and id only when positive.
     */
    public static RequestParams gidKeyParams(int gid, String key, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("gid", gid);
        params.put("key", key);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * Sends the same fields as supplyCreateParams up to media, without commission, amount,
     * regional or pays.
     */
    public static RequestParams supplyCreateBasicParams(int plantId, String plantName, String unit, String quantity, double price,
            String province, String city, String district, int crownRange, int groundDiameter, int chestDiameter,
            int height, int plantState, String remark, String postcode, JSONArray media) {
        RequestParams params = HttpClientManager.newRequest();
        if (plantId > 0) {
            params.put("plantid", plantId);
        } else {
            params.put("plant_name", plantName);
        }
        params.put("unit", unit);
        params.put("quantity", quantity);
        params.put("price", (int) price);
        params.put("province", province);
        params.put("city", city);
        params.put("district", district);
        params.put("crown_range", crownRange);
        params.put("ground_diameter", groundDiameter);
        params.put("chest_diameter", chestDiameter);
        params.put("height", height);
        if (plantState > 0) {
            params.put("plant_state", plantState);
        }
        params.put("remark", remark);
        params.put("postcode", postcode);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media);
        }
        return params;
    }

    /**
     * Works like pay, with out_trade_no put first and the same rule for choosing pay_type.
     */
    public static RequestParams out_trade_pay(String outTradeNo, String orderType, int pay, String orderId, int amount, String product, String desc, String userId) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("out_trade_no", outTradeNo);
        params.put("trade_type", "app");
        params.put("order_type", orderType);//订单类型
        if (pay == 2) {
            params.put("pay_type", "wxpay");
        } else if (pay == 1) {
            params.put("pay_type", "alipay");
        } else {
            params.put("pay_type", "unionpay");
        }

        params.put("order_id", orderId);//订单id
        params.put("amount", amount);//支付金额
        params.put("product", product);
        params.put("desc", desc);
        params.put("user_id", userId);
        return params;
    }

    /**
     * name is always put, and the index goes out under id when positive.
     */
    public static RequestParams name_idParams(String name, int index) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("name", name);
        if (index > 0) {
            params.put("id", index);
        }
        return params;
    }

    /**
     * All four values are put unchecked.
     */
    public static RequestParams issueReportParams(String sourceId, int sourceType, String issue, int type) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("source_id", sourceId);
        params.put("source_type", sourceType);
        params.put("issue", issue);
        params.put("type", type);
        return params;
    }

    /**
     * discover_id is always put, and id from 0 up.
     */
    public static RequestParams discoverIdParams(int discoverId, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("discover_id", discoverId);
        if (id >= 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * Sends the same fields as gidKeyParams, put in a different order.
     */
    public static RequestParams keyGidParams(String key, int gid, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("key", key);
        params.put("gid", gid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * Location creation request. media is put as JSON text when non-empty, and postcode only when
     * non-empty; every other field is always put.
     */
    public static RequestParams locationCreateParams(double longitude, double latitude, String name, JSONArray media,
            String province, String city, String district, String postcode, String address, float area) {
        RequestParams params = HttpClientManager.newRequest();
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

    public static RequestParams pidOnlyParams(String pid) {
        return HttpClientManager.newRequestWithParam("pid", pid);
    }

    /**
     * key is always put, and id only when positive.
     */
    public static RequestParams keyParams(String key, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("key", key);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * Project creation request. Unlike projectParams, the region fields and postcode are always
     * put, and media is a JSONArray put as an object when non-empty.
     */
    public static RequestParams projectCloseParams(String project, String adminArea, String locality, String subAdminArea, String postcode, String closeTime,
            JSONArray patchs, int invoiceType, int payment, int priceTerms, int state) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("project", project); // 项目名称
        params.put("province", adminArea); // 省
        params.put("city", locality); // 市
        params.put("district", subAdminArea); // 区
        params.put("postcode", postcode); // 邮编
        params.put("close_time", closeTime); // 关闭时间

        if (!JsonUtils.isEmpty(patchs)) {
            params.put("media", patchs);
        }

        if (invoiceType > 0) {
            params.put("invoice_type", invoiceType); // 发票要求
        }
        if (payment > 0) {
            params.put("payment", payment); // 支付方式
        }
        if (priceTerms > 0) {
            params.put("price_terms", priceTerms); // 价格条款
        }
        params.put("state", state); // 项目状态
        return params;
    }

    @Deprecated
    public static RequestParams pidIdParams(String pid, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("pid", pid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    /**
     * vid is always put, and msg only when non-empty. media is converted with toJsonObj when it is
     * not null.
     */
    public static RequestParams vidMessageParams(int vid, String message, Media_ media) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("vid", vid);
        if (!TextUtils.isEmpty(message)) {
            params.put("msg", message);
        }
        if (media != null) {
            params.put("media", media.toJsonObj());
        }
        return params;
    }

    /**
     * Quote request. price is truncated to an int, and remark is added only when non-empty. media
     * is put as an object when non-empty, and the region fields are always put.
     */
    public static RequestParams quoteParams(String sid, double price, int quantity, String remark, JSONArray media,
            String province, String city, String district, String postcode) {
        RequestParams params = HttpClientManager.newRequest();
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

    /**
     * pid is always put, and order from 0 up.
     */
    public static RequestParams pidOrderParams(String pid, int order) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("pid", pid);
        if (order >= 0) {
            params.put("order", order);
        }
        return params;
    }

    /**
     * media is sent as its JSON text or as []. to_userid, wmsg and type are always put.
     */
    public static RequestParams messageParams(String toId, String wmsg, JSONArray media, int type) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("to_userid", toId);
        params.put("wmsg", wmsg);
        params.put("type", type);
        if (!JsonUtils.isEmpty(media)) {
            params.put("media", media.toString()); // 附件图片
        } else {
            params.put("media", "[]"); // 附件图片
        }
        return params;
    }

    public static RequestParams idPlainParams(int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("id", id);
        return params;
    }

    public static RequestParams sidValueOnlyParams(String sid) {
        return HttpClientManager.newRequestWithParam("sid", sid);
    }

    /**
     * Unlike registerParams, nickname is put here even when it is empty.
     */
    public static RequestParams nicknameRegisterParams(String mobile, String code, String nickname, String password) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("moblie", mobile);
        params.put("code", code);
        params.put("nickname", nickname);
        params.put("passwd", password);
        return params;
    }

    public static RequestParams sidRequestParams(String sid) {
        return HttpClientManager.newRequestWithParam("sid", sid);
    }

    /**
     * pid is always put, and id only when positive.
     */
    public static RequestParams pidIdOptionalParams(String pid, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("pid", pid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    // returns null when no ids are given
    public static RequestParams idListOrNull(int... ids) {
        // Each id becomes a decimal string put under id; for example, ids 4 and 9 lead to two put
        // calls.
        if (ids != null && ids.length != 0) {
            RequestParams params = HttpClientManager.newRequest();
            for (int id : ids) {
                params.put("id", "" + id);
            }
            return params;
        }
        return null;
    }

    /**
     * Uses the same loop as idsParams and returns an empty request, not null, when there are no
     * ids.
     */
    public static RequestParams idVarargsParams(int... ids) {
        RequestParams params = HttpClientManager.newRequest();
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                params.put("id", "" + id);
            }
        }
        return params;
    }

    public static RequestParams pidOptionalIdParams(String pid, int id) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("pid", pid);
        if (id > 0) {
            params.put("id", id);
        }
        return params;
    }

    public static RequestParams sidKeyParams(String sid) {
        return HttpClientManager.newRequestWithParam("sid", sid);
    }

    /**
     * Also uses the idsParams loop, with the same empty-request result when there are no ids.
     */
    public static RequestParams idListParams(int... ids) {
        RequestParams params = HttpClientManager.newRequest();
        if (ids != null && ids.length > 0) {
            for (int id : ids) {
                params.put("id", "" + id);
            }
        }
        return params;
    }

    /**
     * pid, sortby and order are always put. create_userid and sourceid are added only when
     * non-empty, star is skipped only when it is exactly -1, and page is sent from 2 up.
     */
    public static RequestParams supplyQueryParams(String pid, String createUserId, int star, String sourceId, String sortBy, int order, int page) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("pid", pid);
        if (!TextUtils.isEmpty(createUserId)) {
            params.put("create_userid", createUserId);
        }
        if (star != -1) {
            params.put("star", star);
        }
        if (!TextUtils.isEmpty(sourceId)) {
            params.put("sourceid", sourceId);
        }
        params.put("sortby", sortBy);
        params.put("order", order);
        if (page > 1) {
            params.put("page", page);
        }
        return params;
    }

    /**
     * The whole filter goes out as a single string under the key filter, produced by
     * toJsonObjectString(true). The filter must not be null.
     */
    public static RequestParams supplyFilterParams(Supply.SupplyFilter filter) {
        RequestParams params = HttpClientManager.newRequest();
        params.put("filter", filter.toJsonObjectString(true));
        return params;
    }
}
