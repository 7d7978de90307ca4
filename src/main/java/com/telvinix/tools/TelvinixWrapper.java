package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;

import org.w3c.dom.Node;

/**
 * Base class for optional integrations; every hook has an empty default so subclasses override
 * only what they need.
 */
public class TelvinixWrapper {

	private GameActivity mGameActivity;
	private Context mApplicationContext;
	private TelvinixTools mMarketingTools;

	protected final GameActivity getGameActivity() {
		return mGameActivity;
	}

	/**
	 * Package-private setters let only TelvinixTools and WrappersConstructor wire wrappers up.
	 */
	final void setGameActivity(GameActivity gameActivity) {
		mGameActivity = gameActivity;
	}

	protected final TelvinixTools getTelvinixTools() {
		return mMarketingTools;
	}

	final void setTelvinixTools(TelvinixTools telvinixTools) {
		mMarketingTools = telvinixTools;
	}

	protected final Context getApplicationContext() {
		return mApplicationContext;
	}

	final void setApplicationContext(Context applicationContext) {
		mApplicationContext = applicationContext;
	}

	/**
	 * Depends on the game activity, so it cannot be used in load or initApplication before
	 * setGameActivity runs.
	 */
	protected final Context getContext() {
		return mGameActivity.getActivity();
	}

	/**
	 * Retrieves string resource from application context, so it also works
	 * before the game activity has been set.
	 */
	protected final String getStringResource(String id) {

		return Utils.getStringResource(mApplicationContext, id);
	}

	/**
	 * Can be called only after the wrapper has been loaded.
	 */
	public TelvinixWrapper getInstance() {

		return getTelvinixTools()
				.getWrapperInstance(this.getClass());
	}

	/**
	 * Default implementation of runOnUiThread method.
	 */
	protected void runOnUiThread(Runnable runnable) {

		// Requires the game activity to be set.
		getGameActivity().getActivity().runOnUiThread(runnable);
	}

	/**
	 * Called when wrapper should load library.
	 */
	public void load() throws TelvinixException {
		/** Empty body. */
	}

	/**
	 * Initializing in this stage doesn't guarantee that the library has been
	 * loaded.
	 */
	public void initApplication(Node settings) throws TelvinixException {
		/** By default this method has empty body. */
	}

	/**
	 * Should process wrapper's initialization step. Wrapper has been loaded.
	 * 
	 * @param settings
	 *            - xml node with wrapper settings
	 */
	public void init(Node settings) throws TelvinixException {
		/** Empty body. */
	}

	/**
	 * Should process onBackPressed event if it is sent. Returns true if
	 * onBackPressed has been processed. False otherwise.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Should process onCreateApplication phase.
	 */
	public void onCreateApplication() {
		/** Empty body. */
	}

	/**
	 * Should process activity onCreate phase. Wrapper has been loaded.
	 */
	public void onCreate(Bundle savedInstanceState) {
		/** Empty body. */
	}

	/**
	 * Should process activity onDestroy phase. Wrapper has been loaded.
	 */
	public void onDestroy() {
		/** Empty body. */
	}

	/**
	 * Should process activity onNewIntent phase. Wrapper has been loaded.
	 */
	public void onNewIntent(Intent intent) {
		/** Empty body. */
	}

	/**
	 * Should process activity onActivityResult phase. Wrapper has been loaded.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		/** Empty body. */
	}

	/**
	 * Should process activity onPause phase. Wrapper has been loaded.
	 */
	public void onPause() {
		/** Empty body. */
	}

	/**
	 * Should process activity onStart phase. Wrapper has been loaded.
	 */
	public void onStart() {
		/** Empty body. */
	}

	/**
	 * Should process activity onRestart phase. Wrapper has been loaded.
	 */
	public void onRestart() {
		/** Empty body. */
	}

	/**
	 * Should process activity onStop phase. Wrapper has been loaded.
	 */
	public void onStop() {
		/** Empty body. */
	}

	/**
	 * Should process activity onResume phase. Wrapper has been loaded.
	 */
	public void onResume() {
		/** Empty body. */
	}

	/**
	 * Should process activity onSaveInstanceState phase. Wrapper has been
	 * loaded.
	 */
	public void onSaveInstanceState(Bundle outState) {
		/** Empty body. */
	}

	/**
	 * Should process onGameStarted phase. Wrapper has been loaded.
	 */
	public void onGameStarted() {
		/** Empty body. */
	}

	/**
     * Should process message that related with purchase. Wrapper has been loaded.
     */
	public void processMessage(PurchaseMessage message) {
		/** Empty body. */
	}
}
