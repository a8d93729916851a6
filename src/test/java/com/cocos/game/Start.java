package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.cocos.lib.JsbBridgeWrapper;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays Android (a device with Google Play services), this class the engine's
 * script side. Each line of standard input is "eventName eventData", sent from script to native, except
 * "onMessageReceived {data map as JSON}" and "onNewToken TOKEN", which go to MyFirebaseMessagingService
 * as Firebase would deliver them. Each event that native dispatches to script is printed as
 * "eventName: value". The optional argument is the deep link that opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        if (args.length > 0)
            System.setProperty("start.deepLink", args[0]);
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches AppActivity as Android does (created, started, resumed) and waits for its start thread. */
    static ActivityController<AppActivity> launch(String deepLink, boolean playServices) throws InterruptedException {
        if (playServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class,
                deepLink == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))).setup();
        // AnalyticsManager.init's thread (device ids, appStart) is the only unnamed one
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Thread-"))
                thread.join(10000);
        return app;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        JsbBridgeWrapper bridge = JsbBridgeWrapper.getInstance();
        bridge.setScriptSide((name, value) -> System.out.println(name + ": " + value));
        ActivityController<AppActivity> app = launch(System.getProperty("start.deepLink"), true);
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split(" ", 2);
            String data = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("onNewToken")) {
                push.onNewToken(data);
            } else if (parts[0].equals("onMessageReceived")) {
                JSONObject json = new JSONObject(data);
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, json.getString(key));
                }
                push.onMessageReceived(new RemoteMessage(map, null));
            } else if (!parts[0].isEmpty()) {
                bridge.dispatchEventToNative(parts[0], data);
            }
        }
        app.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("THREAD_TASK_QUEUE"))
                thread.join();
    }
}
