package com.telvinix.resourcesmanager;

/**
 * Result of the expansion files licence check.
 */
interface ApkExpansionFilesCallback {
	/**
	 * reason is the licence check's code for why it failed.
	 */
	void onError(int reason);

	void onSuccess();
}
