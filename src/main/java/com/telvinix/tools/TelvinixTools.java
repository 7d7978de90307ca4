package com.telvinix.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registry of instances by id plus the set of loaded wrappers, which it forwards lifecycle events
 * to.
 */
public class TelvinixTools {

	private static final String TAG = "TelvinixMarketingTools";
	/**
	 * Static registry shared by all instances; a new instance with an existing id replaces the old
	 * entry after a warning.
	 */
	private static Map<String, TelvinixTools> mTelvinixToolsMap = Collections.synchronizedMap(new HashMap<String, TelvinixTools>());
	private GameActivity mGameActivity;
	private Context mApplicationContext;
	private LinearLayout mWaitLayout = null;
	private boolean mWaitLayoutShown = false;
	/**
	 * Keyed by wrapper class, so each wrapper type has at most one instance and iteration order is
	 * not defined.
	 */
	private Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> mWrappersMap = new HashMap<Class<? extends TelvinixWrapper>, TelvinixWrapper>();
	private String mId;

	public enum CloudOperations {
		Save, Load
	}

	/** Constructs instance of this class with specified id. */
	public TelvinixTools(String id) {
		mId = id;

		// Check whether there is an instance with the same id.
		if (mTelvinixToolsMap.get(id) != null) {
			Log.w(TAG, "Instance with the same id already exists.");
		}
		mTelvinixToolsMap.put(id, this);
	}

	/** Constructs instance of this class with empty id. */
	public TelvinixTools() {
		this("");
	}

	/** Removes this instance from the registry. */
	@Override
	protected void finalize() throws Throwable {

		// Delete from storage under 'this' id, unless a newer instance has replaced this one there.
		synchronized (mTelvinixToolsMap) {
			if (mTelvinixToolsMap.get(mId) == this) {
				mTelvinixToolsMap.remove(mId);
			}
		}
	}

	/**
	 * Returns the instance with specified id. If there is none returns null.
	 */
	public static TelvinixTools getTelvinixToolsInstance(String id) {

		return mTelvinixToolsMap.get(id);
	}

	/**
	 * Returns the instance with empty id. If there is none returns null.
	 */
	public static TelvinixTools getTelvinixToolsInstance() {

		return mTelvinixToolsMap.get("");
	}

