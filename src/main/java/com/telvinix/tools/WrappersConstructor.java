package com.telvinix.tools;

import com.telvinix.TelvinixException;
import com.telvinix.alawarmarketing.AlawarMarketingWrapper;
import com.telvinix.appjolt.AppjoltWrapper;
import com.telvinix.appodeal.AppodealWrapper;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.chartboost.ChartboostWrapper;
import com.telvinix.cuebiq.CuebiqWrapper;
import com.telvinix.facebook.FacebookWrapper;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.ogury.OguryWrapper;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.promo.CrossPromoWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.support.SupportWrapper;
import com.telvinix.tellafriend.TellAFriendWrapper;
import com.telvinix.twitter.TwitterWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps settings node names to wrapper classes and instantiates them by reflection.
 */
class WrappersConstructor {

	/** Describes the map with all available wrappers. */
	private static Map<String, Class<? extends TelvinixWrapper>> wrappersMap = new HashMap<String, Class<? extends TelvinixWrapper>>();

	/**
	 * Fills map with available wrappers. This map will return wrapper by
	 * specified string ID.
	 */
	static {

		wrappersMap.put("appjolt", AppjoltWrapper.class);
		wrappersMap.put("appodeal", AppodealWrapper.class);
		wrappersMap.put("apps_flyer", AppsFlyerWrapper.class);
		wrappersMap.put("chartboost", ChartboostWrapper.class);
		wrappersMap.put("cross_promo", CrossPromoWrapper.class);
		wrappersMap.put("cuebiq", CuebiqWrapper.class);
		wrappersMap.put("facebook", FacebookWrapper.class);
		wrappersMap.put("flurry", FlurryAgentWrapper.class);
		wrappersMap.put("newsletter", NewsletterWrapper.class);
		wrappersMap.put("ogury", OguryWrapper.class);
		wrappersMap.put("playservices", PlayServicesWrapper.class);
		wrappersMap.put("push_woosh", PushWooshWrapper.class);
		wrappersMap.put("rate_my_app", RateMyApp.class);
		wrappersMap.put("support", SupportWrapper.class);
		wrappersMap.put("tell_a_friend", TellAFriendWrapper.class);
		wrappersMap.put("twitter", TwitterWrapper.class);
		wrappersMap.put("alawar_marketing", AlawarMarketingWrapper.class);
	}

	/**
	 * Builds new instance of wrapper with specified type. There is no
	 * guarantee that the wrapper has been loaded.
	 * 
	 * @param type
	 *            - describes the type of wrapper to be built
	 * @return return created instance of TelvinixWrapper or null if the wrapper
	 *         isn't supported.
	 * @throws TelvinixException
	 */
	static TelvinixWrapper build(String type, TelvinixTools tools) throws TelvinixException {

		Class<? extends TelvinixWrapper> wrapperClass = wrappersMap.get(type);
		TelvinixWrapper wrapper = null;

		/** Unknown wrapper type. */
		if (wrapperClass == null) {
			return null;
		}

		try {
			wrapper = wrapperClass.newInstance();
			wrapper.setTelvinixTools(tools);
		} catch (Exception e) {
			// Any reflection failure is reported as TelvinixException, which TelvinixTools turns
			// into an IllegalStateException.
			e.printStackTrace();
			throw new TelvinixException();
		}

		return wrapper;
	}

	/**
	 * Returns null for an unregistered name; callers treat that as not loaded.
	 */
	static Class<? extends TelvinixWrapper> getClassForName(String type) {
		/* it can return null */
		return wrappersMap.get(type);
	}
}
