package com.telvinix.resourcesmanager;

/**
 * What ResourcesManager asks of the download screen.
 */
interface ActivityCallback {
	/**
	 * Asks the screen to check WiFi before a download of this size.
	 */
	void checkWiFi(double downloadSize);

	void closeAlert();

	boolean isWiFiChecked();

	boolean isAlertShowing();
}
