package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.offers.supersonic.SupersonicOffers;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** This singleton class service manager for offer modules and parse Unity Telvinix global parameters. */
public final class OffersManager {
	
	private static Activity sActivity;
	private static AndroidOffers sOffers;
	private static boolean sDebugMode = false;
	/**
	 * Filled by providers calling register() from their own setup; init() looks up the active
	 * provider here by its "name" attribute.
	 */
	private static Map<String, AndroidOffers> sOffersMap = new HashMap<String, AndroidOffers>();
	private static PostCallback sPostCallback;
	
	/**
	 * Item reported by the next debug activity result; set by openFakeCatalog.
	 */
	public static String mDebugItem;
	
	private OffersManager() {}
	
	static {
		// Runs at class load, so "Supersonic" is in the map before any init() can look it up.
		SupersonicOffers.instance.register("Supersonic");
	}
	
	/** Initialize this singleton.
	 * 
	 * @param gameActivity Unity Telvinix's activity wrapper class.
	 * @param settings Settings node from OffersExt resource.
	 */
	public static void init(GameActivity gameActivity, Node settings) {
		
		sActivity = gameActivity.getActivity();
		sPostCallback = gameActivity.getCallback();
		
		NamedNodeMap settingsAttributes = settings.getAttributes();
		
		String manager = "";
		// A missing "name" attribute leaves manager as "", which matches no registered provider,
		// so sOffers becomes null and all calls become no-ops.
		Node attribute = settingsAttributes.getNamedItem("name");
		if (attribute != null) {
			manager = attribute.getNodeValue();
		}
		
		sOffers = sOffersMap.get(manager);
		if (null != sOffers) {
			sOffers.init(gameActivity, Utils.parametersFromXmlNode(settings));
		}
		
		// Applied after the provider's init so its own debug flag is synchronized; a missing or
		// non-"true" value means off.
		boolean isDebug = false;
		attribute = settingsAttributes.getNamedItem("debug");
		if (attribute != null) {
			isDebug = Boolean.parseBoolean(attribute.getNodeValue());
		}
		toggleDebugOffers(isDebug);
	}
	
	/**
	 * Each lifecycle forwarder does nothing when no provider was resolved at init.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		if (null != sOffers) {
			sOffers.onCreate(savedInstanceState);
		}
	}
	
	public static void onResume() {
		if (null != sOffers) {
			sOffers.onResume();
		}
	}
	
	public static void onPause() {
		if (null != sOffers) {
			sOffers.onPause();
		}
	}
	
	public static void onStart() {
		if (null != sOffers) {
			sOffers.onStart();
		}
	}
	
	public static void onStop() {
		if (null != sOffers) {
			sOffers.onStop();
		}
	}
	
	public static void onDestroy() {
		if (null != sOffers) {
			sOffers.onDestroy();
		}
	}
	
	public static void onRestart() {
		if (null != sOffers) {
			sOffers.onRestart();
		}
	}
	
	/** In debug mode reads the reward value returned by TestOfferActivity under
	 * TestOfferActivity.DEBUG_RESULT_CODE and reports {@code mDebugItem} as installed.
	 * Otherwise forwards the result to the current offers provider.
	 * 
	 * @param requestCode Request code of the finished activity.
	 * @param resultCode Result code of the finished activity.
	 * @param data Additional data if it has.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (sDebugMode) {
			// Cancelled results and results without an Intent are dropped silently. The
			// requestCode is not checked, so any returning activity counts.
			if ((resultCode != Activity.RESULT_CANCELED) && (data != null)) {
				if (resultCode == Activity.RESULT_OK) {
					if ((null != mDebugItem) && (mDebugItem.length() > 0)) {
						sPostCallback.postToMainThread(new Runnable() { public void run() {
							Toast splashToast = Toast.makeText(sActivity, "Getting '" + mDebugItem + "'", Toast.LENGTH_LONG);
							splashToast.setGravity(Gravity.CENTER, 0, 0);
							splashToast.show();
						}});
						
						// A missing or unparsable value leaves quantity at 0.0, and the install is
						// still reported. For example, "25" from the coin field yields 25.0, and
						// the unlock button yields 1.0.
						String debugResultCodeString = data.getStringExtra(TestOfferActivity.DEBUG_RESULT_CODE);
						
						double quantity = 0.0;
						try {
							quantity = Double.parseDouble(debugResultCodeString);
						} catch (Exception e) {
						}
						
						offerInstalled(mDebugItem, quantity);
					}
				}
			}
		} else {
			if (null != sOffers) {
				sOffers.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/** Registers offer provider implementation under given name.
	 * 
	 * @param id Offer provider's name.
	 * @param instance Instance of offer provider implementation.
	 */
	public static void addOffersInstance(String id, AndroidOffers instance) {
		sOffersMap.put(id, instance);
	}

