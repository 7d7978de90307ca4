/*
 * Connects the app to the PushManager push service. load reads the application and sender IDs from
 * string resources, init builds the PushManager from them, and onCreate starts it on the UI
 * thread. Incoming intents are only checked for push-event extras and logged. The calls depend on
 * that order, since mPushManager stays null until init runs.
 */
package com.telvinix.pushwoosh;

import android.content.Intent;
import android.os.Bundle;

import com.arellomobile.android.push.PushManager;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

//BEGIN settings
// <wrapper name="com.telvinix.pushwoosh.PushWooshWrapper">
//		<string name="push_woosh_app_id" description="PushWoosh's Application ID"/>
//		<string name="push_woosh_sender_id" description="PushWoosh's Sender ID"/>
//	</wrapper>
//END settings

public class PushWooshWrapper extends TelvinixWrapper {
	
	private static final String TAG = "TelvinixPushWooshWrapper";
	
	private static final String PUSH_WOOSH_APP_ID = "push_woosh_app_id";
	private static final String PUSH_WOOSH_SENDER_ID = "push_woosh_sender_id";
	
	private String mAppId;
	private String mSenderId;
	
	private PushManager mPushManager = null;

	@Override
	public void load() throws TelvinixException {
		mAppId = getStringResource(PUSH_WOOSH_APP_ID);
		mSenderId = getStringResource(PUSH_WOOSH_SENDER_ID);
		
		// An empty value for either ID makes load fail with TelvinixException, so init never
		// receives a blank ID.
		if(0 == mAppId.length() || 0 == mSenderId.length()) {
			throw new TelvinixException();
		}
	}
	
	@Override
	public void init(Node root) throws TelvinixException {
		mPushManager = new PushManager(getContext(), mAppId, mSenderId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The runnable runs later on the UI thread, so init must have set mPushManager by then.
		runOnUiThread(new Runnable() {
			public void run() {
				mPushManager.onStartup(getContext());
			}
		});
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		checkMessage(intent);
	}
	
	private void checkMessage(Intent intent) {
		// The extras are checked in a fixed order and only the first match is logged; a null
		// intent, or one with none of these extras, logs nothing.
		if (null != intent){
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				Log.i(TAG, "Push recieved");
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				Log.i(TAG, "Register event");
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
				Log.i(TAG, "Unregister event");
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				Log.i(TAG, "Register error event");
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				Log.i(TAG, "Unregister error event");
			}
		}
	}
}
