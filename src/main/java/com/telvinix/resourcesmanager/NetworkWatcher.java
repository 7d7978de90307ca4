/*
 * Starts or stops the resource download in ResourcesManager as connectivity broadcasts arrive.
 * enable and disable switch this receiver component on or off through PackageManager, so
 * broadcasts reach it only while it is enabled.
 */
package com.telvinix.resourcesmanager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkWatcher extends BroadcastReceiver {
	
	static void disable(Context context) {
		ComponentName receiver = new ComponentName(context, NetworkWatcher.class);
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the running process alive when the component's state changes.
		pm.setComponentEnabledSetting(
				receiver,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}
	
	static void enable(Context context) {
		ComponentName receiver = new ComponentName(context, NetworkWatcher.class);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(
				receiver,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
	
	private static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as connected, so the download is started
		// in that case too.
		return (null != active) && active.isConnectedOrConnecting();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(isConnected(context)) {
			ResourcesManager.startDownload();
		}
		else {
			ResourcesManager.stopDownload();
		}
	}
}
