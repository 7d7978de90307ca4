/* Stand-in for Google Play games services (not available here): the local player of this device. */
package com.google.android.gms.games;

public final class Player {
	private final String mPlayerId;
	private final String mDisplayName;

	Player(String playerId, String displayName) {
		mPlayerId = playerId;
		mDisplayName = displayName;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
