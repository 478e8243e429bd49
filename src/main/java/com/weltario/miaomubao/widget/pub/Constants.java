/*
 * Holds shared values used across the app: file and database names, HTTP header names and values,
 * preference keys, QR prefixes, in-app link host and parameter names, payment labels and result
 * strings, timings, number formats and image display options. Most fields are static final and
 * read directly by other classes. TOKEN's element, PLANT_DB_LATEST_ID and RETRY_TIME_LIMIT can
 * still change at run time.
 */
package com.weltario.miaomubao.widget.pub;

import com.weltario.miaomubao.R;
import com.weltario.miaomubao.net.DuImageLoaderAssist;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.DecimalFormat;

public class Constants {

    /*APK文件名*/
    public static final String NEW_APK = "miaomubao-build%d.apk";

    public static final String PICTURE_DIR = "MiaoMuBao";
    public final static String CITY_DB = "newArea.db";
    public final static String PLANT_DB = "plant_type.db";
    /**
     * Not final, so any class can replace this starting value at run time.
     */
    public static int PLANT_DB_LATEST_ID = 12868;

    /**
     * A one-slot holder: the array reference is fixed, but any class can set and read element 0.
     * It stays null until something assigns it.
     */
    public static final String[] TOKEN = new String[1];                       // TOKEN
    /**
     * A response counts as successful when the value stored under MessageKey equals MessageOK,
     * which is the check the follow request in IPublicImpl makes.
     */
    public static final String MessageKey = "message";                       //请求key
    public static final String MessageOK = "OK";//请求成功
    public static final String[] PLANT_STATE = new String[]{"地栽苗", "假植苗", "容器苗", "断根苗", "移栽苗"};

    public static final String HTTP_KEY_TOKEN = "X-Miao-Token";             // HTTP_KEY_TOKEN 键
    public static final String HTTP_KEY_USER_AGENT = "User-Agent";          // HTTP_KEY_USER_AGENT 键
    /**
     * Value sent under HTTP_KEY_ACCEPT; it carries a version parameter after the media type.
     */
    public static final String HTTP_VALUES_ACCEPT = "application/json, version=200";
    public static final String HTTP_KEY_ACCEPT = "Accept";                  // 键
    public static final String HTTP_X_REQUEST_ID = "X-Request-Id";                  // 键
    public static final String HTTP_X_MIAO_VERSION = "X-Miao-Version";      // HTTP_X_MIAO_VERSION
    public static final String HTTP_APP_VERSION = "3000";                   // APP 的版本

    public static final String VOICE_HINT = "当你接收不到验证码时，可使用语音验证码。";

    /**
     * Always two decimals and at least one integer digit: 3.5 becomes 3.50 and 0.456 becomes 0.46.
     * DecimalFormat is not thread-safe, so these shared instances must be used from one thread at
     * a time.
     */
    public static final DecimalFormat PRICE_FORMAT = new DecimalFormat("##0.00");
    /**
     * No decimals: 12.7 becomes 13 and 0.4 becomes 0. It shares PRICE_FORMAT's threading rule.
     */
    public static final DecimalFormat DISTANCE_FORMAT = new DecimalFormat("##0");

    public static final String DEFAULT_USER_AVATAR = "http://s.sample-host.example/2015/10/03/22e284820cf8485fa68b841fd5aa546d.jpg";
    public static final String DEFAULT_GROUP_AVATAR = "http://s.sample-host.example/2015/12/04/004978dd08774d3baf5235833949c0e1.png";
    public static final String PURE_WHITE_IMAGE = "http://s.sample-host.example/2015/10/03/75ac853bf4644e7295b89b2615c2476c.jpg";

    public static final String AGREEMENT_URL = "http://m.sample-host.example/agreement.html";
    public static final String AGREEMENT_TWO_URL = "http://m.sample-host.example/privacy.html";//隐私协议

    /**
     * These are keys, not values; each string equals its own field name, as do the login keys
     * below.
     */
    public static final String USER_CHECK_INFO_CODE = "USER_CHECK_INFO_CODE";
    public static final String USER_CHECK_INFO_TEL = "USER_CHECK_INFO_TEL";
    public static final String USER_CHECK_INFO_NICK = "USER_CHECK_INFO_NICK";
    public static final String USER_CHECK_NOT_THIS_TIME = "USER_CHECK_NOT_THIS_TIME";

    public static final String USER_HEADER_FILE = "USER_HEADER_FILE";

    public static final String CURRENT_LOGIN_ACCOUNT = "CURRENT_LOGIN_ACCOUNT";
    public static final String CURRENT_LOGIN_PASSWD = "CURRENT_LOGIN_PASSWD";

    public static final int LOGO_RESOURCE = R.drawable.splash_bg;
    public static final int LOGO_DURATION = 1500;                                  //logo显示时间

    /**
     * Not final, unlike the other timings here, so it can be reassigned at run time.
     */
    public static int RETRY_TIME_LIMIT = 60;                                 //重发验证码时间

