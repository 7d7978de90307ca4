/*
 * Stand-in for Google Play in-app billing (the IabHelper billing helper; not available here).
 * It answers "unpaid": setup succeeds, the inventory holds no purchase, a purchase flow ends
 * without payment (user cancelled) and consuming something not owned fails. Only a test's own
 * call (addProductForTest / addPaidPurchaseForTest) puts a product or a paid purchase in it.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final String TAG = "GooglePlayBilling";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final Object sLock = new Object();
    /** Products the store knows, by sku; only tests add them. */
    private static final Map<String, SkuDetails> sProducts = new HashMap<String, SkuDetails>();
    /** Paid purchases a test has prepared; the next purchase flow of that sku takes one. */
    private static final Map<String, Purchase> sPaidPending = new HashMap<String, Purchase>();
    /** Purchases the user owns (bought and not yet consumed), by sku. */
    private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    private boolean mDebugLog;
    private boolean mSetupDone;
    private boolean mDisposed;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mPublicKey = base64PublicKey;
    }

    /** Test-only: makes the store list this product from now on. */
    public static void addProductForTest(SkuDetails details) {
        synchronized (sLock) {
            sProducts.put(details.getSku(), details);
        }
        Log.d(TAG, "Test added product " + details);
    }

    /**
     * Test-only: the next purchase flow of purchase.getSku() is paid with this purchase and
     * succeeds; the purchase is then owned (shown in the inventory) until it is consumed.
     */
    public static void addPaidPurchaseForTest(Purchase purchase) {
        synchronized (sLock) {
            sPaidPending.put(purchase.getSku(), purchase);
        }
        Log.d(TAG, "Test prepared paid purchase " + purchase);
    }

    /** Test-only: forgets every product, prepared payment and owned purchase. */
    public static void clearForTest() {
        synchronized (sLock) {
            sProducts.clear();
            sPaidPending.clear();
            sOwned.clear();
        }
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        mSetupDone = true;
        debug("Setup done for " + (mContext != null ? mContext.getPackageName() : "null")
                + ", public key given: " + (mPublicKey != null && mPublicKey.length() > 0));
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
        }
    }

    public void dispose() {
        debug("Disposing.");
        mSetupDone = false;
        mDisposed = true;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        final Inventory inventory = new Inventory();
        synchronized (sLock) {
            for (Purchase purchase : sOwned.values()) {
                inventory.addPurchase(purchase);
            }
            if (querySkuDetails) {
                for (String sku : sOwned.keySet()) {
                    addDetails(inventory, sku);
                }
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        addDetails(inventory, sku);
                    }
                }
            }
        }
        debug("Inventory: " + inventory.mPurchaseMap.size() + " purchases, "
                + inventory.mSkuMap.size() + " products");
        if (listener != null) {
            listener.onQueryInventoryFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        }
    }

    private static void addDetails(Inventory inventory, String sku) {
        final SkuDetails details = sProducts.get(sku);
        if (details != null) {
            inventory.addSkuDetails(details);
        }
    }

    /**
     * There is no store screen here, so the flow ends at once: paid only when a test prepared a
     * payment for this sku, otherwise cancelled by the user.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        checkSetupDone("launchPurchaseFlow");
        debug("Purchase flow for " + sku + ", request code " + requestCode);
        final Purchase paid;
        synchronized (sLock) {
            paid = sPaidPending.remove(sku);
            if (paid != null) {
                sOwned.put(sku, paid);
            }
        }
        final IabResult result;
        if (paid != null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        }
        Log.d(TAG, "Purchase flow for " + sku + " ended: " + result);
        if (listener != null) {
            listener.onIabPurchaseFinished(result, paid);
        }
    }

    /**
     * Purchase flows end inside launchPurchaseFlow, so no activity result belongs to this helper.
     *
     * @return false: the result was not handled here
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        checkNotDisposed();
        debug("Activity result " + requestCode + "/" + resultCode + " is not a pending purchase flow");
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        final boolean owned;
        synchronized (sLock) {
            owned = purchase != null && sOwned.remove(purchase.getSku()) != null;
        }
        final IabResult result;
        if (owned) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned");
        }
        Log.d(TAG, "Consume of " + purchase + ": " + result);
        if (listener != null) {
            listener.onConsumeFinished(purchase, result);
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    private void debug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
