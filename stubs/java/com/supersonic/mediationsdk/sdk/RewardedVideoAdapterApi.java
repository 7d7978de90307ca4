/* Stand-in for the Supersonic mediation SDK rewarded video adapter interface (not available here). */
package com.supersonic.mediationsdk.sdk;

import android.app.Activity;

public interface RewardedVideoAdapterApi {
    void initRewardedVideo(Activity activity, String appKey, String userId);

    void showRewardedVideo();

    void showRewardedVideo(String placementName);

    boolean isRewardedVideoAvailable();

    void setRewardedVideoListener(RewardedVideoManagerListener listener);
}
