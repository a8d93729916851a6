/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, and forwards two values to the
 * activity registered through start. A non-empty aa_scene_jump503 entry in a message's data map
 * goes to set_scene_jump503_value, and each new token goes to set_firebaseMessageToken. The
 * activity sits in a static field because the system creates the service itself; until start runs,
 * both values are dropped.
 */
package com.cocos.game;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    private static AppActivity sActivity = null;
    public static void start(AppActivity activity) {
        sActivity = activity;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "###Message332 data payload: ");
        super.onMessageReceived(remoteMessage);
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "###Message data payload: " +remoteMessage.getData());
            if (sActivity!=null){

                if (remoteMessage.getData() instanceof Map) {
                    Log.d(TAG, "####IS222 map");

                    // The same check repeats in the notification branch below, so a message
                    // carrying both payloads calls set_scene_jump503_value twice with the same
                    // value.
                    if (remoteMessage.getData().containsKey("aa_scene_jump503")) {
                        Log.d(TAG, "####222you  aa_scene_jump503" );
                        Log.d(TAG, "####222288888sdasd   "+remoteMessage.getData().get("aa_scene_jump503"));
                        // An empty string is not forwarded; only non-empty values reach the
                        // activity.
                        if (!remoteMessage.getData().get("aa_scene_jump503").isEmpty()){
                            Log.d(TAG, "####222you not KONGG22222" );
                            sActivity.set_scene_jump503_value(remoteMessage.getData().get("aa_scene_jump503"));
                        }
                    }

                }

            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "####Message Notification Body: " + remoteMessage.getNotification().getBody());
            if (sActivity!=null){

                // This branch still reads the data map for the jump value, not the notification
                // body.
                if (remoteMessage.getData() instanceof Map) {
                    Log.d(TAG, "####IS map");
                    if (remoteMessage.getData().containsKey("aa_scene_jump503")) {
                        Log.d(TAG, "####you  aa_scene_jump503" );
                        Log.d(TAG, "####88888sdasd   "+remoteMessage.getData().get("aa_scene_jump503"));
                        if (!remoteMessage.getData().get("aa_scene_jump503").isEmpty()){
                            Log.d(TAG, "####you not KONGG22222" );
                            sActivity.set_scene_jump503_value(remoteMessage.getData().get("aa_scene_jump503"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // Runs on each token refresh; with no activity registered yet, the token is only logged.
        sendRegistrationToServer(token);
    }
    // Hands the new messaging token to the activity, if one is registered.
    private void sendRegistrationToServer(String token) {
        if (sActivity!=null){
            sActivity.set_firebaseMessageToken(token);
        }
    }
}
