/* Stand-in for Google Play games saved games (not available here): what is known of a snapshot version. */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
	final long mLastModifiedTimestamp;
	final String mDescription;
	final long mPlayedTimeMillis;

	SnapshotMetadata(long lastModifiedTimestamp, String description, long playedTimeMillis) {
		mLastModifiedTimestamp = lastModifiedTimestamp;
		mDescription = description;
		mPlayedTimeMillis = playedTimeMillis;
	}

	public long getLastModifiedTimestamp() {
		return mLastModifiedTimestamp;
	}
}
