package com.telvinix.tools;

/**
 * Results of cloud save and load.
 */
public interface CloudCallback {
	void onCloudLoadSuccessful();

	void onCloudLoadFailed();

	void onCloudSaveSuccessful();

	void onCloudSaveFailed();
}