    //二维码的宽高
    public static final int QR_WIDTH = 400;
    public static final int QR_HEIGHT = 400;

    /**
     * Prefixes that each end in a vertical bar, one each for group, user and cash QR content.
     */
    public static final String QR_CODE_KEY_GROUP = "200|";
    public static final String QR_CODE_KEY_USER = "100|";
    public static final String QR_CODE_KEY_CASH = "300|";

    //HTML调取Native关键字
    public static final String HTML_SCHEME = "weltario://";


    /**
     * Host names, and below them parameter names, meant to be read with HTML_SCHEME.
     * HTML_HOST_ACTIVITIES and HTML_PARAMS_ACTIVITIES hold the same string, so the role decides
     * which one applies.
     */
    public static final String HTML_HOST_EVENTS = "events";//活动列表
    public static final String HTML_HOST_EVENT = "event";//单个活动
    public static final String HTML_HOST_BBSES = "bbses";//博闻列表
    public static final String HTML_HOST_BBS = "bbs";//单个博闻
    public static final String HTML_HOST_USER_HOME = "userhome";//用户主页
    public static final String HTML_HOST_ACTIVITIES = "activities";//活动页面
    public static final String HTML_HOST_SUPPLY = "supply";//单个供求
    public static final String HTML_HOST_SESSION = "session";//话题分类
    public static final String HTML_HOST_TOPIC = "topic";//单个话题

    public static final String HTML_PARAMS_BBS_TAG = "bbstag";//博闻分类参数
    public static final String HTML_PARAMS_EVENTS_TAG = "eventtag";//活动分类参数
    public static final String HTML_PARAMS_USER_ID = "userid";//用户ID
    public static final String HTML_PARAMS_USER_AVATAR = "avatar";//用户头像
    public static final String HTML_PARAMS_USER_NICKNAME = "nickname";//用户昵称

    public static final String HTML_PARAMS_EVENT_VID = "vid";//活动ID
    public static final String HTML_PARAMS_SUPPLY_SID = "sid";//供求ID
    public static final String HTML_PARAMS_TOPIC_TID = "tid";//话题ID
    public static final String HTML_PARAMS_TOPIC_GID = "gid";//话题对应群ID
    public static final String HTML_PARAMS_TAG = "tag";//分类id
    public static final String HTML_PARAMS_ACTIVITIES = "activities";//活动参数
    public static final String HTML_PARAMS_ACTION = "action";//动作

    //支付信息
    public static final String PAY_DESC = "服务费";
    public static final String PAY_PRODUCT_EVENT_SIGN = "活动报名";
    /**
     * Labels pair with order types: event sign-up goes with PAY_ORDER_TYPE_EVENT and entrust goes
     * with PAY_ORDER_TYPE_ENTRUST.
     */
    public static final String PAY_ORDER_TYPE_EVENT = "event";
    public static final String PAY_PRODUCT_ENTRUST = "委托";
    public static final String PAY_ORDER_TYPE_ENTRUST = "entrust";

    //云平台
    public static final String XIAOMI_ID = "XIAOMI_APP_ID_PLACEHOLDER";
    public static final String XIAOMI_KEY = "XIAOMI_APP_KEY_PLACEHOLDER";

    public static final long autoScrollTime = 4100;
    /**
     * 31 days in milliseconds: 31 × 24 × 3600 × 1000 = 2678400000. It needs a long literal because
     * the value is above the int maximum of 2147483647.
     */
    public static final long _31day = 2678400000L;


    //轮询获取群里面用户数量时间
    public static final int POLLING_USER_COUNT_TIME = 30;//秒
    //轮询获取大家都在聊时间
    public static final int POLLING_EVERYONE_MESSAGE_TIME = 3;//秒

    public static final String UNION_PAY_MODE = "00";           //银联渠道模式
    /**
     * These two fields are null, so code that reads them must handle null.
     */
    public static final String UNION_PAY_SP_ID = null;           //银联商户号
    public static final String UNION_PAY_SYS_PROVIDER = null;   //中间人的标识
    /**
     * Key plus the three values used to report a payment outcome.
     */
    public static final String UNION_PAY_RESULT = "pay_result";
    public static final String UNION_PAY_SUCCESS = "success";
    public static final String UNION_PAY_FAIL = "fail";
    public static final String UNION_PAY_CANCEL = "cancel";


    //常用实例数据
    //图片
    public static final int IMAGE_QUALITY = 87;
    /**
     * Built once when the class is initialised. The three options differ only in the placeholder
     * drawable passed to getOptions.
     */
    public static final DisplayImageOptions OPTIONS_AVATAR = DuImageLoaderAssist.getOptions(R.drawable.me_head_default);
    public static final DisplayImageOptions OPTIONS_GROUP = DuImageLoaderAssist.getOptions(R.drawable.group_head_default);
    public static final DisplayImageOptions OPTIONS_IMAGE = DuImageLoaderAssist.getOptions(R.drawable.default_image);
}
