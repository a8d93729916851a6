/*
 * Checks each script request from end to end. call dispatches an event through JsbBridgeWrapper as
 * the engine's script would, then reads the value AppActivity sent back under the named callback.
 * toScript captures those replies through the script side installed before each test. Each test
 * launches the activity with or without a deep link and Play services, and close destroys it
 * afterwards.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.cocos.lib.JsbBridgeWrapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Each script call answers the script with the app's state. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Maps each callback name to its latest value, so a later reply under the same name replaces
     * an earlier one.
     */
    private final Map<String, String> toScript = new HashMap<>();
    private ActivityController<AppActivity> app;

    @Before
    public void scriptSide() {
        JsbBridgeWrapper.getInstance().setScriptSide(toScript::put);
    }

    @After
    public void close() {
        if (app != null)
            app.pause().stop().destroy();
    }

    /**
     * The reply is read right after dispatch, so it counts only if it is sent on this thread
     * during the dispatch.
     */
    private String call(String event, String data, String callback) {
        // Clearing the entry first means a missing reply reads as null instead of a value left by
        // an earlier call.
        toScript.remove(callback);
        JsbBridgeWrapper.getInstance().dispatchEventToNative(event, data);
        return toScript.get(callback);
    }

    @Test
    public void deviceInfoAndVersion() throws Exception {
        app = Start.launch(null, true);
        JSONObject info = new JSONObject(call("getDeviceInfoFun", "", "deviceDataMsgCallFun"));
        // deviceType joins brand and model with "-", matching the upload envelope's field.
        assertEquals(Build.BRAND + "-" + Build.MODEL, info.getString("deviceType"));
        assertEquals("com.cocos.game", info.getString("package"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app.get()).getId(), info.getString("adId"));
        assertEquals("1.0.0", call("getVersionFun", "", "VersionCallbackFun"));
    }

    @Test
    public void deepLinkAndItsId() throws Exception {
        app = Start.launch("cocosgame://open?deep_link_value=abc", false);
        assertEquals("cocosgame://open?deep_link_value=abc", call("GetdeepLinkStrFun", "", "FirebaseDynamicLinks"));
        // Event names differ from method names: GetDeepLinkIDStrFun reaches GetdeepLinkIDFun,
        // which answers on GetdeepLinkIDCallBack.
        assertEquals("abc", call("GetDeepLinkIDStrFun", "", "GetdeepLinkIDCallBack"));
    }

    @Test
    public void noDeepLinkGivesEmpty() throws Exception {
        app = Start.launch(null, false);
        assertEquals("", call("GetdeepLinkStrFun", "", "FirebaseDynamicLinks"));
        assertEquals("", call("GetDeepLinkIDStrFun", "", "GetdeepLinkIDCallBack"));
    }

    @Test
    public void appsFlyerIdIsKeptAndEventsLogged() throws Exception {
        app = Start.launch(null, false);
        String id = call("GetAFIDStrFun", "", "GetAFIDCallBack");
        assertFalse(id.isEmpty());
        // Two calls must return the same AppsFlyer id.
        assertEquals(id, call("GetAFIDStrFun", "", "GetAFIDCallBack"));
        call("appsflyerEventSendMsg", "{\"eventName\":\"af_purchase\",\"eventValue\":{\"price\":2}}", "");
        call("appsflyerEventSendMsg", "{bad", "");
        assertEquals("logEvent af_purchase {price=2}", ShadowLog.getLogsForTag("AppsFlyer").get(0).msg);
        // The malformed event is logged under AppActivity's tag, not AppsFlyer's. So only one
        // AppsFlyer entry exists, with the map printed as {price=2}.
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").size());
    }

    @Test
    public void googleIdIsTheAdvertisingId() throws Exception {
        app = Start.launch(null, true);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app.get()).getId(), call("GetGIDStrFun", "", "GetGIDCallBack"));
    }

    @Test
    public void textureIsSavedToPicturesInItsType() throws Exception {
        app = Start.launch(null, false);
        File image = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Dropping ".png" gives the same base name that AppActivity's extension-stripping regex
        // produces.
        String name = image.getName().replace(".png", "");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        call("TsToSaveTextureToLocal", image.getPath(), "");
        assertTrue(new File(pictures, name + ".png").length() > 0);
        // TsToSaveTextureType reaches setSaveImagesType, so the next save writes a .jpg.
        call("TsToSaveTextureType", "jpg", "");
        call("TsToSaveTextureToLocal", image.getPath(), "");
        byte[] jpg = Files.readAllBytes(new File(pictures, name + ".jpg").toPath());
        // A JPEG file starts with the bytes FF D8, which shows the second save really used JPEG.
        assertEquals((byte) 0xFF, jpg[0]);
        assertEquals((byte) 0xD8, jpg[1]);
        call("TsToSaveTextureToLocal", image.getPath() + ".missing", "");
        // The missing path writes nothing, so the folder holds exactly the .png and the .jpg.
        assertEquals(2, pictures.list().length);
    }

    @Test
    public void pushJumpAndTokenReachTheScript() throws Exception {
        app = Start.launch(null, false);
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        // The jump value travels in the push data under the key aa_scene_jump503.
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("aa_scene_jump503", "shop"), null));
        push.onNewToken("t1");
        // Both values come back together in one JSON reply, under the keys jump503 and token.
        JSONObject back = new JSONObject(call("GetJump503AndTokenFun", "", "GetJump503AndTokenCallBack"));
        assertEquals("shop", back.getString("jump503"));
        assertEquals("t1", back.getString("token"));
        assertEquals("t1", call("GetFirebaseIDFun", "", "GetFirebaseIDCallBack"));
    }

    @Test
    public void emptyJumpKeepsTheEarlierValue() throws Exception {
        app = Start.launch(null, false);
        MyFirebaseMessagingService push = Robolectric.setupService(MyFirebaseMessagingService.class);
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("aa_scene_jump503", "shop"), "hello"));
        // A later push with an empty jump value must leave "shop" in place.
        push.onMessageReceived(new RemoteMessage(Collections.singletonMap("aa_scene_jump503", ""), "hello"));
        assertEquals("shop", new JSONObject(call("GetJump503AndTokenFun", "", "GetJump503AndTokenCallBack")).getString("jump503"));
    }

    @Test
    public void adjustIdForBothCalls() throws Exception {
        app = Start.launch(null, false);
        assertEquals(AdjustClass.getInstance().getAdjustID(), call("GetAdjustDataFun", "", "GetAdjustDataCallBack"));
        // The event spelled GetAdjustData_repoprtFun answers on GetAdjustData_reportCallBack with
        // the same Adjust ID.
        assertEquals(AdjustClass.getInstance().getAdjustID(), call("GetAdjustData_repoprtFun", "", "GetAdjustData_reportCallBack"));
    }

    @Test
    public void channelJsonIsTheAsset() throws Exception {
        app = Start.launch(null, false);
        // The reply must equal the asset read from the source tree. The relative path means the
        // test runs from the module directory.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/channel.json")), "UTF-8"),
                call("GetChannelJsonFun", "", "GetChannelJsonCallBack"));
    }

    @Test
    public void googleLoginResultReachesTheScript() throws Exception {
        app = Start.launch(null, false);
        // This reply is pushed without any script request, and arrives under
        // googleloginMsgCallFun.
        JsbBridge.googleloginMsgCallback("{\"ok\":true}");
        assertEquals("{\"ok\":true}", toScript.get("googleloginMsgCallFun"));
    }
}
