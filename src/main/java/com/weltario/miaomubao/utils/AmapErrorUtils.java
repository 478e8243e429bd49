/*
 * Static helpers for map apps. They turn an AMap SDK error code into a Chinese message, check
 * whether the AMap or Baidu map app is installed, and pass a destination to one of those apps. The
 * methods share no state and can be called in any order. A failed launch is only printed, so any
 * feedback to the user must come from the caller, for example after an install check.
 */
package com.weltario.miaomubao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amap.api.maps2d.AMapException;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.NaviPara;

import java.net.URISyntaxException;

public class AmapErrorUtils {

    /**
     * Each known code returns its message straight from the switch, so the order of the cases has
     * no effect. A code listed twice would not compile.
     */
    public static String getAmapErrorMessage(int errorCode) {
        switch (errorCode) {
            case 1001:
                return "用户签名未通过";
            case 1002:
                return "用户key不正确或过期";
            case 1003:
                return "请求服务不存在";
            case 1004:
                return "访问已超出日访问量";
            case 1005:
                return "用户访问过于频繁";
            case 1006:
                return "用户IP无效";
            case 1007:
                return "用户域名无效";
            case 1008:
                return "用户MD5安全码未通过";
            case 1009:
                return "请求key与绑定平台不符";
            case 1010:
                return "IP访问超限";
            case 1011:
                return "服务不支持https请求";
            case 1012:
                return "权限不足，服务请求被拒绝";
            case 1013:
                return "开发者删除了key，key被删除后无法正常使用";
            case 1100:
                return "请求服务响应错误";
            case 1101:
                return "引擎返回数据异常";
            case 1102:
                return "服务端请求链接超时";
            case 1103:
                return "读取服务结果超时";
            case 1200:
                return "请求参数非法";
            case 1201:
                return "缺少必填参数";
            case 1202:
                return "请求协议非法";
            case 1203:
                return "其他未知错误";
            case 1900:
                return "未知错误";
            case 1802:
                return "socket 连接超时 - SocketTimeoutException";
            case 1803:
                return "url异常 - MalformedURLException";
            case 1804:
                return "未知主机 - UnKnowHostException";

            case 1800:
                return "没有对应的错误";
            case 1801:
                return "协议解析错误 - ProtocolException";
            case 1806:
                return "http或socket连接失败 - ConnectionException";
            case 1901:
                return "无效的参数 - IllegalArgumentException";
            case 1902:
                return "IO 操作异常 - IOException";
            case 1903:
                return "空指针异常 - NullPointException";

            case 2200:
                return "已开启自动上传";
            case 2201:
                return "USERID非法";
            case 2202:
                return "NearbyInfo对象为空";
            case 2203:
                return "两次单次上传的间隔低于7秒";
            case 2204:
                return "Point为空，或与前次上传的相同";
            case 2000:
                return "tableID格式不正确不存在";
            case 2001:
                return "ID不存在";
            case 2002:
                return "服务器维护中";
            case 2003:
                return "key对应的tableID不存在";

            case 3000:
                return "规划点（包括起点、终点、途经点）不在中国陆地范围内";
            case 3001:
                return "规划点（起点、终点、途经点）附近搜不到路";
            case 3002:
                return "路线计算失败，通常是由于道路连通关系导致";
            case 3003:
                return "起点终点距离过长";
            case 4000:
                return "短串分享认证失败";
            case 4001:
                return "短串请求失败";
            case 2101:
                return "App key未开通“附近”功能,请注册附近KEY";
            case 2100:
                return "找不到对应的userid信息,请检查您提供的userid是否存在";


        }
        // Codes with no case fall through to a generic label that keeps the number visible, so the
        // method never returns null; for example, 5000 yields "错误码：5000".
        return "错误码：" + errorCode;
    }

    /**
     * Checks the AMap app's package name through isPackageInstalled.
     */
    public static boolean isAmapInstalled(Context context) {
        return isPackageInstalled(context, "com.autonavi.minimap");
    }

    public static boolean isBaiduMapInstalled(Context context) {
        return isPackageInstalled(context, "com.baidu.BaiduMap");
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. That
     * exception is caught and printed, which leaves isInstall false, so the method returns false
     * instead of throwing. Flags 0 ask for no extra package details, which is enough to test
     * presence.
     */
    private static boolean isPackageInstalled(Context context, String path) {

        boolean isInstall = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(path, 0);
            isInstall = packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return isInstall;
    }

    /**
     * Only a target point is set on the navigation parameters, so the start and every other option
     * are left to the SDK's defaults. An AMapException from the launch is printed and swallowed,
     * so the caller gets no sign that navigation did not open.
     */
    public static void openNavigation(Context context, double latitude, double longitude) {
        NaviPara params = new NaviPara();
        params.setTargetPoint(new LatLng(latitude, longitude));
        try {
            AMapUtils.openAMapNavi(params, context);
        } catch (AMapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an intent URI for a driving route from start to end, labelled "我的位置" and name, and
     * starts it from the activity. The URI declares coord_type=bd09 and inserts the numbers
     * unchanged, so they must already be in that system. name must not be null, since replaceAll
     * is called on it. "nbsp;" and "&" are stripped so the name cannot split the query; for
     * example, "A&B" becomes "AB".
     */
    public static void openBaiduRoute(Activity activity, double startLatitude, double startLongitude, double endLatitude, double endLongitude, String name) {
        // 使用intent调起百度地图
        String parameter =
                "intent://map/direction?origin=latlng:"
                        + startLatitude + "," + startLongitude
                        + "|name:我的位置&destination=latlng:"
                        + endLatitude + "," + endLongitude
                        + "|name:"
                        + name.replaceAll("nbsp;|&", "")
                        + "&coord_type=bd09"
                        + "&mode=driving&src=examplecorp|exampleapp#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";

        Intent intent;
        try {
            // With flags 0, parseUri reads the trailing #Intent;...;end part, so the intent gets
            // the bdapp scheme and is limited to the Baidu map package. A malformed string goes to
            // the URISyntaxException branch, and nothing is launched.
            intent = Intent.parseUri(parameter, 0);
            activity.startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
        }
    }
}
