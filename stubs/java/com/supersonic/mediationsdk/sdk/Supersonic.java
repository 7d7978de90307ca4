/* Stand-in for the Supersonic mediation SDK (not available here). It keeps the app key, user id and listeners it is given
 * and answers through those listeners on the calling thread, as there is no ad server:
 * - init succeeds when the app key and user id are non-empty, and fails otherwise;
 * - a rewarded video is available once rewarded video init has succeeded; showing one opens it, plays it, rewards the
 *   placement (its reward is named after the placement and is worth 1) and closes it;
 * - the offerwall is available once its init has succeeded; showing it opens it, earns 1 credit (one completed offer) and
 *   closes it. Credits reach the offerwall listener only when client-side callbacks are on (SupersonicConfig); credits the
 *   listener does not acknowledge stay pending and are delivered again by the next getOfferwallCredits() or show. */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.supersonic.adapters.supersonicads.SupersonicConfig;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.model.PlacementHolder;

public class Supersonic {
    private static final String TAG = SupersonicLogger.TAG;

    private static final int ERROR_INIT = 501;
    private static final int ERROR_NOT_AVAILABLE = 509;
    private static final int ERROR_NO_PLACEMENT = 510;

    private volatile OfferwallListener mOfferwallListener = null;
    private volatile RewardedVideoListener mRewardedVideoListener = null;
    private volatile Activity mActivity = null;
    private volatile String mAppKey = null;
    private volatile String mUserId = null;
    private volatile boolean mOfferwallInited = false;
    private volatile boolean mRewardedVideoInited = false;
    private boolean mReportedVideoAvailability = false;
    private int mPendingCredits = 0;
    private int mTotalCredits = 0;
    private final PlacementHolder mPlacements = new PlacementHolder();

    Supersonic() {
    }

    public void setOfferwallListener(OfferwallListener listener) {
        mOfferwallListener = listener;
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        mRewardedVideoListener = listener;
    }

    public void initOfferwall(Activity activity, String appKey, String userId) {
        Log.i(TAG, "initOfferwall(appKey:" + appKey + ", userId:" + userId + ")");
        keepSession(activity, appKey, userId);

        SupersonicError error = checkInitArguments(appKey, userId);
        mOfferwallInited = (error == null);

        OfferwallListener listener = mOfferwallListener;
        if (listener == null) {
            Log.w(TAG, "initOfferwall: no offerwall listener set");
        } else if (error == null) {
            listener.onOfferwallInitSuccess();
        } else {
            listener.onOfferwallInitFail(error);
        }
    }

    public void initRewardedVideo(Activity activity, String appKey, String userId) {
        Log.i(TAG, "initRewardedVideo(appKey:" + appKey + ", userId:" + userId + ")");
        keepSession(activity, appKey, userId);

        SupersonicError error = checkInitArguments(appKey, userId);
        mRewardedVideoInited = (error == null);

        RewardedVideoListener listener = mRewardedVideoListener;
        if (listener == null) {
            Log.w(TAG, "initRewardedVideo: no rewarded video listener set");
            return;
        }
        if (error == null) {
            listener.onRewardedVideoInitSuccess();
        } else {
            listener.onRewardedVideoInitFail(error);
        }
        reportVideoAvailability(listener);
    }

    public boolean isOfferwallAvailable() {
        boolean available = mOfferwallInited;
        Log.i(TAG, "isOfferwallAvailable():" + available);
        return available;
    }

    public boolean isRewardedVideoAvailable() {
        boolean available = mRewardedVideoInited;
        Log.i(TAG, "isRewardedVideoAvailable():" + available);
        return available;
    }

    public void showRewardedVideo(String placementName) {
        Log.i(TAG, "showRewardedVideo(placement:" + placementName + ")");
        RewardedVideoListener listener = mRewardedVideoListener;
        if (listener == null) {
            Log.w(TAG, "showRewardedVideo: no rewarded video listener set");
            return;
        }
        if (!isRewardedVideoAvailable()) {
            listener.onRewardedVideoShowFail(new SupersonicError(ERROR_NOT_AVAILABLE, "No rewarded video available"));
            return;
        }
        if (TextUtils.isEmpty(placementName)) {
            listener.onRewardedVideoShowFail(new SupersonicError(ERROR_NO_PLACEMENT, "No placement name given"));
            return;
        }

        Placement placement = mPlacements.getRewardedVideoPlacement(placementName);
        listener.onRewardedVideoAdOpened();
        listener.onVideoStart();
        listener.onVideoEnd();
        Log.i(TAG, "rewarded: " + placement);
        listener.onRewardedVideoAdRewarded(placement);
        listener.onRewardedVideoAdClosed();
    }

    public void showOfferwall() {
        Log.i(TAG, "showOfferwall()");
        OfferwallListener listener = mOfferwallListener;
        if (listener == null) {
            Log.w(TAG, "showOfferwall: no offerwall listener set");
            return;
        }
        if (!isOfferwallAvailable()) {
            listener.onOfferwallShowFail(new SupersonicError(ERROR_NOT_AVAILABLE, "Offerwall not available"));
            return;
        }

        listener.onOfferwallOpened();
        synchronized (this) {
            mPendingCredits++;
            mTotalCredits++;
        }
        deliverCredits(listener);
        listener.onOfferwallClosed();
    }

    /** Delivers pending credits through onOfferwallAdCredited. */
    public void getOfferwallCredits() {
        Log.i(TAG, "getOfferwallCredits()");
        OfferwallListener listener = mOfferwallListener;
        if (listener == null) {
            Log.w(TAG, "getOfferwallCredits: no offerwall listener set");
            return;
        }
        if (!mOfferwallInited) {
            listener.onGetOfferwallCreditsFail(new SupersonicError(ERROR_NOT_AVAILABLE, "Offerwall not initialized"));
            return;
        }
        deliverCredits(listener);
    }

    public void onResume(Activity activity) {
        Log.i(TAG, "onResume()");
        mActivity = activity;
    }

    public void onPause(Activity activity) {
        Log.i(TAG, "onPause()");
        mActivity = activity;
    }

    private void keepSession(Activity activity, String appKey, String userId) {
        mActivity = activity;
        mAppKey = appKey;
        mUserId = userId;
    }

    private static SupersonicError checkInitArguments(String appKey, String userId) {
        if (TextUtils.isEmpty(appKey)) {
            return new SupersonicError(ERROR_INIT, "Init failed: app key is empty");
        }
        if (TextUtils.isEmpty(userId)) {
            return new SupersonicError(ERROR_INIT, "Init failed: user id is empty");
        }
        return null;
    }

    private void reportVideoAvailability(RewardedVideoListener listener) {
        boolean available = mRewardedVideoInited;
        boolean changed;
        synchronized (this) {
            changed = (available != mReportedVideoAvailability);
            mReportedVideoAvailability = available;
        }
        if (changed) {
            listener.onVideoAvailabilityChanged(available);
        }
    }

    private synchronized void deliverCredits(OfferwallListener listener) {
        if (!SupersonicConfig.getConfigObj().getClientSideCallbacks()) {
            Log.i(TAG, mPendingCredits + " credits kept for server-side delivery (client-side callbacks are off)");
            return;
        }
        if (mPendingCredits == 0) {
            Log.i(TAG, "no pending credits, total " + mTotalCredits);
            return;
        }
        if (listener.onOfferwallAdCredited(mPendingCredits, mTotalCredits, false)) {
            mPendingCredits = 0;
        } else {
            Log.i(TAG, mPendingCredits + " credits not acknowledged, kept pending");
        }
    }
}
