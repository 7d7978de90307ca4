/*
 * Connects the Flurry ads SDK to the Supersonic mediation layer as a rewarded-video provider.
 * initRewardedVideo validates FlurryConfig and starts the load timer. On the UI thread it then
 * initializes Flurry, registers this object as Flurry's ad listener and fetches a fullscreen ad.
 * Flurry calls back into the listener methods, which cancel the timer, update the shared
 * RewardedVideoHelper's availability and pass changes to the RewardedVideoManagerListener.
 * showRewardedVideo displays the fetched ad and records the placement that onVideoCompleted later
 * rewards, and onAdClosed fetches the next ad until the helper's per-session cap stops it.
 */
package com.supersonic.adapters.flurry;

import android.app.Activity;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.supersonic.mediationsdk.AbstractAdapter;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.events.EventsHelper;
import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.model.RewardedVideoHelper;
import com.supersonic.mediationsdk.sdk.RewardedVideoAdapterApi;
import com.supersonic.mediationsdk.sdk.RewardedVideoManagerListener;

import java.util.ArrayList;

class FlurryAdapter extends AbstractAdapter implements RewardedVideoAdapterApi, FlurryAdListener {
    private final String VERSION = "1.1.6";
    private final String CORE_SDK_VERSION = "6.1.0";
    private String TAG = FlurryAdapter.class.getSimpleName();

    /**
     * Passed in place of an ad space name when loadAd reports a failed fetch because the session
     * video cap is reached.
     */
    private final String MAX_VIDEOS_LIMIT_ERROR = "Max videos value reached";

    /**
     * Activity handed to fetchAd and displayAd; replaced by onResume and onPause and cleared by
     * release.
     */
    private Activity mActivity;

    /**
     * Created on the UI thread inside initRewardedVideo and shared by fetchAd and displayAd as the
     * ad container; null until that runnable has run.
     */
    private FrameLayout mAdLayout;

    /**
     * May be null; each callback checks it before notifying, so events that come after release, or
     * before setRewardedVideoListener, reach nobody.
     */
    private RewardedVideoManagerListener mRewardedVideoManager;
    /**
     * Holds availability, the per-session video count and cap, and the placement name of the
     * current show; its setters return whether a value changed, and that result decides whether
     * onVideoAvailabilityChanged is sent.
     */
    private RewardedVideoHelper mRewardedVideoHelper;

    public int getMaxVideosPerIteration(){
        return FlurryConfig.getConfigObj().getMaxVideosPerIteration();
    }

    private static FlurryAdapter mInstance = null;

    /**
     * Lazily creates the single adapter; only the first call's provider name and URL are used, and
     * later calls return that instance whatever they pass.
     */
    public static FlurryAdapter getInstance(String providerName, String providerUrl) {
        if (mInstance == null) {
            mInstance = new FlurryAdapter(providerName, providerUrl);
        }
        return mInstance;
    }

