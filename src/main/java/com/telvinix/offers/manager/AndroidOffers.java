package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;

import java.util.Map;

/** Base class for manager that serves offers from different offers providers */
public abstract class AndroidOffers {
	
	/** Reference on Android activity instance */
	protected Activity sActivity = null;
	
	/** Reference on PostCallback instance */
	protected PostCallback sPostCallback = null;
	
	/** Reference on ConnectivityManager instance */
    protected ConnectivityManager sConnectivityManager = null;
	
	/**
	 * Per-provider copy of the debug flag; OffersManager.toggleDebugOffers keeps it in step with
	 * the global flag.
	 */
	private boolean mDebugMode = false;
	
	/** Superclass's init method.
	 * 
	 * @param gameActivity Telvinix GameActivity instance.
	 * @param settings Settings for manager in map.
	 */
	public void init(GameActivity gameActivity, Map<String, String> settings) {
		
		// These must be set before the subclass init(settings) runs, since findParameter reads
		// sActivity for its resource fallback.
		sActivity = gameActivity.getActivity();
		sPostCallback = gameActivity.getCallback();
		
		sConnectivityManager = (ConnectivityManager) gameActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		init(settings);
	} 
	
	/** Registers new offer provider in OffersManager.
	 * 
	 * @param id Name of offers provider.
	 */
	protected void register(String id) {
		OffersManager.addOffersInstance(id, this);
	}
	
	/** Marks offer as installed with appropriate reward.
	 * 
	 *  @param appId Specific id of offer. 
	 *  @param quantity Value of offer's reward.
	 */
	protected void offerInstalled(String appId, double quantity) {
		OffersManager.offerInstalled(appId, quantity);
	}
	
	/** Looks for a parameter in settings or in properties.
	 * 
	 * @param settings Map with parameters from Telvinix resource.
	 * @param key Parameter's name.
	 * @return Parameter value as string.
	 */
	protected String findParameter (Map<String, String> settings, String key) {
		String result = settings.get(key);
		
		// A value present but empty in settings counts as absent and falls through to the string
		// resource with the same name.
		if ((null == result) || (0 == result.length())) {
			result = Utils.getStringResource(sActivity, key);
		}
		
		if ((null == result) || (0 == result.length())) {
			// Reached when both sources give null or "". A missing required parameter is a hard
			// failure, not a default.
			throw new IllegalStateException("Coudn't find proper offer parameter. Parameter name: " + key);
		}
		
		return result;
	}
	
	/** Switch debug mode with real offers instance.
	 * 
	 * @param value Switch flag.
	 */
	protected void toggleDebugOffers(boolean value) {
		mDebugMode = value;
	}
	
	/** Checks that manager work in debug mode, using TestOfferActivity for fake offers.
	 * 
	 * @return True if OffersManager functioning in debug mode.
	 */
	protected boolean isDebugMode() {
		return mDebugMode;
	}
	
	/**
	 * Checks that internet connection available or not
	 * @return true when internet connection is available, false otherwise
	 */
	protected boolean isNetworkAvailable() {
	    // Requires init() to have run first; before that sConnectivityManager is null.
	    NetworkInfo activeNetworkInfo = sConnectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
	
	/** Initializes specific offer service instance.
	 * 
	 * @param settings Settings for init.
	 */
	protected abstract void init(Map<String, String> settings);
	
	/** Opens offer wall for this provider.
	 * 
	 * @param parameters Parameters for offers.
	 */
	public abstract void openCatalog(Map<String, String> parameters);
	
	/** Checks offers existence.
	 * 
	 * @param settings Settings.
	 * @return Return true if offers exists.
	 */
	public abstract boolean isAvailable(Map<String, String> settings);
	
	/** Handles activity result forwarded from the game activity.
	 * 
	 * @param requestCode Request code of the finished activity.
	 * @param resultCode Result code of the finished activity.
	 * @param data Additional data if it has.
	 */
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Lifecycle callbacks forwarded by OffersManager from the host activity, for the provider
	 * selected at init.
	 */
	public abstract void onStart();
	
	public abstract void onRestart();
	
	public abstract void onCreate(Bundle savedInstanceState);
	
	public abstract void onPause();
	
	public abstract void onResume();
	
	public abstract void onStop();
	
	public abstract void onDestroy();
}
