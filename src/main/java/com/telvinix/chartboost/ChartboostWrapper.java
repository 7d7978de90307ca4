/*
 * Connects the game activity to the Chartboost SDK. load reads the app id and signature from
 * string resources and rejects empty values. init then reads the optional purchase_tracking
 * attribute, starts the SDK with those credentials, and the lifecycle overrides pass each activity
 * event on to the SDK. load must run before init, because init fails while either credential is
 * still null. Successful purchase messages reach Chartboost analytics only when tracking was
 * switched on in the XML.
 */
package com.telvinix.chartboost;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Tracking.CBAnalytics;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.Node;

public class ChartboostWrapper extends TelvinixWrapper {

    final static private String TAG = "TelvinixChartboostWrapper";

    final static private String CHARTBOOST_APP_ID = "chartboost_app_id";
    final static private String CHARTBOOST_APP_SIGNATURE = "chartboost_app_signature";
    final static private String CHARTBOOST_PURCHASE_TRACKING = "purchase_tracking";

    private String mAppId = null;
    private String mAppSignature = null;
    private boolean mPurchaseTracking = false;

    @Override
    public void load() throws TelvinixException {
        mAppId = getStringResource(CHARTBOOST_APP_ID);
        mAppSignature = getStringResource(CHARTBOOST_APP_SIGNATURE);

        // An empty id or signature stops setup here, before init can hand it to the SDK.
        if (mAppId.length() == 0 || mAppSignature.length() == 0) {
            throw new TelvinixException();
        }
    }

    @Override
    public void init(Node xmlNode) throws TelvinixException {
        // Null means load has not filled in the credentials yet.
        if (mAppId == null || mAppSignature == null) {
            throw new TelvinixException();
        }

        Node purchaseTrackingNode = xmlNode.getAttributes().getNamedItem(CHARTBOOST_PURCHASE_TRACKING);
        if( purchaseTrackingNode != null )
        {
            // parseBoolean gives true only for "true" in any letter case, so any other value, such
            // as "yes", turns tracking off.
            mPurchaseTracking = Boolean.parseBoolean(purchaseTrackingNode.getNodeValue());
        }

        // startWithAppId runs before onCreate is forwarded, so the first lifecycle event reaches
        // an SDK that already has the credentials.
        Chartboost.startWithAppId(getGameActivity().getActivity(), mAppId, mAppSignature);
        
        Chartboost.onCreate(getGameActivity().getActivity());

        Log.d(TAG, "Chartboost is inititated");
    }

    @Override
    public void onStart() {
        Chartboost.onStart(getGameActivity().getActivity());
    }

    @Override
    public void onResume() {
        Chartboost.onResume(getGameActivity().getActivity());
    }

    @Override
    public void onPause() {
        Chartboost.onPause(getGameActivity().getActivity());
    }

    @Override
    public void onStop() {
        Chartboost.onStop(getGameActivity().getActivity());
    }

    @Override
    public void onDestroy() {
        Chartboost.onDestroy(getGameActivity().getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Returns the SDK's own answer to whether it consumed the back press.
        return Chartboost.onBackPressed();
    }

    public void showInterstitial(String location) {
        Log.d(TAG, "Show location: " + location);
        Chartboost.showInterstitial(location);
    }

    public void showMoreApps(String location) {
        Log.d(TAG, "Show more apps: " + location);
        Chartboost.showMoreApps(location);
    }

    @Override
	public void processMessage(PurchaseMessage msg ) {
		// Null messages, failed purchases and every message while tracking is off are ignored.
		// Only a successful purchase reaches the tracker, with its store data and signature.
		if( mPurchaseTracking && msg != null && msg.isSuccessful() )
		{
	        Log.i(TAG, "Sending purchase tracking: " + msg.toString());
	        CBAnalytics.trackInAppGooglePlayPurchaseEvent(msg.getTitle(), msg.getDescription(), msg.getPrice(), msg.getCurrencyCode(), msg.getId(), msg.getData(), msg.getSignature());
		}
	}
    
}
