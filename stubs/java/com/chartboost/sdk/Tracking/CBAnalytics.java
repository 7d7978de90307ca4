/* Stand-in for the Chartboost analytics SDK (not available here): logs the purchase events it is given. */
package com.chartboost.sdk.Tracking;

import android.util.Log;

public final class CBAnalytics {

    private static final String TAG = "ChartboostStandIn";

    private CBAnalytics() {
    }

    /**
     * This only logs. Nothing is sent to Chartboost.
     */
    public static void trackInAppGooglePlayPurchaseEvent(String title, String description, String price,
            String currency, String productId, String purchaseData, String purchaseSignature) {
        Log.i(TAG, "trackInAppGooglePlayPurchaseEvent title=" + title + " description=" + description
                + " price=" + price + " currency=" + currency + " productId=" + productId
                + " data=" + purchaseData + " signature=" + purchaseSignature);
    }
}
