/* Stand-in for the Flurry ads SDK (not available here): listener the ad calls report to. */
package com.flurry.android;

public interface FlurryAdListener {

    boolean shouldDisplayAd(String adSpace, FlurryAdType type);

    void spaceDidReceiveAd(String adSpace);

    void spaceDidFailToReceiveAd(String adSpace);

    void onAdOpened(String adSpace);

    void onAdClicked(String adSpace);

    void onAdClosed(String adSpace);

    void onApplicationExit(String adSpace);

    void onRenderFailed(String adSpace);

    void onRendered(String adSpace);

    void onVideoCompleted(String adSpace);
}
