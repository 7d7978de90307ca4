package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.telvinix.GameActivity;
import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.message.PurchaseMessage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/***
 * The base class for Android purchase release implementations
 */
public abstract class AndroidPurchase {

	/**
	 * Reported through onFail when no more specific error code applies; CANCEL_ERROR_CODE marks a
	 * purchase the user cancelled.
	 */
	protected static final int DEFAULT_ERROR_CODE = -1;
	protected static final int CANCEL_ERROR_CODE = -2;
	private static final String TAG = "TelvinixAndroidPurchase";
	protected Activity sActivity;
	protected PostCallback sPostCallback = null;
	protected String mProviderName;
	/**
	 * Holds every SKU this provider knows of. init fills it from billing.xml, and
	 * queryPurchaseInfo adds to it later without making duplicates.
	 */
	protected ArrayList<String> mSkuContainer = new ArrayList<String>();
	protected boolean sIsDebug;
	
	public abstract void purchaseCurrency(Map<String, String> params);

	public abstract void unlock(Map<String, String> params);

	public abstract void consume(String sku);

	/**
	 * Only records the SKU here. Subclasses that override this decide whether to fetch product
	 * data for it.
	 */
	public void queryPurchaseInfo(String sku) {
		if (!mSkuContainer.contains(sku)) {
			mSkuContainer.add(sku);
		}
	}

	public void refreshPurchasesInfo() {
	}

	public abstract boolean isPurchased(String sku);

	public void restore(Map<String, String> map) {
	};

	public abstract void handleActivityResult(int requestCode,
			int resultCode, Intent data);

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onStart();

	public abstract void onStop();

	public abstract void onDestroy();

	public abstract void onCreate(Bundle savedInstanceState);

	public void onNewIntent(Intent intent) {
	}

	public abstract void onRestart();

	/**
	 * Should never be called explicitly by release implementation work It is
	 * called by the billing system when actual initialization occurs
	 * 
	 * @param params
	 *            provider settings parsed from the billing configuration node
	 */
	protected abstract void init(Map<String, String> params);

	/**
	 * Should never be called explicitly by release implementation work It is
	 * called by the billing system when actual initialization occurs
	 */
	public final void init(GameActivity activity, Map<String, String> params) {
		// Activity and callback must be set before the XML read and before the subclass init,
		// because both may use them.
		sActivity = activity.getActivity();
		sPostCallback = activity.getCallback();
		Document document = Utils.getAssetXmlFile("billing.xml", activity
				.getActivity().getApplicationContext());

		if (document == null) {
			Log.e(TAG, "Can't load purchases from billing.xml, no details will be loaded");
		} else {

			try {
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();
				XPathExpression expr;
				// mProviderName is only set when register added this instance itself. If an
				// override registered instead, this instance's name is still null and the path is
				// built with "null".
				expr = xpath.compile("//billing/purchase/" + mProviderName
						+ "/@purchaseId");
				NodeList xml_purchases = (NodeList) expr.evaluate(document,
						XPathConstants.NODESET);

				// For each purchaseId, add the sku id to mSkuContainer
				for (int i = 0; i < xml_purchases.getLength(); ++i) {
					Node sku_node = xml_purchases.item(i);
					String sku = sku_node.getNodeValue();
					mSkuContainer.add(sku);
					Log.v(TAG, "Found SKU:" + sku);
				}

			} catch (XPathExpressionException e) {
				Log.e(TAG, "Can't extract purchases from billing.xml for provider: "
						+ mProviderName);
				e.printStackTrace();
			}
		}

		// Runs even when billing.xml is missing or unreadable, so a subclass must cope with an
		// empty mSkuContainer.
		init(params);

	}

	/**
	 * Set true to enable debug purchase mode
	 */
	public void toggleDebugPurchase(boolean value) {
		sIsDebug = value;
	}

