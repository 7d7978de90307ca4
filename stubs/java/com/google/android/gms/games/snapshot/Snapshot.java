/* Stand-in for Google Play games saved games (not available here): an opened version of a named snapshot;
 * its contents are gone once it has been committed or used to resolve a conflict. */
package com.google.android.gms.games.snapshot;

public final class Snapshot {
	final String mName;
	/** The stored version this one was opened from; -1 for the conflicting version of a conflict. */
	final int mBaseVersion;
	private final SnapshotMetadata mMetadata;
	final SnapshotContents mContents;

	Snapshot(String name, int baseVersion, SnapshotMetadata metadata, byte[] data) {
		mName = name;
		mBaseVersion = baseVersion;
		mMetadata = metadata;
		mContents = new SnapshotContents(data);
	}

	public SnapshotContents getSnapshotContents() {
		return mContents.mClosed ? null : mContents;
	}

	public SnapshotMetadata getMetadata() {
		return mMetadata;
	}
}
