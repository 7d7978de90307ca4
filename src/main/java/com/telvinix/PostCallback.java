package com.telvinix;

/**
 * Runs code on the UI thread or on the game thread.
 */
public interface PostCallback {
	/**
	 * MainActivity queues this on the main looper, so it runs later even when called from the UI
	 * thread.
	 */
	void postToMainThread(Runnable runnable);

	void postToGameThread(Runnable runnable);
}