	/**
	 * 
	 * @param name
	 *            name of the purchase system, used as the provider key in
	 *            billing.xml
	 */
	protected void register(String name) {
		// A subclass with the same simple name in the ".overrided" subpackage takes over
		// registration. This instance is then never put into the map.
		if (!registerOverrideImplementation(name)) {
			if (isOverrideNecessary()) {
				throw new IllegalStateException("Necessary billing override not found!");
			} else {
				PurchaseManager.addPurchaseInstance(name, this);
				mProviderName = name;
			}
		}
	}
	
	/**
	 * The method enables automatic registration of derived billing overrides
	 * 
	 * @param name
	 *            name of the purchase system (like "GooglePlay"), used in
	 *            billing.xml to provide proper purchase settings
	 */
	protected boolean registerOverrideImplementation(String name) {
		// For a class pkg.Foo, the override is looked up as pkg.overrided.Foo.
		String overrideClassName = getClass().getPackage().getName() + ".overrided." + getClass().getSimpleName();
		String registerMethodName = "register";
		String instanceGetterName = "getInstance";
		AndroidPurchase override = null;
		try {
			Class<?> overrideClass = Class.forName(overrideClassName);
			Method getInstanceMethod = overrideClass.getDeclaredMethod(instanceGetterName);
			// getInstance must be a static method with no arguments that is declared on the
			// override class itself, not inherited.
			override = (AndroidPurchase) getInstanceMethod.invoke(null);
			Class<?> currentClass = overrideClass;
			// Walks up from the override class to the first class that declares register(String),
			// and calls it on the override instance. That normally reaches this method again for
			// the override. Any reflection failure, including an exception thrown inside that
			// register, ends in returning false.
			while (!currentClass.equals(Object.class)) {
				try {
					Method registerMethod = currentClass.getDeclaredMethod(registerMethodName, String.class);
					registerMethod.invoke(override, name);
					return true;
				} catch (NoSuchMethodException e) {
					currentClass = currentClass.getSuperclass();
				}
			}
		} catch (Exception exc) {
			// required override is not available
		}
		return false;
	}
	
	/**
	 * Subclasses return true when they must not run without their override. register then throws
	 * instead of registering itself.
	 */
	protected boolean isOverrideNecessary() {
		return false;
	}
	
	protected void onCustomBillingResponse(Map<String, String> params) {
		PurchaseManager.onCustomBillingResponse(params);
	}

	protected void onSuccessfull(String sku) {
		// call Native Method
		PurchaseManager.onSuccessfull(sku, null);
	}

	protected void onSuccessfull(String sku, PurchaseMessage transactionInfo) {
		PurchaseManager.onSuccessfull(sku, transactionInfo);
	}

	protected void onFail(String sku, int error) {
		// call Native Method
		PurchaseManager.onFail(sku, error, null);
	}

	protected void onFail(String sku, int error,
			PurchaseMessage transactionInfo) {
		PurchaseManager.onFail(sku, error, transactionInfo);
	}

	protected void onAlreadyPurchased(String sku) {
		// call Native Method
		PurchaseManager.onAlreadyPurchased(sku);
	}

	protected void responseProductInfo(String sku,
			Map<String, String> productInfo) {
		// call Native Method
		PurchaseManager.responseProductInfo(sku, productInfo);
	}

	/**
	 * A value that is missing or empty in the params map falls back to a string resource with the
	 * same name. If both are missing or empty, initialization fails with an exception.
	 */
	protected String findParameter(Map<String, String> params, String paramName) {
		String param = params.get(paramName);
		if (param == null || param.length() == 0) {
			param = Utils.getStringResource(sActivity, paramName);
		}
		if (param == null || param.length() == 0) {
			throw new IllegalStateException(
					"Couldn't find proper purchase parameter. " + paramName);
		}
		return param;
	}
	
	/**
	 * Handles a custom event; does nothing by default
	 */
	public void onEvent(String event, Map<String, String> eventParams) { }
	
	/**
	 * Opens the in-app shop
	 */
	public void goToShop() {
		nativeGoToShop();
	}

	private static native void nativeGoToShop();
}
