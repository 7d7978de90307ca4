/* Stand-in for Google Play services (not available here): the stand-in works locally, so the result is
 * known when the call returns; await() hands it over at once, setResultCallback posts it to the main thread. */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public R await() {
		// No main-thread check in this stub, unlike Play services.
		return mResult;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(mResult);
			}
		});
	}
}
