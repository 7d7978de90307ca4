/*
 * Loads the product name string resource when the wrapper is loaded, then opens the subscription
 * screen for that name on the UI thread. load() must run before subscribe(), otherwise an empty
 * name is passed.
 */
package com.telvinix.newsletter;

import com.alawar_utils.AlawarSubscriber.SubscriberActivity;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

/** NewsletterWrapper implements java part of newsletter wrapper. */
public class NewsletterWrapper extends TelvinixWrapper {
	
	private static final String TAG = "TelvinixNewsletterWrapper";
	
	// Resource names
	private static final String PRODUCT_NAME = "product_name";
	
	private String mGameName = "";
	
	@Override
	public void load() throws TelvinixException {
		
		mGameName = getStringResource(PRODUCT_NAME);
	}
	
	/** Show subscription page */
	public void subscribe() {
		
		Log.v(TAG, "Open subscribe window.");
		
		// The activity call must run on the UI thread, and it reads mGameName when it runs.
		runOnUiThread(new Runnable() { public void run() {
			SubscriberActivity.subscribe(getGameActivity().getActivity(), mGameName);
		}});
	}
}
