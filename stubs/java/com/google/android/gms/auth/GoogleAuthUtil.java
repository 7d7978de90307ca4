/* Stand-in for the Google auth utility of Play services (not available here): the token comes from the
 * sign-in service stand-in (PlayGamesServerStandIn), which the management API stand-in accepts. */
package com.google.android.gms.auth;

import android.content.Context;

import com.telvinix.playservices.stub.PlayGamesServerStandIn;

import java.io.IOException;

public final class GoogleAuthUtil {
	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException {
		return PlayGamesServerStandIn.issueToken(context, accountName, scope);
	}
}
