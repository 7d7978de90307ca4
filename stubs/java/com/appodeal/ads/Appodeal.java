/* Stand-in for the Appodeal ads SDK (not available here): keeps what it is given, logs it, and answers through the registered callbacks. */
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Loading and showing here only change bit masks and fire callbacks on the main thread; unlike the
 * Appodeal SDK, which fetches ads over the network and draws them on screen, no ad is requested or
 * drawn and no load ever fails.
 */
public final class Appodeal {

    private static final String TAG = "AppodealStandIn";

    // Ad type bits as the callers combine them (133 = interstitial | banner | rewarded video).
    public static final int INTERSTITIAL = 1;
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int BANNER_TOP = 16;
    public static final int BANNER_CENTER = 32;
    public static final int REWARDED_VIDEO = 128;
    private static final int ANY_BANNER = BANNER | BANNER_BOTTOM | BANNER_TOP | BANNER_CENTER;

    /** Banner height in dp reported when a banner is loaded. */
    private static final int BANNER_HEIGHT = 50;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static String sAppKey;
    private static int sInitializedTypes = 0;
    private static int sAutoCacheTypes = 0;
    private static int sLoadedTypes = 0;
    private static int sVisibleBanner = 0;
    private static boolean sTesting = false;
    private static boolean sLogging = false;
    private static boolean sLocationCheck = true;
    private static RewardedVideoCallbacks sRewardedVideoCallbacks;
    private static BannerCallbacks sBannerCallbacks;

    private Appodeal() {
    }

    public static synchronized void disableLocationPermissionCheck() {
        sLocationCheck = false;
        Log.i(TAG, "disableLocationPermissionCheck");
    }

    public static synchronized void setAutoCache(int adTypes, boolean autoCache) {
        sAutoCacheTypes = autoCache ? (sAutoCacheTypes | adTypes) : (sAutoCacheTypes & ~adTypes);
        Log.i(TAG, "setAutoCache " + adTypes + " " + autoCache);
    }

    /** Keeps the key and types; the auto-cached types are reported loaded afterwards on the main thread. */
    public static synchronized void initialize(Activity activity, String appKey, int adTypes) {
        sAppKey = appKey;
        sInitializedTypes |= adTypes;
        Log.i(TAG, "initialize appKey=" + appKey + " types=" + adTypes + " locationCheck=" + sLocationCheck);
        load(adTypes & sAutoCacheTypes);
    }

    public static synchronized void setTesting(boolean testing) {
        sTesting = testing;
        Log.i(TAG, "setTesting " + testing);
    }

    public static synchronized void setLogging(boolean logging) {
        sLogging = logging;
        Log.i(TAG, "setLogging " + logging);
    }

    public static synchronized void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        sRewardedVideoCallbacks = callbacks;
        Log.i(TAG, "setRewardedVideoCallbacks " + callbacks);
    }

    public static synchronized void setBannerCallbacks(BannerCallbacks callbacks) {
        sBannerCallbacks = callbacks;
        Log.i(TAG, "setBannerCallbacks " + callbacks);
    }

    public static synchronized boolean isLoaded(int adTypes) {
        return (sLoadedTypes & normalize(adTypes)) != 0;
    }

    public static synchronized void onResume(Activity activity, int adTypes) {
        Log.i(TAG, "onResume types=" + adTypes + " visibleBanner=" + sVisibleBanner);
    }

    /** Shows a loaded ad and reports it through the callbacks; false when nothing of that type is loaded. */
    public static synchronized boolean show(Activity activity, int adTypes) {
        final int type = normalize(adTypes);
        if ((sLoadedTypes & type) == 0) {
            Log.i(TAG, "show " + adTypes + ": nothing loaded");
            return false;
        }
        Log.i(TAG, "show " + adTypes + (sTesting ? " (testing)" : ""));
        // A rewarded video reports shown, finished and closed at once, with a reward of 0 and an
        // empty name, where the Appodeal SDK reports the reward configured for the placement.
        if ((type & REWARDED_VIDEO) != 0) {
            sLoadedTypes &= ~REWARDED_VIDEO;
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    RewardedVideoCallbacks callbacks = rewardedVideoCallbacks();
                    if (callbacks != null) {
                        callbacks.onRewardedVideoShown();
                        callbacks.onRewardedVideoFinished(0, "");
                        callbacks.onRewardedVideoClosed(true);
                    }
                    reloadIfAutoCached(REWARDED_VIDEO);
                }
            });
        } else if ((type & INTERSTITIAL) != 0) {
            sLoadedTypes &= ~INTERSTITIAL;
            Log.i(TAG, "interstitial shown and closed");
            reloadIfAutoCached(INTERSTITIAL);
        } else if ((type & BANNER) != 0) {
            sVisibleBanner = adTypes;
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    BannerCallbacks callbacks = bannerCallbacks();
                    if (callbacks != null) {
                        callbacks.onBannerShown();
                    }
                }
            });
        }
        return true;
    }

    public static synchronized void hide(Activity activity, int adTypes) {
        Log.i(TAG, "hide " + adTypes);
        if ((normalize(adTypes) & BANNER) != 0) {
            sVisibleBanner = 0;
        }
    }

    /** Banner positions count as the banner type. */
    private static int normalize(int adTypes) {
        return (adTypes & ANY_BANNER) != 0 ? (adTypes & ~ANY_BANNER) | BANNER : adTypes;
    }

    private static synchronized RewardedVideoCallbacks rewardedVideoCallbacks() {
        return sRewardedVideoCallbacks;
    }

    private static synchronized BannerCallbacks bannerCallbacks() {
        return sBannerCallbacks;
    }

    private static synchronized void reloadIfAutoCached(int type) {
        if ((sAutoCacheTypes & type) != 0) {
            load(type);
        }
    }

    /** Marks the types loaded on the main thread and calls the loaded methods of the callbacks registered then. */
    private static void load(final int adTypes) {
        final int types = normalize(adTypes);
        if (types == 0) {
            return;
        }
        // Every load succeeds after one main-thread post, so onBannerFailedToLoad and
        // onRewardedVideoFailedToLoad are never called by this stub.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoCallbacks video;
                BannerCallbacks banner;
                synchronized (Appodeal.class) {
                    sLoadedTypes |= types;
                    video = sRewardedVideoCallbacks;
                    banner = sBannerCallbacks;
                    if (sLogging) {
                        Log.d(TAG, "loaded types=" + types + " appKey=" + sAppKey);
                    }
                }
                if ((types & REWARDED_VIDEO) != 0 && video != null) {
                    video.onRewardedVideoLoaded();
                }
                if ((types & BANNER) != 0 && banner != null) {
                    banner.onBannerLoaded(BANNER_HEIGHT);
                }
            }
        });
    }
}
