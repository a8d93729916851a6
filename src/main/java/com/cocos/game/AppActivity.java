/*
 * Hosts the game and ties it to native services. Each lifecycle callback forwards to
 * AnalyticsManager. The public methods answer script requests by passing a value to a named static
 * JsbBridge callback rather than returning it. JsbBridge is started with this activity in
 * onCreate. Two volatile fields hold the push jump value and messaging token; setters write them
 * and script requests read them, possibly from different threads.
 */
package com.cocos.game;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import app.analytics.AnalyticsManager;
import app.analytics.config.DeviceInfo;
import app.analytics.event.EventPayload;

import com.appsflyer.AppsFlyerLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's activity: joins the analytics to the lifecycle and answers the script bridge.
 */
public class AppActivity extends Activity {
    private static final String TAG = "AppActivity";

    /**
     * Any value other than exactly "jpg" saves PNG.
     */
    private String saveImagesType = "png";
    // push 跳转值和 token (由 MyFirebaseMessagingService 设置)
    private volatile String scene_jump503_value = "";
    /**
     * Both values stay "" until their setter runs, and the script then receives "".
     */
    private volatile String firebaseMessageToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().init(this);
        JsbBridge.start(this);
        MyFirebaseMessagingService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().onAppResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause is reported to analytics as an exit, not only leaving the app. onAppClose is
        // used only on destroy.
        AnalyticsManager.getInstance().onAppExit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsManager.getInstance().onAppClose();
    }

    // 设备信息, 键名与上报信封相同
    public void getDeviceInfoFun() {
        try {
            // On a JSONException the trace is printed and the script gets no callback.
            JsbBridge.deviceDataMsgCallback(new EventPayload("deviceInfo").toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getVersionFun() {
        JsbBridge.VersionCallbackFun(DeviceInfo.getAppVersion());
    }

    // 启动的深度链接, 没有时为 ""
    public void GetdeepLinkStrFun() {
        Uri uri = getIntent().getData();
        // getIntent returns the launching intent, and onNewIntent is not overridden here, so a
        // later link does not change this answer.
        JsbBridge.FirebaseDynamicLinksCallBack(uri == null ? "" : uri.toString());
    }

    public void GetdeepLinkIDFun() {
        Uri uri = getIntent().getData();
        String id = uri == null ? null : uri.getQueryParameter("deep_link_value");
        JsbBridge.GetdeepLinkIDCallBack(id == null ? "" : id);
    }

    public void GetAppflyerIDFun() {
        JsbBridge.GetAFIDCallBack(AppsFlyerLib.getInstance().getAppsFlyerUID(this));
    }

    // data: {"eventName": ..., "eventValue": {...}}
    public void appsFlyerEvent(String data) {
        try {
            JSONObject json = new JSONObject(data);
            Map<String, Object> values = new HashMap<>();
            JSONObject eventValue = json.optJSONObject("eventValue");
            if (eventValue != null) {
                // Each top-level key of eventValue is copied with its JSON value type kept. For
                // example, {"price":2} becomes {price=2}. A missing eventValue sends an empty map.
                for (Iterator<String> keys = eventValue.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    values.put(key, eventValue.get(key));
                }
            }
            // A missing eventName or unparsable data throws here, so nothing is logged to
            // AppsFlyer and the error is only logged locally.
            AppsFlyerLib.getInstance().logEvent(this, json.getString("eventName"), values);
        } catch (JSONException e) {
            Log.e(TAG, "appsFlyerEvent dropped: " + data, e);
        }
    }

    public void GetGIDFun() {
        JsbBridge.GetGIDCallBack(DeviceInfo.getAdId());
    }

    // 保存图片的格式: "png" 或 "jpg"
    public void setSaveImagesType(String type) {
        saveImagesType = type;
    }

    // 把图片保存到相册 (Pictures), 并让媒体库收录
    public void TsToSaveTextureToLocal(String path) {
        // Decoding is tried only for a regular file. A missing path and a file that does not
        // decode as an image both end here without writing anything.
        Bitmap bitmap = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            Log.e(TAG, "TsToSaveTextureToLocal: no image at " + path);
            return;
        }
        boolean jpg = "jpg".equals(saveImagesType);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The source name loses its last extension and gains the chosen one. For example,
        // "a.b.png" saved as jpg becomes "a.b.jpg". An existing file of that name is overwritten.
        File file = new File(dir, new File(path).getName().replaceFirst("\\.[^.]*$", "") + (jpg ? ".jpg" : ".png"));
        // The result of mkdirs is not checked. If the folder cannot be made, opening the stream
        // throws and the error is logged below.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 matters only for JPEG, since PNG ignores it.
            bitmap.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "TsToSaveTextureToLocal: " + file, e);
            return;
        }
        Log.d(TAG, "TsToSaveTextureToLocal: saved " + file);
        // The media scan is requested only after a successful write, because the failure path
        // returns above.
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, null);
    }

    public void set_scene_jump503_value(String value) {
        scene_jump503_value = value;
    }

    public void set_firebaseMessageToken(String token) {
        firebaseMessageToken = token;
    }

    public void Get_Jump503_And_Token_Back() {
        try {
            JSONObject json = new JSONObject();
            json.put("jump503", scene_jump503_value);
            json.put("token", firebaseMessageToken);
            JsbBridge.GetJump503AndTokenCallBack(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void GetFirebaseIDFun() {
        JsbBridge.GetFirebaseIDCallBack(firebaseMessageToken);
    }

    public void Y1Analysis_ReportTask(String data) {
        AnalyticsManager.getInstance().track(data);
    }

    public void Y1Analysis_ReportEnable(String data) {
        // Only "true", in any case, enables reporting. Anything else, including null, disables it.
        AnalyticsManager.getInstance().setActive(Boolean.parseBoolean(data));
    }

    public void GetAdjustData() {
        JsbBridge.GetAdjustDataCallBack(AdjustClass.getInstance().getAdjustID());
    }

    public void GetAdjustData_report() {
        // This method replies with the same Adjust ID as GetAdjustData, on a different callback
        // name.
        JsbBridge.GetAdjustData_reportCallBack(AdjustClass.getInstance().getAdjustID());
    }

    // 渠道配置 (assets/channel.json)
    public void readChannelJson() {
        try (InputStream in = getAssets().open("channel.json")) {
            // The \A delimiter makes the whole stream one token, so the script receives the full
            // file text. A missing asset is logged and gives no callback.
            JsbBridge.GetChannelJsonCallBack(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            Log.e(TAG, "readChannelJson", e);
        }
    }
}
