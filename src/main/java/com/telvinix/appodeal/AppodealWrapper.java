/*
 * Loads the Appodeal app id from a string resource, then in init sets the banner position,
 * auto-caching for interstitial, banner and rewarded video, testing and logging flags, and SDK
 * callbacks. Rewarded-video outcomes reach the game through the native showRewardedVideoResult,
 * posted to the game thread with a code of 0, 1 or 2. Banner display is split between mShowBanner,
 * which records that the game asked for a banner, and mBannerShown, which only the SDK's shown
 * callback sets. A banner requested before it loaded is shown from onBannerLoaded.
 */
package com.telvinix.appodeal;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.telvinix.TelvinixException;
import com.telvinix.diag.Log;
import com.telvinix.tools.TelvinixWrapper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AppodealWrapper extends TelvinixWrapper {

    private final static String TAG = "TelvinixAppodealWrapper";

    private static final String APPID_KEY = "appodeal_app_id";
    private static final String BANNER_TYPE = "banner_type";
    private static final String DEBUG = "debug";
    private static final String LOG_ENABLED = "write_log";

    /**
     * Codes sent to showRewardedVideoResult: success after a finished video, fail when closed
     * early, and no video when none loaded or the show call fails.
     */
    private static int RETURN_SUCCESS = 0;
    private static int RETURN_FAIL = 1;
    private static int RETURN_NO_VIDEO = 2;

    private String mAppId;

    /**
     * The bottom position, the same value that "bottom" maps to in init.
     */
    private int mBannerType = Appodeal.BANNER_BOTTOM;
    private boolean mShowBanner = false;
    private boolean mBannerShown = false;

    public static native void showRewardedVideoResult(String id, int returnCode);

    @Override
    public void load() throws TelvinixException {
        mAppId = getStringResource(APPID_KEY);
        // An empty id aborts load with TelvinixException; the id is later passed to
        // Appodeal.initialize in init.
        if (mAppId.isEmpty()) {
            throw new TelvinixException();
        }
    }

    @Override
    public void init(Node node) throws TelvinixException {
        NamedNodeMap attrs = node.getAttributes();
        Node attr = attrs.getNamedItem(BANNER_TYPE);
        if (attr != null) {
            // Any other value keeps the bottom default.
            switch (attr.getNodeValue()) {
                case "top": mBannerType = Appodeal.BANNER_TOP; break;
                case "bottom": mBannerType = Appodeal.BANNER_BOTTOM; break;
                case "center": mBannerType = Appodeal.BANNER_CENTER; break;
            }
        }

        // interstitial/video/banner
        int type = Appodeal.INTERSTITIAL | Appodeal.BANNER | Appodeal.REWARDED_VIDEO;
        // disable permission checks
        Appodeal.disableLocationPermissionCheck();
        // Auto-caching uses the same type mask as initialize and is set before it.
        Appodeal.setAutoCache(type, true);
        // init appodeal
        Appodeal.initialize(getGameActivity().getActivity(), mAppId, type);

        attr = attrs.getNamedItem(DEBUG);
        // Only the exact text "true" reaches setTesting, so parseBoolean there always yields true;
        // any other value skips the call.
        if (attr != null && "true".equals(attr.getNodeValue())) {
            Appodeal.setTesting(Boolean.parseBoolean(attr.getNodeValue()));
        }
        attr = attrs.getNamedItem(LOG_ENABLED);
        if (attr != null && "true".equals(attr.getNodeValue())) {
            Appodeal.setLogging(true);
        }

        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {

            @Override
            public void onRewardedVideoLoaded() {
                Log.d(TAG, "Video loaded.");
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                onShowRewardedVideoResult(RETURN_NO_VIDEO);
            }

            @Override
            public void onRewardedVideoShown() {
                Log.d(TAG, "Video shown.");
            }

            @Override
            public void onRewardedVideoFinished(int reward, String name) {
                // The reward amount and name are dropped; the game gets only the success code.
                onShowRewardedVideoResult(RETURN_SUCCESS);
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {
                // A finished video has already reported its success.
                if (!finished) {
                    onShowRewardedVideoResult(RETURN_FAIL);
                }
            }
        });

        Appodeal.setBannerCallbacks(new BannerCallbacks() {

            @Override
            public void onBannerLoaded(int height) {
                // Covers showBanner called before the banner loaded: mShowBanner was set but
                // nothing was shown, so the banner appears once loaded, and mBannerShown stops a
                // second show.
                if (mShowBanner && !mBannerShown)
                    showBanner();
            }

            @Override
            public void onBannerFailedToLoad() {
            }

            @Override
            public void onBannerShown() {
                mBannerShown = true;
            }

            @Override
            public void onBannerClicked() {
            }
        });

        Log.d(TAG, "Appodeal inited");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The SDK's onResume is forwarded only while a banner is on screen, using the configured
        // position.
        if (mBannerShown)
            Appodeal.onResume(getGameActivity().getActivity(), mBannerType);
    }

    public void showInterstitial() {
        // The result is only logged; the game is told nothing about interstitials.
        boolean res = Appodeal.show(getGameActivity().getActivity(), Appodeal.INTERSTITIAL);
        Log.d(TAG, "showInterstital call result: " + res);
    }

    public void showRewardedVideo() {
        // An unloaded video and a failed show both report code 2 at once; other outcomes arrive
        // through the callbacks set in init.
        if (isRewardedVideoAvailable()) {
            boolean res = Appodeal.show(getGameActivity().getActivity(), Appodeal.REWARDED_VIDEO);
            Log.d(TAG, "showRewardedVideo call result: " + res);
            if (!res)
                onShowRewardedVideoResult(RETURN_NO_VIDEO);
        } else {
            onShowRewardedVideoResult(RETURN_NO_VIDEO);
        }
    }

    public void showBanner() {
        if (isBannerAvailable())
            Appodeal.show(getGameActivity().getActivity(), mBannerType);
        // Set even when nothing has loaded yet, so onBannerLoaded can show the banner later.
        mShowBanner = true;
    }

    public void hideBanner() {
        // Clearing both flags keeps a later onBannerLoaded from showing the banner again.
        mShowBanner = false;
        mBannerShown = false;
        Appodeal.hide(getGameActivity().getActivity(), mBannerType);
    }

    public boolean isInterstitialAdAvailable() {
        return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
    }

    public boolean isRewardedVideoAvailable() {
        return Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);
    }

    public boolean isBannerAvailable() {
        return Appodeal.isLoaded(mBannerType);
    }

    private void onShowRewardedVideoResult(final int returnCode) {
        // The native call runs on the game thread and carries the id from getTelvinixTools() along
        // with the code.
        getGameActivity().getCallback().postToGameThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "Appodeal showRewardVideoResult: " + returnCode);
                showRewardedVideoResult(getTelvinixTools().getId(), returnCode);
            }
        });
    }

}
