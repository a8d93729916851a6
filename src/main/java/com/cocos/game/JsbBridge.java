/*
 * Connects script code and the Android activity in both directions through JsbBridgeWrapper. start
 * stores the activity and registers one listener per script event name. Each listener logs and
 * forwards to an AppActivity method, passing the event's string payload only for the two texture
 * events, appsflyerEventSendMsg and the two Y1Analysis events. Replies go back through the static
 * callback methods, each of which posts a dispatchEventToScript call with a fixed event name onto
 * the activity's UI thread. The stored activity is shared by every path, so start must run before
 * any listener fires or any callback is called.
 */
package com.cocos.game;

import android.util.Log;

import com.cocos.lib.JsbBridgeWrapper;

public class JsbBridge {

    private static final String TAG = "JsbBridge";


    private static boolean isDebug = false;

    /**
     * Set by start and read by every listener and callback; it stays null until start runs, so any
     * earlier use throws NullPointerException.
     */
    private static AppActivity mActivity = null;

    public static void start(AppActivity activity) {
        mActivity = activity;

        JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
        // Each name must match, character for character, the event the script side sends, so a
        // rename has to be made on both sides together; the script's payload arrives as eventData.
        instance.addScriptEventListener("getDeviceInfoFun", eventData-> {
            logFun("getDeviceInfoFun"+eventData);
            mActivity.getDeviceInfoFun();
        });
        instance.addScriptEventListener("getVersionFun", eventData-> {
            logFun("getVersionFun"+eventData);
            mActivity.getVersionFun();
        });
        // Script names and activity methods differ here and below, for example GetAFIDStrFun runs
        // GetAppflyerIDFun; keep that mapping intact when editing either side.
        instance.addScriptEventListener("GetdeepLinkStrFun", eventData-> {
            logFun("##GetdeepLinkStrFun"+eventData);
            mActivity.GetdeepLinkStrFun();
        });
        instance.addScriptEventListener("GetAFIDStrFun", eventData-> {
            logFun("##GetAFIDStrFun"+eventData);
            mActivity.GetAppflyerIDFun();
        });

        instance.addScriptEventListener("GetGIDStrFun", eventData-> {
            logFun("####GetGIDStrFun"+eventData);
            mActivity.GetGIDFun();
        });
        instance.addScriptEventListener("GetDeepLinkIDStrFun", eventData-> {
            logFun("####GetDeepLinkIDStrFun"+eventData);
            mActivity.GetdeepLinkIDFun();
        });

        
        // Unlike the query events above, this listener, TsToSaveTextureType and
        // appsflyerEventSendMsg hand the raw eventData string straight to the activity.
        instance.addScriptEventListener("TsToSaveTextureToLocal", eventData-> {
            logFun("ToSaveTextureToLocal"+eventData);
            mActivity.TsToSaveTextureToLocal(eventData);

        });
        instance.addScriptEventListener("TsToSaveTextureType", eventData-> {
            logFun("TsToSaveTextureType"+eventData);
            mActivity.setSaveImagesType(eventData);
        });
    instance.addScriptEventListener("appsflyerEventSendMsg", eventData-> {
        logFun("appsflyerEventSendMsg"+eventData);
        mActivity.appsFlyerEvent(eventData);
    });
    // Listeners return nothing to script; any result can only come back through a
    // dispatchEventToScript call, such as the one in GetJump503AndTokenCallBack.
    instance.addScriptEventListener("GetJump503AndTokenFun", eventData-> {
        logFun("GetJump503AndTokenFun");
        mActivity.Get_Jump503_And_Token_Back();
    });
    instance.addScriptEventListener("GetFirebaseIDFun", eventData-> {
        logFun("GetFirebaseIDFun");
        mActivity.GetFirebaseIDFun();
    });
        // Both Y1Analysis events forward eventData unchanged; its format is set by the script and
        // the activity method, not by this bridge.
        instance.addScriptEventListener("Y1AnalysisReportTask", eventData-> {
        logFun("Y1AnalysisReportTask---"+eventData);
        mActivity.Y1Analysis_ReportTask(eventData);
    });
    instance.addScriptEventListener("Y1AnalysisReportEnable", eventData-> {
        logFun("Y1AnalysisReportEnable---"+eventData);
        mActivity.Y1Analysis_ReportEnable(eventData);

    });
        instance.addScriptEventListener("GetAdjustDataFun", eventData-> {
        logFun("GetAdjustDataFun---");
        mActivity.GetAdjustData();

    });
        // The registered name is GetAdjustData_repoprtFun exactly as spelled here, which the
        // script side must match; it runs GetAdjustData_report.
        instance.addScriptEventListener("GetAdjustData_repoprtFun", eventData-> {
        logFun("GetAdjustData_repoprtFun---");
        mActivity.GetAdjustData_report();

    });

        instance.addScriptEventListener("GetChannelJsonFun", eventData-> {
        logFun("GetChannelJsonFun---");
        mActivity.readChannelJson();

    });
    }