    private FlurryAdapter(String providerName, String providerUrl) {
        super(providerName, providerUrl);
        mRewardedVideoHelper = new RewardedVideoHelper();
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public String getCoreSDKVersion() {
        return CORE_SDK_VERSION;
    }



    @Override
    public void initRewardedVideo(final Activity activity, final String appKey, final String userId) {

        EventsHelper.getInstance().notifyInitRewardedVideoEvent(getProviderName());

        mRewardedVideoHelper.reset();

        // The listener is passed in here, so setRewardedVideoListener has to come first for an
        // init failure to be reported; an invalid config returns before the timer starts or Flurry
        // is touched.
        ConfigValidationResult validationResult = validateConfigBeforeInitAndCallInitFailForInvalid(FlurryConfig.getConfigObj(), mRewardedVideoManager);
        if (!(validationResult.isValid()))
            return;

        // spaceDidReceiveAd and spaceDidFailToReceiveAd cancel this timer, so it runs only until
        // the first fetch outcome.
        startTimer(mRewardedVideoManager);

        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":init(userId:" + userId + " , apiKey:" + FlurryConfig.getConfigObj().getApiKey() + " , adSpace:" + FlurryConfig.getConfigObj().getAdSpace() + " , testMode:" + FlurryConfig.getConfigObj().isEnabledTestMode() + ")", 1);

        mActivity = activity;

        // The cap has to be set before loadAd runs, because loadAd checks
        // canShowVideoInCurrentSession.
        mRewardedVideoHelper.setMaxVideo(FlurryConfig.getConfigObj().getMaxVideos());

        // Flurry setup, the FrameLayout creation and the first fetch are posted to the UI thread,
        // so when this method is called from another thread they happen after it returns.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mAdLayout = new FrameLayout(mActivity);
                FlurryAgent.init(activity, FlurryConfig.getConfigObj().getApiKey());
                FlurryAgent.setUserId(userId);

                // Registers this adapter so Flurry's fetch, render, open, close and completion
                // events arrive at the listener methods below.
                FlurryAds.setAdListener(FlurryAdapter.this);
                FlurryAds.enableTestAds(FlurryConfig.getConfigObj().isEnabledTestMode());

                // Init success is reported before any ad is fetched; availability is reported
                // separately when the fetch finishes.
                if (mRewardedVideoManager != null)
                    mRewardedVideoManager.onRewardedVideoInitSuccess(FlurryAdapter.this);

                loadAd();
            }
        });

    }

    /**
     * Does nothing; showing goes through showRewardedVideo(String), which also records the
     * placement for the reward.
     */
    @Override
    public void showRewardedVideo() {
    }

    @Override
    public void setRewardedVideoListener(RewardedVideoManagerListener listener) {
        mRewardedVideoManager = listener;
    }


    //----------------------- Public Api Methods
    @Override
    public void release(Activity activity) {
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":release()", 1);
        // After release the listener is null, so later Flurry callbacks still update the helper
        // but notify nobody.
        mActivity = null;
        mAdLayout = null;
        mRewardedVideoManager = null;
    }

    @Override
    public void onResume(final Activity activity) {
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":onResume()", 1);
        mActivity = activity;
    }

    @Override
    public void onPause(final Activity activity) {
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":onPause()", 1);
        mActivity = activity;
    }

    @Override
    public void setAge(int age) {
        FlurryAgent.setAge(age);
    }

    @Override
    public void setGender(String gender) {
        // Maps the mediation gender strings to Flurry's byte codes: male 1, female 0, unknown -1.
        // Any other value, including null, makes no Flurry call.
        if ("male".equals(gender))
            FlurryAgent.setGender((byte) 1);
        else if ("female".equals(gender))
            FlurryAgent.setGender((byte) 0);
        else if ("unknown".equals(gender))
            FlurryAgent.setGender((byte) -1);
    }

    @Override
    public void onAdClicked(String arg0) {
    }

    @Override
    public void onAdClosed(String arg0) {
        // After the manager hears the close, loadAd prefetches the next ad; if the session cap is
        // already reached, it reports unavailability instead.
        if (mRewardedVideoManager != null)
            mRewardedVideoManager.onRewardedVideoAdClosed(FlurryAdapter.this);
        loadAd();
    }

    @Override
    public void onAdOpened(String arg0) {
        // Counts the shown video toward the session cap. Because || short-circuits,
        // setVideoAvailability(false) runs only when increaseCurrentVideo returns false; a true
        // result from either call makes the listener hear the current availability.
        boolean availabilityChange = mRewardedVideoHelper.increaseCurrentVideo();
        availabilityChange = (availabilityChange || mRewardedVideoHelper.setVideoAvailability(false));


        if (mRewardedVideoManager != null) {
            mRewardedVideoManager.onRewardedVideoAdOpened(FlurryAdapter.this);

            if (availabilityChange) {
             mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), FlurryAdapter.this);
        }
        }
    }

    @Override
    public void onApplicationExit(String arg0) {
    }

    @Override
    public void onRenderFailed(String adSpace) {
        log(SupersonicLogger.SupersonicTag.NATIVE, TAG + " onRenderFailed(" + adSpace + ")", 0);


        // A render failure marks the ad unavailable; the listener is told only if the flag
        // actually flipped from true.
        boolean availabilityChange = mRewardedVideoHelper.setVideoAvailability(false);

        if (availabilityChange && mRewardedVideoManager != null) {
                mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(),FlurryAdapter.this);
        }
    }

    @Override
    public void onRendered(String arg0) {
    }

    @Override
    public void onVideoCompleted(String arg0) {
        if (mRewardedVideoManager != null) {
            mRewardedVideoManager.onVideoEnd(FlurryAdapter.this);
            // Looks up the reward placement in the inherited holder, using the name stored by the
            // latest showRewardedVideo(String).
            Placement placement = mPlacementHolder.getRewardedVideoPlacement(mRewardedVideoHelper.getPlacementName());
            mRewardedVideoManager.onRewardedVideoAdRewarded(placement, FlurryAdapter.this);
        }

    }

    @Override
    public boolean shouldDisplayAd(String arg0, FlurryAdType type) {
        // Every ad type is accepted for display.
        return true;
    }

    /**
     * Called both by Flurry and by loadAd when the session cap is reached. In both cases the load
     * timer stops and availability goes false, and the listener is notified only on a change.
     */
    @Override
    public void spaceDidFailToReceiveAd(String adSpace) {
        cancelTimer();

        boolean availabilityChange = mRewardedVideoHelper.setVideoAvailability(false);

        if (availabilityChange && mRewardedVideoManager != null) {
            mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), FlurryAdapter.this);
        }

    }

    @Override
    public void spaceDidReceiveAd(String adSpace) {
        cancelTimer();

        // A successful fetch sets availability to true. A second fetch while already available
        // gets false back here and sends no duplicate notification.
        boolean availabilityChange = mRewardedVideoHelper.setVideoAvailability(true);

        if (availabilityChange && mRewardedVideoManager != null) {
            mRewardedVideoManager.onVideoAvailabilityChanged(mRewardedVideoHelper.isVideoAvailable(), FlurryAdapter.this);
        }
    }

    private void loadAd() {
        // Once the cap is reached, no request goes to Flurry and the failure path runs at once,
        // with the limit message as the ad space.
        if (mRewardedVideoHelper.canShowVideoInCurrentSession()) {
            FlurryAds.fetchAd(mActivity, FlurryConfig.getConfigObj().getAdSpace(), mAdLayout, FlurryAdSize.FULLSCREEN);
        } else {
            spaceDidFailToReceiveAd(MAX_VIDEOS_LIMIT_ERROR);
        }
    }

    @Override
    public void showRewardedVideo(String placementName) {
        EventsHelper.getInstance().notifyShowRewardedVideoEvent(getProviderName(), placementName);

        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":showRewardedVideo(placement:" + placementName + ")", 1);
        ArrayList<String> validateBeforeShow = new ArrayList<>();

        // Only the ad space key is checked again before display, and the show goes ahead right
        // after this call.
        validateBeforeShow.add(FlurryConfig.KEY_AD_SPACE);

        FlurryConfig.getConfigObj().validateOptionalKeys(validateBeforeShow);

        // Uses the activity and layout kept from init or from the latest onResume or onPause. The
        // placement name is stored right after, and onVideoCompleted reads it when granting the
        // reward.
        FlurryAds.displayAd(mActivity, FlurryConfig.getConfigObj().getAdSpace(), mAdLayout);
        mRewardedVideoHelper.setPlacementName(placementName);
    }

    @Override
    public synchronized boolean isRewardedVideoAvailable() {
        // Reports the helper's flag as left by the last fetch, open or failure callback, without
        // starting a fetch.
        boolean available = mRewardedVideoHelper.isVideoAvailable();
        log(SupersonicLogger.SupersonicTag.ADAPTER_API, getProviderName() + ":isRewardedVideoAvailable():" + available, 1);
        return available;
    }



}
