/* Stand-in for the Supersonic mediation SDK helpers (not available here): reads and writes string settings in a JSONObject. */
package com.supersonic.mediationsdk.utils;

import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SupersonicUtils {
    /** The value under key as a string, or null when the key is missing. */
    public static String get(JSONObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        return json.optString(key, null);
    }

    /** Stores value under key; a null value removes the key. */
    public static void put(JSONObject json, String key, String value) {
        if (json == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(SupersonicLogger.TAG, "Can't store setting " + key, e);
        }
    }
}
