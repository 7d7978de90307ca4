/* Stand-in for the AppsFlyer attribution SDK (not available here): keeps its settings and logs each event with its values. */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * trackEvent only writes the event, its values and the stored key to the log; the AppsFlyer SDK
 * sends events to its servers.
 */
public final class AppsFlyerLib {

    private static final String TAG = "AppsFlyerStandIn";

    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String mDevKey;
    private String mAndroidId;
    private boolean mDebugLog = false;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context, String devKey) {
        mDevKey = devKey;
        Log.i(TAG, "init devKey=" + devKey);
    }

    public synchronized void setAndroidIdData(Context context, String androidId) {
        mAndroidId = androidId;
        Log.i(TAG, "setAndroidIdData " + androidId);
    }

    public synchronized void setDebugLog(boolean debugLog) {
        mDebugLog = debugLog;
        Log.i(TAG, "setDebugLog " + debugLog);
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + eventValues + " devKey=" + mDevKey + " androidId=" + mAndroidId);
        if (mDebugLog) {
            Log.d(TAG, "event " + eventName + " has " + (eventValues == null ? 0 : eventValues.size()) + " values");
        }
    }
}
