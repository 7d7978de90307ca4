/*
 * Offers a rate-this-app dialog and holds the store link it points to. init picks the link from
 * the root node's type attribute. rateMyApp launches RateMyAppActivity with the texts and the link
 * unless a marker file shows the app was already rated. The activity then reports button presses
 * back through the package-private on* methods, openMarketPage and setRated.
 */
package com.telvinix.ratemyapp;

import android.content.Intent;

import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.tools.TelvinixWrapper;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Node;

public class RateMyApp extends TelvinixWrapper {
	private static final String RATE_MY_APP_TSTORE = "tstore";
	private static final String NOOK_EAN = "nook_ean";
	private static final String TSTORE_PRODUCT_ID = "product_id";
	private final static String RATE_MY_APP_TYPE = "type";
	private final static String RATE_MY_APP_NAVER = "naver";
	private final static String RATE_MY_APP_KINDLE = "kindle";
	private final static String RATE_MY_APP_NOOK = "nook";
	private String mLink;
	private boolean mIsTstore;

	@Override
	public void init(Node root) throws TelvinixException {
		String packageName = getContext().getPackageName();
		// This default link stays in place when the type attribute is absent or matches none of
		// the known values.
		mLink = "market://details?id=" + packageName;

		Node ratemyappType = root.getAttributes().getNamedItem(RATE_MY_APP_TYPE);
		if(ratemyappType != null) {
			String type = ratemyappType.getNodeValue();
			if(type.equals(RATE_MY_APP_KINDLE)) {
				mLink = "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
			}
			if(type.equals(RATE_MY_APP_NOOK)) {
				String ean = Utils.getStringResource(getContext(), NOOK_EAN);
				mLink = "http://www.barnesandnoble.com/s/?store=allproducts&keyword=" + ean;
			}
			if(type.equals(RATE_MY_APP_NAVER)) {
				mLink = "appstore://store?version=7&action=view&&packageName=" + packageName;
			}
			// For this type mLink holds a product ID read from resources, not a URL. mIsTstore
			// tells the activity to launch the store's own product view instead of calling
			// openMarketPage.
			if(type.equals(RATE_MY_APP_TSTORE)) {
				mLink = Utils.getStringResource(getGameActivity().getActivity(), TSTORE_PRODUCT_ID);
				mIsTstore = true;
			}
		}
	}

	public void rateMyApp(final String header, final String text, final String cancelText,
			final String rateText, final String remindText) {
		// Registers this instance as the one the activity calls back. It is set even when the
		// dialog is skipped because the app is already rated.
		RateMyAppActivity.setRateMyApp(this);
		if(!isRated()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(getContext(), RateMyAppActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("header", header);
					intent.putExtra("text", text);
					intent.putExtra("cancelText", cancelText);
					intent.putExtra("rateText", rateText);
					intent.putExtra("remindText", remindText);
					intent.putExtra("rateLink", mLink);
					intent.putExtra("isTstore", mIsTstore);
					getGameActivity().getActivity().startActivity(intent);
				}

			});
		}
	}

	public boolean isRated() {
		// The rated state is just whether the .rated file exists in internal storage, so it
		// persists across restarts.
		return new File(getContext().getFilesDir(), ".rated").exists();
	}

	public void setRated() {
		if(!isRated()) {
			try {
				// If creating the marker fails, the app stays unrated and the dialog can appear
				// again on the next rateMyApp call.
				new File(getContext().getFilesDir(), ".rated").createNewFile();
			} catch (IOException e) {
				// just do nothing - create this file next time
			}
		}

	}

	public void openMarketPage() {
		getTelvinixTools().openURL(mLink);
	}

	/**
	 * The three button callbacks forward to FlurryAgentWrapper. They are package-private so that
	 * classes in this package, such as RateMyAppActivity, can reach them.
	 */
	void onNoThanks() {
		getTelvinixTools().getWrapperInstance(FlurryAgentWrapper.class).onNoThanks();
	}

	void onRateIt() {
		getTelvinixTools().getWrapperInstance(FlurryAgentWrapper.class).onRateIt();
	}

	void onRemindMeLater() {
		getTelvinixTools().getWrapperInstance(FlurryAgentWrapper.class).onRemindMeLater();
	}
}
