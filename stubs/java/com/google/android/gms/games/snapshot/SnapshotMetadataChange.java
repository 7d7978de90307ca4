/* Stand-in for Google Play games saved games (not available here): the metadata a commit writes. */
package com.google.android.gms.games.snapshot;

/**
 * Fields never set build as null or 0, and commitAndClose stores them as given, where Play Games
 * keeps the stored value.
 */
public final class SnapshotMetadataChange {
	final String mDescription;
	final long mPlayedTimeMillis;

	private SnapshotMetadataChange(String description, long playedTimeMillis) {
		mDescription = description;
		mPlayedTimeMillis = playedTimeMillis;
	}

	public static final class Builder {
		private String mDescription;
		private long mPlayedTimeMillis;

		public Builder fromMetadata(SnapshotMetadata metadata) {
			mDescription = metadata.mDescription;
			mPlayedTimeMillis = metadata.mPlayedTimeMillis;
			return this;
		}

		public Builder setDescription(String description) {
			mDescription = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTimeMillis) {
			mPlayedTimeMillis = playedTimeMillis;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(mDescription, mPlayedTimeMillis);
		}
	}
}
