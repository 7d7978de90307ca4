/* Stand-in for the Appodeal ads SDK (not available here): banner events. */
package com.appodeal.ads;

public interface BannerCallbacks {

    void onBannerLoaded(int height);

    void onBannerFailedToLoad();

    void onBannerShown();

    void onBannerClicked();
}
