/*
 * Relays Supersonic offerwall callbacks to the SupersonicOffers singleton. Init success or failure
 * updates its offerwall flag and wakes waiters, and a credit becomes a reward; other events are
 * ignored.
 */
package com.telvinix.offers.supersonic;

import com.supersonic.mediationsdk.logger.SupersonicError;

class OfferwallListener implements com.supersonic.mediationsdk.sdk.OfferwallListener {
    @Override
    public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
        // Only this event's credits are used, and they are credited to the stored last item.
        // totalCredits and the flag are ignored, and true is returned every time.
        SupersonicOffers.instance.onOfferInstalled(credits);

        return true;
    }

    @Override
    public void onGetOfferwallCreditsFail(SupersonicError supersonicError) {
    }

    @Override
    public void onOfferwallOpened() {
    }

    @Override
    public void onOfferwallShowFail(SupersonicError supersonicError) {
    }

    @Override
    public void onOfferwallClosed() {
    }

    @Override
    public void onOfferwallInitSuccess() {
        SupersonicOffers.instance.onOfferwallInited();
    }

    @Override
    public void onOfferwallInitFail(SupersonicError supersonicError) {
        SupersonicOffers.instance.onOfferwallInitFailed();
    }
}