	/** Passes offer reward to the native callback on the game thread.
	 * 
	 * @param appId Name of offer at Unity Telvinix side.
	 * @param quantity Value of offer's reward.
	 */
	public static void offerInstalled(final String appId, final double quantity) {
		// The native callback is always invoked on the game thread, whichever thread reports the
		// install.
		sPostCallback.postToGameThread(new Runnable() { public void run() {
			OnOfferInstalled(appId, quantity);
		}});
	}
	
	/** Checks whether offers are available from the current provider.
	 * 
	 * @param parameters Map with offer's parameters.
	 * @return Return {@code true} if there an offer.
	 */
	public static boolean isAvailable(final Map<String, String> parameters) {
		
		// In debug mode an offer is always reported as available, even with no provider
		// configured.
		if (sDebugMode) {
			return true; 
		}
		
		
		if (null != sOffers) {
			return sOffers.isAvailable(parameters);
		}
		
		return false;
	}
	
	/** Open offer catalog for specific provider.
	 * 
	 * @param parameters Parameters for offers.
	 */
	public static void openCatalog(Map<String, String> parameters) {
		
		if (sDebugMode) {
			openFakeCatalog(parameters);
			return;
		}
		
		sPostCallback.postToMainThread(new Runnable() { public void run() {
			// sOffers is read on the main thread at run time, not at post time. The lock
			// serializes catalog opens on the same provider instance.
			final AndroidOffers offers = sOffers;
			if (null != offers) {
				synchronized (offers) {
					offers.openCatalog(parameters);
				}
			}
		}});
	}
	
	/** Method starts TestOfferActivity. In it, user can make purchase
	 * according to parameters. After purchase processed, {@code handleActivityResult()} method must process
	 * result Intent.
	 * 
	 * @param parameters Map with offer's parameters.
	 */
	public static void openFakeCatalog(Map<String, String> parameters) {
		boolean currency = false;
		// Only the exact string "true" selects currency mode. In that mode the item comes from
		// "appId"; otherwise it comes from "itemId".
		if ((null != parameters.get("isCurrency")) && (0 == parameters.get("isCurrency").compareTo("true"))) {
			currency = true;
		}
		
		mDebugItem = currency ? parameters.get("appId") : parameters.get("itemId");
		
		// With no matching key nothing opens, and mDebugItem is left null, so a later result
		// reports nothing.
		if (null != mDebugItem) {
			
			final boolean isCurrency = currency;
			
			sPostCallback.postToMainThread(new Runnable() { public void run() {
				Intent answerIntent = new Intent(sActivity, TestOfferActivity.class);
				answerIntent.putExtra("isCurrency", isCurrency);
				
				// Request code 0; handleActivityResult does not distinguish request codes in debug
				// mode.
				sActivity.startActivityForResult(answerIntent, 0);
			}});
		}
	}
	
	/** Switch between real offers native service supports and Intent request with local activity request.
	 * 
	 * @param debugMode <b>true</b> if you want use Intent requests.
	 */
	public static void toggleDebugOffers(boolean debugMode) {
		sDebugMode = debugMode;
		
		// If called before init resolves a provider, only the global flag changes; init later
		// reapplies it to the provider.
		if (null != sOffers) {
			sOffers.toggleDebugOffers(debugMode);
		}
	}
	
	/** Native call-back method for offer reward.
	 * 
	 * @param appId Name of offer at Unity Telvinix side.
	 * @param quantity Value of offer's reward.
	 */
	private static native void OnOfferInstalled(String appId, double quantity);
}
