/* Stand-in for the Google auth utility of Play services (not available here): there is no token service
 * on this device, so every token request fails as an unreachable service does. */
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public final class GoogleAuthUtil {
	private static final String TAG = "GooglePlayServices";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException {
		Log.w(TAG, "No token for " + accountName + " (" + scope + "): token service not available");
		throw new IOException("Token service not available");
	}
}
