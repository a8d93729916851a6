/*
 * Builds the upload envelope for one event. The constructor copies the current DeviceInfo values
 * into a flat JSON object, and subclasses attach the caller's data under properties. Because
 * values are copied at construction, later DeviceInfo changes do not alter an envelope already
 * built.
 */
package app.analytics.event;

import app.analytics.config.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPayload {
    private final JSONObject json = new JSONObject();

    public EventPayload(String eventName) throws JSONException {
        json.put("event", eventName);
        json.put("appId", DeviceInfo.getAppId());
        json.put("deviceID", DeviceInfo.getDeviceId());
        json.put("deviceType", DeviceInfo.getDeviceType());
        json.put("os", DeviceInfo.getOsName());
        json.put("networkType", DeviceInfo.getNetworkType());
        // Uses the stored timestamp when one is set, otherwise the current epoch milliseconds as a
        // decimal string.
        json.put("timestamp", DeviceInfo.getTimestamp().isEmpty() ? String.valueOf(System.currentTimeMillis()) : DeviceInfo.getTimestamp());

        json.put("platform", DeviceInfo.getPlatform());
        json.put("source", DeviceInfo.getSource());
        json.put("userId", DeviceInfo.getUserId());
        // sessionId, userAgent, browser and browserVersion are always empty strings here.
        json.put("sessionId", "");
        json.put("package", DeviceInfo.getPackageName());
        json.put("sdkVersion", DeviceInfo.getSdkVersion());
        json.put("userAgent", "");
        json.put("timezone", DeviceInfo.getTimezone());
        json.put("browser", "");
        json.put("browserVersion", "");
        // 为Google的广告标识符
        json.put("adId", DeviceInfo.getAdId());
        json.put("serialNo", DeviceInfo.getSerialNo());
        json.put("uuid", DeviceInfo.getUuid());
    }

    // 待拼进json对象中的部分
    protected void addProperties(JSONObject properties) throws JSONException {
        // Replaces any earlier properties value.
        json.put("properties", properties);
    }

    /**
     * Returns the internal object itself, so changes made by the caller show up in this payload.
     */
    public JSONObject toJson() {
        return json;
    }
}
