package com.telvinix.resourcesmanager;

/**
 * Progress and result of a resources download.
 */
interface DownloadStateCallback {
	void downloadProgress(long download, long total);

	void downloadComplete();

	void startDownload(long total);

	void onError();

	/**
	 * Overload that also carries a message for the error.
	 */
	void onError(String message);

	void checkingComplete();
}
