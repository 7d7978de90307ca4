/* Stand-in for the Google Play in-app billing helper (not available here): one paid purchase. */
package com.telvinix.purchase.googlev3;

public class Purchase {
    private final String mSku;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * @param originalJson the purchase data as the store would hand it over
     * @param signature    the store's signature of originalJson ("" when there is none)
     */
    public Purchase(String sku, String originalJson, String signature) {
        mSku = sku;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mSku + " " + mOriginalJson;
    }
}
