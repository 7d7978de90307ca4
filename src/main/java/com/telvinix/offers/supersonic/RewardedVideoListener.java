/*
 * Relays Supersonic rewarded-video callbacks to the SupersonicOffers singleton. Init success or
 * failure sets its rewarded-video flag and wakes any thread waiting in isAvailable, a reward
 * becomes an offerInstalled call, and a show failure is only logged. Open, close, availability and
 * playback events are ignored.
 */
package com.telvinix.offers.supersonic;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;

class RewardedVideoListener implements com.supersonic.mediationsdk.sdk.RewardedVideoListener {
    @Override
    public void onRewardedVideoInitSuccess() {
        SupersonicOffers.instance.onRewardedVideoInited();
    }

    @Override
    public void onRewardedVideoInitFail(SupersonicError supersonicError) {
        SupersonicOffers.instance.onRewardedVideoInitFailed();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onVideoAvailabilityChanged(boolean available) {
    }

    @Override
    public void onVideoStart() {

    }

    @Override
    public void onVideoEnd() {

    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // The placement supplies both the item id (its reward name) and the amount, so unlike
        // offerwall credits no stored item id is needed.
        SupersonicOffers.instance.onOfferInstalled(placement.getRewardName(), placement.getRewardAmount());
    }

    @Override
    public void onRewardedVideoShowFail(SupersonicError supersonicError) {
        SupersonicOffers.instance.onRewardedVideoShowFail();
    }
}
