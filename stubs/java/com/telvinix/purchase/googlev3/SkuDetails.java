/* Stand-in for the Google Play in-app billing helper (not available here): one product as the store lists it. */
package com.telvinix.purchase.googlev3;

public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mPriceAmount;
    private final String mPriceCurrencyCode;

    /**
     * @param price             the price as shown to the user, e.g. "$1.99"
     * @param priceAmountMicros the price in micros as a decimal string, e.g. "1990000"
     * @param priceCurrencyCode the ISO 4217 code, e.g. "USD"
     */
    public SkuDetails(String sku, String title, String description, String price,
            String priceAmountMicros, String priceCurrencyCode) {
        mSku = sku;
        mTitle = title;
        mDescription = description;
        mPrice = price;
        mPriceAmount = priceAmountMicros;
        mPriceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPrice() {
        return mPrice;
    }

    /** The price in micros, as a decimal string. */
    public String getPriceAmount() {
        return mPriceAmount;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mSku + " " + mPrice + " (" + mPriceAmount + " " + mPriceCurrencyCode + ")";
    }
}
