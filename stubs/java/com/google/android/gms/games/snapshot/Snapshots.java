/* Stand-in for Google Play games saved games (not available here): keeps the last committed version of
 * each named snapshot on the device, in memory, per application. A commit made from an older version than
 * the stored one (another copy committed first) is kept as a conflict; while it is unresolved, open answers
 * STATUS_SNAPSHOT_CONFLICT with both versions, and resolveConflict makes the chosen one the stored version. */
package com.google.android.gms.games.snapshot;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * This is a final class here, while Play Games offers Snapshots as an interface reached through
 * Games.Snapshots.
 */
public final class Snapshots {
	private static final String TAG = "GooglePlayServices";

	private static final class Stored {
		int version;
		byte[] data = new byte[0];
		SnapshotMetadata metadata = new SnapshotMetadata(System.currentTimeMillis(), null, 0);
		String conflictId;
		byte[] conflictData;
		SnapshotMetadata conflictMetadata;
	}

	private final Map<Context, Map<String, Stored>> mStates = new WeakHashMap<Context, Map<String, Stored>>();
	private int mLastConflictId;

	private Map<String, Stored> stored(GoogleApiClient client) {
		return client.state(mStates, HashMap::new);
	}

	public static final class OpenSnapshotResult implements Result {
		private final Status mStatus;
		private final Snapshot mSnapshot;
		private final Snapshot mConflictingSnapshot;
		private final String mConflictId;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
			mStatus = new Status(statusCode);
			mSnapshot = snapshot;
			mConflictingSnapshot = conflictingSnapshot;
			mConflictId = conflictId;
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}

		public Snapshot getSnapshot() {
			return mSnapshot;
		}

		public Snapshot getConflictingSnapshot() {
			return mConflictingSnapshot;
		}

		public String getConflictId() {
			return mConflictId;
		}

		@Override
		public String toString() {
			return "OpenSnapshotResult{" + mStatus + ", conflictId=" + mConflictId + "}";
		}
	}

	public static final class CommitSnapshotResult implements Result {
		private final Status mStatus;

		CommitSnapshotResult(int statusCode) {
			mStatus = new Status(statusCode);
		}

		@Override
		public Status getStatus() {
			return mStatus;
		}
	}

	/**
	 * Only the three-argument open exists here, while Play Games also has overloads that take a
	 * conflict resolution policy.
	 */
	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName,
			boolean createIfNotFound) {
		Map<String, Stored> all = stored(client);
		Stored stored = all.get(fileName);
		if (stored == null) {
			if (!createIfNotFound) {
				Log.i(TAG, "Snapshot " + fileName + " not found");
				return result(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
			}
			stored = new Stored();
			all.put(fileName, stored);
			Log.i(TAG, "Snapshot " + fileName + " created");
		}
		return result(openResult(fileName, stored));
	}

	private static OpenSnapshotResult openResult(String name, Stored stored) {
		Snapshot snapshot = new Snapshot(name, stored.version, stored.metadata, stored.data);
		if (stored.conflictId == null) {
			return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshot, null, null);
		}
		Log.i(TAG, "Snapshot " + name + " has conflict " + stored.conflictId);
		Snapshot conflicting = new Snapshot(name, -1, stored.conflictMetadata, stored.conflictData);
		return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, snapshot, conflicting,
				stored.conflictId);
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
			SnapshotMetadataChange metadataChange) {
		Stored stored = stored(client).get(snapshot.mName);
		if (snapshot.mContents.mClosed || stored == null) {
			Log.w(TAG, "Snapshot " + snapshot.mName + " is closed, commit refused");
			return new PendingResult<CommitSnapshotResult>(
					new CommitSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_COMMIT_FAILED));
		}
		snapshot.mContents.mClosed = true;
		byte[] data = snapshot.mContents.bytes();
		SnapshotMetadata metadata = new SnapshotMetadata(System.currentTimeMillis(), metadataChange.mDescription,
				metadataChange.mPlayedTimeMillis);
		if (snapshot.mBaseVersion == stored.version) {
			stored.version++;
			stored.data = data;
			stored.metadata = metadata;
			Log.i(TAG, "Snapshot " + snapshot.mName + " committed as version " + stored.version);
		} else {
			stored.conflictId = "conflict-" + (++mLastConflictId);
			stored.conflictData = data;
			stored.conflictMetadata = metadata;
			Log.i(TAG, "Snapshot " + snapshot.mName + " committed from an older version: " + stored.conflictId);
		}
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
	}

	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
			Snapshot snapshot) {
		Stored stored = stored(client).get(snapshot.mName);
		if (stored == null || conflictId == null || !conflictId.equals(stored.conflictId)
				|| snapshot.mContents.mClosed) {
			Log.w(TAG, "Snapshot " + snapshot.mName + " has no conflict " + conflictId);
			return result(new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null));
		}
		snapshot.mContents.mClosed = true;
		stored.version++;
		stored.data = snapshot.mContents.bytes();
		stored.metadata = snapshot.getMetadata();
		stored.conflictId = null;
		stored.conflictData = null;
		stored.conflictMetadata = null;
		Log.i(TAG, "Snapshot " + snapshot.mName + " conflict " + conflictId + " resolved as version " + stored.version);
		return result(openResult(snapshot.mName, stored));
	}

	private static PendingResult<OpenSnapshotResult> result(OpenSnapshotResult result) {
		return new PendingResult<OpenSnapshotResult>(result);
	}
}
