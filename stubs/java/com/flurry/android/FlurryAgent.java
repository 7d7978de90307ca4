/* Stand-in for the Flurry analytics SDK (not available here): keeps its settings and session and logs each event it is given. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Events, user data and sessions are only kept and written to the log, never sent; the Flurry SDK
 * reports them to its servers. Session starts and ends are counted, and each event logs whether a
 * session is open.
 */
public final class FlurryAgent {

    static final String TAG = "FlurryStandIn";

    private static String sApiKey;
    private static Context sContext;
    private static boolean sReportLocation = true;
    private static boolean sLogEnabled = false;
    private static int sLogLevel = Log.WARN;
    private static String sUserId;
    private static int sAge = -1;
    private static byte sGender = -1;
    private static int sOpenSessions = 0;

    private FlurryAgent() {
    }

    public static synchronized void setReportLocation(boolean reportLocation) {
        sReportLocation = reportLocation;
        Log.i(TAG, "setReportLocation " + reportLocation);
    }

    public static synchronized void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static synchronized void setLogLevel(int level) {
        sLogLevel = level;
        Log.i(TAG, "setLogLevel " + level);
    }

    public static synchronized void init(Context context, String apiKey) {
        sContext = context.getApplicationContext();
        sApiKey = apiKey;
        Log.i(TAG, "init apiKey=" + apiKey + " reportLocation=" + sReportLocation
                + " logEnabled=" + sLogEnabled + " logLevel=" + sLogLevel);
    }

    public static synchronized void setUserId(String userId) {
        sUserId = userId;
        Log.i(TAG, "setUserId " + userId);
    }

    public static synchronized void setAge(int age) {
        sAge = age;
        Log.i(TAG, "setAge " + age);
    }

    public static synchronized void setGender(byte gender) {
        sGender = gender;
        Log.i(TAG, "setGender " + gender);
    }

    /** Sessions nest: the session stays open until every start has been matched by an end. */
    public static synchronized void onStartSession(Context context, String apiKey) {
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
        if (apiKey != null) {
            sApiKey = apiKey;
        }
        sOpenSessions++;
        Log.i(TAG, "onStartSession apiKey=" + sApiKey + " open=" + sOpenSessions);
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        } else {
            Log.w(TAG, "onEndSession without a started session");
        }
        Log.i(TAG, "onEndSession open=" + sOpenSessions);
    }

    public static void onEvent(String eventId) {
        onEvent(eventId, null);
    }

    public static synchronized void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "onEvent " + eventId + (parameters != null ? " " + parameters : "")
                + (sOpenSessions > 0 ? "" : " (no open session)") + " user=" + sUserId
                + " age=" + sAge + " gender=" + sGender);
    }
}
