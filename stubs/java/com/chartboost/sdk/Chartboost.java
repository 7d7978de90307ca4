/* Stand-in for the Chartboost ads SDK (not available here): keeps the app id and activity state and logs each call; no ad is ever on screen. */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Interstitials and more-apps calls are only logged, and onBackPressed always returns false; the
 * Chartboost SDK shows ads and consumes the back press that dismisses one.
 */
public final class Chartboost {

    static final String TAG = "ChartboostStandIn";

    private static String sAppId;
    private static String sAppSignature;
    private static Activity sActivity;
    private static boolean sStarted = false;
    private static boolean sResumed = false;

    private Chartboost() {
    }

    public static synchronized void startWithAppId(Activity activity, String appId, String appSignature) {
        sActivity = activity;
        sAppId = appId;
        sAppSignature = appSignature;
        Log.i(TAG, "startWithAppId " + appId);
    }

    public static synchronized void onCreate(Activity activity) {
        sActivity = activity;
        Log.i(TAG, "onCreate " + activity);
    }

    public static synchronized void onStart(Activity activity) {
        sStarted = true;
        Log.i(TAG, "onStart " + activity);
    }

    public static synchronized void onResume(Activity activity) {
        sResumed = true;
        Log.i(TAG, "onResume " + activity);
    }

    public static synchronized void onPause(Activity activity) {
        sResumed = false;
        Log.i(TAG, "onPause " + activity);
    }

    public static synchronized void onStop(Activity activity) {
        sStarted = false;
        Log.i(TAG, "onStop " + activity);
    }

    public static synchronized void onDestroy(Activity activity) {
        if (activity == sActivity) {
            sActivity = null;
        }
        Log.i(TAG, "onDestroy " + activity);
    }

    /** Nothing is shown by this stand-in, so the back press is never consumed. */
    public static boolean onBackPressed() {
        Log.i(TAG, "onBackPressed");
        return false;
    }

    public static synchronized void showInterstitial(String location) {
        Log.i(TAG, "showInterstitial " + location + " appId=" + sAppId + " started=" + sStarted + " resumed=" + sResumed);
    }

    public static synchronized void showMoreApps(String location) {
        Log.i(TAG, "showMoreApps " + location + " appId=" + sAppId + " started=" + sStarted + " resumed=" + sResumed);
    }
}
