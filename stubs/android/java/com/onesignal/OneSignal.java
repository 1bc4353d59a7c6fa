// Stand-in for the OneSignal push service (com.onesignal.OneSignal), written from the app's call
// sites: initWithContext, setAppId (logged only) and getDeviceState(). The device state's user id
// is a stable id for this install, made once and kept in SharedPreferences "ONESIGNAL"
// (key "user_id"); before initWithContext it is an id kept in memory for this process.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class OneSignal {

    private static final String TAG = "OneSignal";
    private static Context appContext;
    private static String memoryUserId;

    private OneSignal() {
    }

    public static synchronized void initWithContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.i(TAG, "initWithContext");
    }

    public static void setAppId(String appId) {
        Log.i(TAG, "setAppId " + appId);
    }

    public static synchronized OSDeviceState getDeviceState() {
        if (appContext == null) {
            if (memoryUserId == null) {
                memoryUserId = UUID.randomUUID().toString();
            }
            return new OSDeviceState(memoryUserId);
        }
        SharedPreferences prefs = appContext.getSharedPreferences("ONESIGNAL", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).apply();
        }
        return new OSDeviceState(userId);
    }
}
