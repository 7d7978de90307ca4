/*
 * Acts as the static hub between the game and whichever billing provider is active. Providers
 * register themselves by name into a map, and init picks one as sPurchase using the config node's
 * "name" attribute. Lifecycle calls and requests are forwarded to that provider; when none is
 * selected they do nothing. Provider results come back through the on... methods, which post a
 * native call to the game thread and also notify the Java listeners. sPostCallback is set only in
 * init, so any method that posts needs init to have run first.
 */
package com.telvinix.purchase.manager;

import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.googlev3.GoogleV3Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class PurchaseManager {
	private static final String TAG = "TelvinixPurchaseManager";

	private static PostCallback sPostCallback;
	private static AndroidPurchase sPurchase;
	/**
	 * Filled by addPurchaseInstance; registering a second provider under the same name replaces
	 * the first.
	 */
	private static Map<String, AndroidPurchase> sPurchaseMap = new HashMap<String, AndroidPurchase>();
	private static ArrayList<PurchaseOperationListener> sPurchaseListeners = new ArrayList<PurchaseOperationListener>();

	static {
		// register may store an override subclass instance instead of this one, or throw
		// IllegalStateException if an override is required but missing; thrown here, that fails
		// class initialization.
		GoogleV3Purchase.instance.register("GooglePlay");
	}

	private PurchaseManager() {
	};

	public static void init(GameActivity gameActivity, Node configNode) {
		sPostCallback = gameActivity.getCallback();
		String provider = "";
		NamedNodeMap attributes = configNode.getAttributes();
		Node provider_node = attributes.getNamedItem("name");
		if (provider_node != null) {
			provider = provider_node.getNodeValue();
		}
		// If no provider was registered under this name, sPurchase becomes null and every
		// forwarding method below turns into a no-op.
		sPurchase = sPurchaseMap.get(provider);
		if (sPurchase != null) {
			// The provider's final init loads its SKU ids from billing.xml, then calls its own
			// protected init with the parameters parsed from this node.
			sPurchase.init(gameActivity,
					Utils.parametersFromXmlNode(configNode));
		}
		// Debug mode is applied after provider init. parseBoolean yields true only for "true" in
		// any case, so a missing or other value means false.
		boolean isDebug = false;
		provider_node = attributes.getNamedItem("debug");
		if (provider_node != null) {
			isDebug = Boolean.parseBoolean(provider_node.getNodeValue());
		}
		toggleDebugPurchase(isDebug);
	}

	public static void onCreate(Bundle savedInstanceState) {
		if (sPurchase != null) {
			sPurchase.onCreate(savedInstanceState);
		}
	}

	public static void onResume() {
		if (sPurchase != null) {
			sPurchase.onResume();
		}
	}

	public static void onPause() {
		if (sPurchase != null) {
			sPurchase.onPause();
		}
	}

	public static void onStart() {
		if (sPurchase != null) {
			sPurchase.onStart();
		}
	}

	public static void onStop() {
		if (sPurchase != null) {
			sPurchase.onStop();
		}
	}

	public static void onDestroy() {
		if (sPurchase != null) {
			sPurchase.onDestroy();
		}
	}

	public static void onRestart() {
		if (sPurchase != null) {
			sPurchase.onRestart();
		}
	}

	public static void onNewIntent(Intent intent) {
		if (sPurchase != null) {
			sPurchase.onNewIntent(intent);
		}
	}

	public static void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (sPurchase != null) {
			sPurchase.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public static void addPurchaseInstance(String name, AndroidPurchase instance) {
		sPurchaseMap.put(name, instance);
	}

	private static native void OnCustomBillingResponse(
			Map<String, String> params);

	private static native void OnSuccessfull(String sku);

	private static native void OnFail(String sku, int error);

	private static native void OnAlreadyPurchased(String sku);

	private static native void ResponseProductInfo(String sku,
			Map<String, String> productInfo);

	/**
	 * Result callbacks may arrive on any thread; the native call is deferred to the game thread
	 * through the post callback.
	 */
	public static void onCustomBillingResponse(final Map<String, String> params) {
		sPostCallback.postToGameThread(new Runnable() {
			public void run() {
				OnCustomBillingResponse(params);
			}
		});
	};

	public static void onSuccessfull(final String sku) {
		onSuccessfull(sku, null);
	}

	/**
	 * message may be null, as the one-argument overload passes. Listeners are called synchronously
	 * on the caller's thread, so they can run before the posted native call.
	 */
	public static void onSuccessfull(final String sku,
			final PurchaseMessage message) {
		sPostCallback.postToGameThread(new Runnable() {

			public void run() {
				OnSuccessfull(sku);
			}
		});
		for (PurchaseOperationListener listener : sPurchaseListeners) {
			listener.OnPurchaseOperationComplete(message);
		}
	}

	public static void onFail(final String sku, final int error) {
		onFail(sku, error, null);
	}

	public static void onFail(final String sku, final int error,
			final PurchaseMessage message) {
		sPostCallback.postToGameThread(new Runnable() {

			public void run() {
				OnFail(sku, error);
			}
		});
		// Listeners get the same callback for failure as for success; only the message tells them
		// apart. onAlreadyPurchased and responseProductInfo do not notify listeners.
		for (PurchaseOperationListener listener : sPurchaseListeners) {
			listener.OnPurchaseOperationComplete(message);
		}
	}

	public static void onAlreadyPurchased(final String sku) {
		sPostCallback.postToGameThread(new Runnable() {

			public void run() {
				OnAlreadyPurchased(sku);
			}
		});
	}

	public static void responseProductInfo(final String sku,
			final Map<String, String> productInfo) {
		sPostCallback.postToGameThread(new Runnable() {

			public void run() {
				ResponseProductInfo(sku, productInfo);
			}
		});
	}

	/**
	 * Requests run on the main thread. sPurchase is checked when posting but read again when the
	 * runnable runs, so a later init can change which provider handles it.
	 */
	public static void refreshPurchasesInfo() {
		if (sPurchase != null) {
			sPostCallback.postToMainThread(new Runnable() {

				public void run() {
					sPurchase.refreshPurchasesInfo();
				}
			});
		}
	}

	public static void queryPurchaseInfo(final String sku) {
		if (sPurchase != null) {
			sPostCallback.postToMainThread(new Runnable() {

				public void run() {
					sPurchase.queryPurchaseInfo(sku);
				}
			});
		}
	}

	public static void unlock(final Map<String, String> params) {
		if (sPurchase != null) {
			sPostCallback.postToMainThread(new Runnable() {

				public void run() {
					sPurchase.unlock(params);
				}
			});
		}
	}

	public static void restore(final Map<String, String> params) {
		if (sPurchase != null) {
			sPostCallback.postToMainThread(new Runnable() {

				public void run() {
					sPurchase.restore(params);
				}
			});
		}
	}

	public static void purchaseCurrency(final Map<String, String> params) {
		if (sPurchase != null) {
			sPostCallback.postToMainThread(new Runnable() {

				public void run() {
					sPurchase.purchaseCurrency(params);
				}
			});
		}
	}

	/**
	 * Runs synchronously on the calling thread and reports false when no provider is selected.
	 */
	public static boolean isPurchased(String sku) {
		return sPurchase != null && sPurchase.isPurchased(sku);
	}

	public static void consume(final String sku) {
		if (sPurchase != null) {
			sPostCallback.postToMainThread(new Runnable() {

				public void run() {
					sPurchase.consume(sku);
				}
			});
		}
	}

	public static void toggleDebugPurchase(boolean value) {
		if (sPurchase != null) {
			sPurchase.toggleDebugPurchase(value);
		}
	}
	
	/**
	 * Unlike the request methods, onEvent and goToShop call the provider directly on the caller's
	 * thread.
	 */
	public static void onEvent(final String event, final Map<String, String> eventParams) {
		if (sPurchase != null) {
			sPurchase.onEvent(event, eventParams);
		}
	}
	
	public static void goToShop() {
		if (sPurchase != null) {
			sPurchase.goToShop();
		}
	}

	/**
	 * Duplicates, as judged by equals, are ignored, so a listener is notified at most once per
	 * result.
	 */
	public static void addPurchaseListener(PurchaseOperationListener listener) {
		if (!sPurchaseListeners.contains(listener)) {
			sPurchaseListeners.add(listener);
		}
	}

	public static void removePurchaseListener(PurchaseOperationListener listener) {
		sPurchaseListeners.remove(listener);
	}
}
