/*
 * Initializes AppsFlyer in init with a fixed dev key, the device's Android id and a debug-log
 * setting. When purchase tracking is enabled, it turns each successful purchase message into an
 * af_purchase event; load does nothing.
 */
package com.telvinix.appsflyer;

import com.appsflyer.AppsFlyerLib;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.tools.TelvinixWrapper;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AppsFlyerWrapper extends TelvinixWrapper {

    private static final String TAG = "TelvinixAppsFlyerWrapper";
    
    private static final String APPS_FLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    private static final String APPS_FLYER_PURCHASE_TRACKING = "purchase_tracking";

    private static final String WRITE_LOG = "write_log";

    private boolean mPurchaseTracking = false;

    @Override
    public void load() throws TelvinixException {
    }

    @Override
    public void init(Node node) throws TelvinixException {
        NamedNodeMap attrs = node.getAttributes();
        Node attr = attrs.getNamedItem(APPS_FLYER_PURCHASE_TRACKING);
        if (attr != null) {
            // parseBoolean ignores case, so "TRUE" enables tracking, while write_log below needs
            // exactly "true"; a missing attribute keeps tracking off.
            mPurchaseTracking = Boolean.parseBoolean(attr.getNodeValue());
        }

        attr = attrs.getNamedItem(WRITE_LOG);
        boolean debugLog = attr != null && "true".equals(attr.getNodeValue());

        AppsFlyerLib.getInstance().init(getGameActivity().getActivity(), APPS_FLYER_DEV_KEY);
        // The SDK is initialized with the activity, but the Android id is read and set through the
        // application context.
        AppsFlyerLib.getInstance().setAndroidIdData(getApplicationContext(), Utils.getAndroidId(getApplicationContext()));

        AppsFlyerLib.getInstance().setDebugLog(debugLog);
    }

    @Override
    public void processMessage(PurchaseMessage message) {
        // Null messages, failed purchases, or tracking turned off send nothing.
        if (mPurchaseTracking && message != null && message.isSuccessful()) {
            Log.i(TAG, "Sending purchase tracking: " + message.toString());
            // Price, product id and currency come from the message; the content type is always the
            // fixed "category_a".
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue", message.getPrice());
            eventValue.put("af_content_type", "category_a");
            eventValue.put("af_content_id", message.getId());
            eventValue.put("af_currency", message.getCurrencyCode());

            Log.d(TAG, "AppsFlyer event map is: " + eventValue.toString());
            AppsFlyerLib.getInstance().trackEvent(getContext(), "af_purchase", eventValue);
        }
    }
}
