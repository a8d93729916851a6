/*
 * Holds process-wide device, app and user values as static fields that AnalyticsManager writes
 * during init and from tracked events, and that EventPayload reads when building each envelope.
 * Each field starts at a default, so events built before a value is set carry that default, for
 * example deviceType smartphone until init sets brand and model. Values live only in memory and
 * are lost when the process ends.
 */
package app.analytics.config;

/**
 * 配置预取的部分字段
 */

public class DeviceInfo {
    // App
    private static String appVersion = "";
    /**
     * Default used until a login event supplies a non-empty appId.
     */
    private static String appId = "10000";

    // 事件时间
    private static String timestamp = "";

    //　用户标识
    private static String phoneNumber = "";  // 电话号码
    /**
     * Set only from a login event's non-empty userUID; empty until then.
     */
    private static String userId = "";
    private static String adId = ""; // google的广告标识符
    /**
     * Loaded from preferences or generated by init's background thread.
     */
    private static String uuid = "";   // App安装的唯一标识符

    // 设备环境
    private static String deviceId = "";
    /**
     * Replaced in init by brand-model.
     */
    private static String deviceType = "smartphone";
    private static String serialNo = "";
    /**
     * Overwritten by a login event's osType and used by track to fill empty os fields.
     */
    private static String osName = "Android";
    private static String platform = "Y1";
    private static String source = "mobileApp";

    // 系统环境
    private static String packageName = "";
    /**
     * Set in init from Build.VERSION.SDK_INT, so 0 means init has not reached that step.
     */
    private static int sdkVersion = 0; // 系统版本
    private static String timezone = "";
    /**
     * Stays unknown unless init finds an active wifi or mobile connection.
     */
    private static String networkType = "unknown";

    // 设备事件发生时间（不保存）
    public static void setEventTime(String et) {
    }

    // 设备号id
    public static void setDeviceId(final String did) {
        deviceId = did;
    }

    public static void setDeviceType(final String dt) {
        deviceType = dt;
    }

    public static void setSerialNo(final String sn) {
        serialNo = sn;
    }

    public static void setOsName(final String os) {
        osName = os;
    }

    public static void setPlatform(String pf) {
        platform = pf;
    }

    // 网络类型（wifi、mobile）
    public static void setNetworkType(final String nt) {
        networkType = nt;
    }

    // 包名
    public static void setPackageName(String pn) {
        packageName = pn;
    }

    // App版本
    public static void setAppVersion(final String version) {
        appVersion = version;
    }

    // appId（默认为10000）
    public static void setAppId(String ai) {
        appId = ai;
    }

    // Google 广告ID
    public static void setAdId(String aid) {
        adId = aid;
    }

    // 来源
    public static void setSource(String src) {
        source = src;
    }

    // 无userId：设备安装的App的唯一标识符
    public static void setUuid(String ui) {
        uuid = ui;
    }

    // 登录成功后的手机号码
    public static void setPhoneNumber(String pn) { phoneNumber = pn; }

    // 渠道和昵称两个字段不保存
    public static void setChannel(String ch) {

    }
    public static void setNickname(String nk) {

    }

    // 用户id
    public static void setUserId(String ui) {
        userId = ui;
    }

    // sdk版本
    public static void setSdkVersion(int sdkv) {
        sdkVersion = sdkv;
    }

    public static void setTimezone(String tz) {
        timezone = tz;
    }

    /**
     * Written by track from a login actionTime or any event's time; EventPayload falls back to the
     * current time only while this is empty.
     */
    public static void setTimestamp(String t) {
        timestamp = t;
    }

    public static String getAdId() { return adId; }
    public static String getAppId() { return appId; }
    public static String getAppVersion() { return appVersion; }
    public static String getDeviceId() {
        return deviceId;
    }
    public static String getDeviceType() {
        return deviceType;
    }
    public static String getTimestamp() {
        return timestamp;
    }
    public static String getNetworkType() { return networkType; }
    public static String getOsName() { return osName; }
    // 登录相关(platform、phoneNumber)
    public static String getPlatform() { return platform; }
    public static String getPhoneNumber() { return phoneNumber; }
    public static String getPackageName() { return packageName; }
    public static int getSdkVersion() { return sdkVersion; }
    public static String getSerialNo() { return serialNo; }
    public static String getSource() { return source; }
    public static String getTimezone() { return timezone; }
    public static String getUserId() { return userId; }
    public static String getUuid() { return uuid; }
}