    /**
     * Logs only while isDebug is true. It is false here, so the bridge writes nothing to the log.
     */
    public static void logFun(String msg){

        if (isDebug){
            Log.d(TAG, msg);
        }

    }

    // 跳转503和token 返回CallBack
    public static void GetJump503AndTokenCallBack(final String backValue) {

        // Posting to the UI thread lets callers on any thread invoke this, while the dispatch
        // itself always runs on the activity's UI thread; backValue is final because the anonymous
        // Runnable captures it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("GetJump503AndTokenCallBack"+backValue);
                instance.dispatchEventToScript("GetJump503AndTokenCallBack", backValue);
            }
        });
    }
    // 跳转  Appflyer 返回CallBack
    public static void GetAFIDCallBack(final String backValue) {

    // Same pattern as above: log, then dispatch under GetAFIDCallBack, the name script listeners
    // must register for.
    mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
            JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
            logFun("GetAFIDCallBack"+backValue);
            instance.dispatchEventToScript("GetAFIDCallBack", backValue);
        }
    });
}

    public static void GetGIDCallBack(final String backValue) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("GetGIDCallBack"+backValue);
                instance.dispatchEventToScript("GetGIDCallBack", backValue);
            }
        });
    }

    /**
     * The dispatched event name is FirebaseDynamicLinks, not the method name, so script listeners
     * must use that string.
     */
    public static void FirebaseDynamicLinksCallBack(final String backValue) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("DynamicLinksCallBack"+backValue);
                instance.dispatchEventToScript("FirebaseDynamicLinks", backValue);
            }
        });
    }

    public static void GetFirebaseIDCallBack(final String backValue) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("GetFirebaseIDCallBack"+backValue);
                instance.dispatchEventToScript("GetFirebaseIDCallBack", backValue);
            }
        });
    }

    public static void GetAdjustDataCallBack(final String backValue) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("GetAdjustDataCallBack"+backValue);
                instance.dispatchEventToScript("GetAdjustDataCallBack", backValue);
            }
        });
    }
    public static void GetAdjustData_reportCallBack(final String backValue) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("GetAdjustData_reportCallBack"+backValue);
                instance.dispatchEventToScript("GetAdjustData_reportCallBack", backValue);
            }
        });
    }
    public static void GetChannelJsonCallBack(final String backValue) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("GetChannelJsonCallBack"+backValue);
                instance.dispatchEventToScript("GetChannelJsonCallBack", backValue);
            }
        });
    }
    /**
     * Logs as deepLinkIDCallBack but dispatches GetdeepLinkIDCallBack; search by the dispatched
     * name when tracing on the script side.
     */
    public static void GetdeepLinkIDCallBack(final String backValue) {

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("deepLinkIDCallBack"+backValue);
                instance.dispatchEventToScript("GetdeepLinkIDCallBack", backValue);
            }
        });
    }

    public static void VersionCallbackFun(final String str){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("VersionCallbackFun"+str);
                instance.dispatchEventToScript("VersionCallbackFun", str);
            }
        });
    }
    /**
     * Dispatches under deviceDataMsgCallFun, which differs from this method's name and from its
     * log text.
     */
    public static void deviceDataMsgCallback(final String infoStr){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("deviceDataMsgCal"+infoStr);
                instance.dispatchEventToScript("deviceDataMsgCallFun", infoStr);
            }
        });
    }

    /**
     * No event registered in start leads here; this method only dispatches googleloginMsgCallFun
     * to script.
     */
    public static void googleloginMsgCallback(final String infoStr){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                JsbBridgeWrapper instance = JsbBridgeWrapper.getInstance();
                logFun("googleloginMsgCallFun"+infoStr);
                instance.dispatchEventToScript("googleloginMsgCallFun", infoStr);
            }
        });
    }


}
