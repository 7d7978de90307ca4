/* Stand-in for Google Play games services (not available here): the signed-in player is the device's own
 * local player, named after the device. */
package com.google.android.gms.games;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {

	public String getCurrentPlayerId(GoogleApiClient client) {
		return getCurrentPlayer(client).getPlayerId();
	}

	public Player getCurrentPlayer(GoogleApiClient client) {
		if (!client.isConnected()) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		Context context = client.getContext();
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The player comes from the device here, not from a Play Games account.
		return new Player("local-" + (id != null ? id : "device"), "Player on " + Build.MODEL);
	}
}
