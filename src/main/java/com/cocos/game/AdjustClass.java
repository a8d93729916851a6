/*
 * Provides a lazily created shared instance and a static logger that writes to the Android debug
 * log only while isDebug is true.
 */
package com.cocos.game;

import android.util.Log;

public class AdjustClass {
private static final String TAG = "AdjustClass";
private static boolean isDebug = true;

private static AdjustClass g_Instance = null;
public static AdjustClass getInstance() {
    if(g_Instance ==null) {
        g_Instance = new AdjustClass();
    }
    return g_Instance;
}
public static void logFun(String msg){
    if (isDebug){
        Log.d(TAG, msg);
    }
}
/**
 * This always returns an empty string.
 */
public String getAdjustID(){
    return "";

}


}