	public void onCreateApplication() {
		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			wrapperEntry.getValue().onCreateApplication();
		}
	}

	public boolean onCreate(final Bundle savedInstanceState) {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			wrapperEntry.getValue().onCreate(savedInstanceState);
		}
		return true;
	}

	public void onResume() {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			wrapperEntry.getValue().onResume();
		}
	}

	public void onSaveInstanceState(Bundle outState) {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			wrapperEntry.getValue().onSaveInstanceState(outState);
		}
	}

	public void onPause() {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			wrapperEntry.getValue().onPause();
		}
	}

	public void onStart() {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			wrapperEntry.getValue().onStart();
		}
	}

	public void onStop() {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			wrapperEntry.getValue().onStop();
		}
	}

	public void onDestroy() {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {

			wrapperEntry.getValue().onDestroy();
		}
	}

	public void onRestart() {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {

			wrapperEntry.getValue().onRestart();
		}
	}

	public void onGameStarted() {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {

			wrapperEntry.getValue().onGameStarted();
		}
	}

	public void OnNewIntent(Intent intent) {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {

			wrapperEntry.getValue().onNewIntent(intent);
		}
	}

	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {

			wrapperEntry.getValue().handleActivityResult(requestCode,
					resultCode, data);
		}
	}

	/**
	 * Propagates onBackPressed event for each loaded marketing tool. If there
	 * are no marketing tools to handle the backpress event method returns true
	 * in case when overlay is shown.
	 * 
	 * @return true if onBackPressed has been processed (somebody has handled
	 *         it) and return false otherwise.
	 */
	public boolean onBackPressed() {

		// Stops at the first wrapper that handles the press, so later wrappers are not asked.
		boolean backpressHandled = false;

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			if (wrapperEntry.getValue().onBackPressed()) {
				backpressHandled = true;
				break;
			}
		}
		
		// While the wait overlay is shown the back press counts as handled even if no wrapper took
		// it.
		backpressHandled = backpressHandled || mWaitLayoutShown;

		return backpressHandled;
	}

	public void processPurchaseMessage(PurchaseMessage message){

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {
			wrapperEntry.getValue().processMessage(message);
		}

	}

	/**
	 * Sets Android context for internal use.
	 */
	public void setApplicationContext(Context context) {
		mApplicationContext = context;
	}

	/**
	 * Sets game activity object and passes it to the loaded wrappers.
	 */
	public void setGameActivity(GameActivity gameActivity) {
		// Also forwarded to wrappers already loaded; wrappers loaded later get it in init.
		mGameActivity = gameActivity;

		for (Map.Entry<Class<? extends TelvinixWrapper>, TelvinixWrapper> wrapperEntry : mWrappersMap
				.entrySet()) {

			wrapperEntry.getValue().setGameActivity(gameActivity);
		}
	}

	/** Initiate marketing tools loading with settings. */
	public void initApplication(Node settings) {

		// A null settings node loads nothing, leaving the wrapper map empty.
		if (settings == null) {
			return;
		}

		NodeList nodeList = settings.getChildNodes();

		// Child nodes with names not in the registry, such as text nodes, build null and are
		// skipped.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node innerNode = nodeList.item(i);
			String name = innerNode.getNodeName();

			try {
				TelvinixWrapper wrapper = WrappersConstructor.build(name, this);

				if (wrapper != null) {

					/**
					 * Set context before loading. It might be necessary for
					 * loading.
					 */
					wrapper.setApplicationContext(mApplicationContext);

					/** Load right after has been created. */
					wrapper.load();
					wrapper.initApplication(innerNode);

					// Stored only after initApplication succeeds; a thrown TelvinixException
					// aborts loading with an IllegalStateException.
					mWrappersMap.put(wrapper.getClass(), wrapper);

					Log.v(TAG, "Marketing tool " + wrapper.getClass().toString()
							+ " has been loaded.");
				}
			} catch (TelvinixException e) {
				throw new IllegalStateException(
						"There is an error with marketing tools. " + name);
			}
		}
	}

	/**
	 * Initializes marketing tools with settings. Called when user xml settings
	 * has been loaded.
	 */
	public void init(Node settings) {

		if (settings == null) {
			return;
		}

		// Must run after initApplication, since only wrappers already in the map are initialized;
		// unknown names are skipped.
		NodeList nodeList = settings.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node innerNode = nodeList.item(i);
			String name = innerNode.getNodeName();

			try {
				/** Retrieve created and loaded marketing tool. */
				TelvinixWrapper wrapper = mWrappersMap.get(WrappersConstructor
						.getClassForName(name));

				if (wrapper != null) {
					// The game activity is set again so wrappers see the current one during init.
					wrapper.setGameActivity(mGameActivity);
					wrapper.init(innerNode);
				}
			} catch (TelvinixException e) {
				throw new IllegalStateException(
						"There is an error with marketing tools. " + name);
			}
		}
	}

	/** Method for opening url. */
	public void openURL(String url) {

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mGameActivity.getActivity().startActivity(browserIntent);
	}

	@Deprecated
	/** Method for opening market page. @param appId application Ids. */
	public void openMarketPage(String appId) {
		// A null or empty appId falls back to this application's own package.
		String pkgName = appId == null || appId.length() == 0 ? mGameActivity.getActivity().getPackageName() : appId;
		openURL("https://play.google.com/store/apps/details?id=" + pkgName);
	}
	
	/**
	 * Method returns application version name and version code. The result
	 * has the following format: versionName.versionCode
	 */
	public String getApplicationVersion() {

		// Returned unchanged if the package lookup fails.
		String res = "0.0";

		PackageInfo pInfo = null;

		try {
			pInfo = mApplicationContext.getPackageManager().getPackageInfo(
					mApplicationContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return res;
		}

		// For example versionName "1.2" and versionCode 34 give "1.2.34".
		res = pInfo.versionName + "." + pInfo.versionCode;

		return res;
	}

	public void showWaitActivity() {

		mGameActivity.getActivity().runOnUiThread(new Runnable() {

			public void run() {

				// Guards against adding the overlay twice.
				if (mWaitLayoutShown) {
					return;
				}

				// The overlay is built once and reused on later shows.
				if (mWaitLayout == null) {

					Context context = mGameActivity.getActivity()
							.getApplicationContext();

					mWaitLayout = new LinearLayout(context);
					mWaitLayout.performClick();
					// An empty click listener makes the full-screen overlay consume touches so the
					// game underneath cannot be tapped.
					mWaitLayout.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
						}
					});

					mWaitLayout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					mWaitLayout.setGravity(Gravity.CENTER);
					/** Here the layout has semi-transparent background. */
					mWaitLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

					// A drawable named "wait_layout" replaces the default spinner when it exists.
					int resourceId = Utils.getDrawable(context, "wait_layout");

					if (resourceId != 0) {

						/**
						 * Here the custom wait dialog has been set. There is
						 * wait_layout in drawable containing the resource.
						 */

						Bitmap bm = BitmapFactory.decodeResource(
								context.getResources(), resourceId);
						ImageView iv = new ImageView(context);
						iv.setImageBitmap(bm);

						DisplayMetrics metrics = context.getResources()
								.getDisplayMetrics();
						// 150 dp converted to pixels, e.g. 300 px at density 2.0.
						int size = (int) (150 * metrics.density);

						mWaitLayout
								.addView(iv, new LinearLayout.LayoutParams(size, size));
					} else {
						/**
						 * Here the default wait dialog is set. It contains
						 * a large progress bar only.
						 */

						ProgressBar bar = new ProgressBar(context, null,
								android.R.attr.progressBarStyleLarge);

						mWaitLayout.addView(bar, new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					}
				}

				ViewGroup view = (ViewGroup) mGameActivity.getView();

				// Without a view the overlay is not shown and the flag stays false.
				if (view != null) {
					view.addView(mWaitLayout);
					mWaitLayoutShown = true;
				}
			}
		});
	}

	public void hideWaitActivity() {

		mGameActivity.getActivity().runOnUiThread(new Runnable() {

			public void run() {

				// Does nothing if the overlay was never shown, so hide can be called freely.
				if (!mWaitLayoutShown) {
					return;
				}

				((ViewGroup) mGameActivity.getView()).removeView(mWaitLayout);
				mWaitLayoutShown = false;
			}
		});
	}

	/**
	 * Returns map of all loaded wrappers.
	 */
	public Map<Class<? extends TelvinixWrapper>, TelvinixWrapper> getWrappersMap() {
		return mWrappersMap;
	}

	/**
	 * Returns the loaded wrapper instance by specified id. Method doesn't check
	 * whether id is valid. Method checks whether the wrapper with specified id
	 * has been already loaded.
	 */

	public <T extends TelvinixWrapper> T getWrapperInstance(Class<T> id) {
		
		T result = null;
		
		TelvinixWrapper wrapperInstance = mWrappersMap.get(id);
		
		if (wrapperInstance != null) {

			result = id.cast(wrapperInstance);

		}
		
		return result;
	}
	
	/**
	 * @return instance id
	 */
	public String getId() {
		return mId;
	}
}
