/* Stand-in for Google Play games saved games (not available here): the bytes of an open snapshot. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {
	private byte[] mData;
	boolean mClosed;

	SnapshotContents(byte[] data) {
		mData = data.clone();
	}

	public synchronized byte[] readFully() throws IOException {
		if (mClosed) {
			throw new IOException("Snapshot contents are closed");
		}
		return mData.clone();
	}

	public synchronized boolean writeBytes(byte[] content) {
		if (mClosed) {
			return false;
		}
		mData = content.clone();
		return true;
	}

	synchronized byte[] bytes() {
		return mData.clone();
	}
}
