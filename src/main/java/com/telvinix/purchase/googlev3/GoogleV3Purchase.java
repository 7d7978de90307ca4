/*
 * Singleton in-app billing backend built on IabHelper. init creates the helper and, once setup
 * succeeds, queries the inventory. The inventory listener caches purchases and product details,
 * marks owned SKUs as purchased, and reports prices to the base class. unlock starts a purchase
 * flow. Its listener records the outcome and notifies the base class, and consume resets a
 * purchased SKU. Per-SKU state is stored as an enum ordinal in a SharedPreferences file. In debug
 * mode every SKU is replaced by a test SKU, and a FIFO queue maps results back to the requested
 * SKUs.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.telvinix.diag.Log;
import com.telvinix.message.PurchaseMessage;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public final class GoogleV3Purchase extends AndroidPurchase {
    // Debug tag, for logging
    private static final String TAG = "StargazeBillingV3Wrapper";
    /**
     * Name of the preference file. Each key is a SKU and each value is a PurchaseStates ordinal.
     */
    private static final String PURCHASING_STATES = "PurchasingStates";
    /**
     * In debug mode, this SKU replaces every real SKU for purchase, consume and isPurchased.
     */
    private static final String TEST_SKU = "android.test.purchased";
    private static final String PARAMETER_PUBLIC_KEY = "public_key";
    /**
     * Real SKUs requested in debug mode, in order. startPurchase appends to it, and the success,
     * failure and already-purchased paths poll from it, so results are matched to requests first
     * in, first out.
     */
    private static final LinkedList<String> sStackDebugSkus = new LinkedList<String>();

    /**
     * handleActivityResult passes every activity result to the helper, which uses this code to
     * recognise the purchase flow's result.
     */
    static final int RC_REQUEST = 12379; // request code for the purchase flow

    /**
     * Ordinals are what gets stored: AVAILABLE=0, PENDING=1, PURCHASED=2. Reordering the constants
     * would change the meaning of values already saved.
     */
    private static enum PurchaseStates {
        AVAILABLE, PENDING, PURCHASED
    }

    public static final GoogleV3Purchase instance = new GoogleV3Purchase();

    /**
     * Created in init and nulled in onDestroy. init must run again before any billing call.
     */
    private static IabHelper sHelper;
    private static Inventory sInventory;
    /**
     * Purchases by SKU. consume needs an entry here before it can start consumeAsync.
     */
    private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();

    private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result == null || inventory == null || result.isFailure()) {
                // On failure the cached purchases and inventory are left as they were.
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Clearing before copying drops purchases that the new inventory no longer lists.
            sPurchases.clear();
            sPurchases.putAll(inventory.mPurchaseMap);

            sInventory = inventory;

            // Every SKU that has details and a purchase is marked PURCHASED through
            // onAlreadyPurchased.
            final Set<String> skus = inventory.mSkuMap.keySet();
            for (String sku : skus) {
                if (inventory.hasPurchase(sku)) {
                    instance.onAlreadyPurchased(sku);
                }
            }

            // Sends price info for each product that has details.
            final List<SkuDetails> allDetails = sInventory.getAllSkus();
            for (SkuDetails details : allDetails) {
                if (details != null) {
                    processResponsePurchaseInfo(details.getSku());
                }
            }

            Log.d(TAG, "Inventory successfully refreshed");
        }
    };

    private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // The message is built before the result is checked, so failures also carry the
            // response code and message.
            final PurchaseMessage message = buildPurchaseMessage(result, purchase);

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                // An empty SKU is passed. In debug mode purchaseFailed reports the polled queued
                // SKU instead.
                instance.purchaseFailed("", result.getResponse(), message);
                return;
            }

            if (result.isSuccess()) {
                Log.d(TAG, "Purchase successful.");

                final String sku = purchase.getSku();
                // Caching the purchase lets a later consume find it.
                sPurchases.put(sku, purchase);
                instance.purchaseSuccessfull(sku, message);
            }
        }
    };

    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                // Only a successful consume resets the state. After a failure the SKU stays
                // PURCHASED, so consume can be called again.
                instance.changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
            }

            Log.d(TAG, "End consumption flow.");
        }
    };

    /**
     * doTry is the first attempt. doCatch is the single delayed retry run by
     * startBillingAsyncOperation.
     */
    private interface BillingAsyncOperation {
        public void doTry();

        public void doCatch();
    }

    private GoogleV3Purchase() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        if (sHelper != null) {
            sHelper.dispose();
        }
        sHelper = null;
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Needs an initialised helper, and so init must have run.
        sHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void init(final Map<String, String> params) {
        if (params == null) {
            return;
        }

        // The public key is read from the parameters. A null map skips setup entirely.
        init(sActivity, findParameter(params, PARAMETER_PUBLIC_KEY));
    }

    @Override
    public void unlock(final Map<String, String> params) {
        // Without a purchaseId no state changes and no flow starts.
        if (params == null || params.size() == 0 || params.get("purchaseId") == null) {
            Log.e(TAG, "Can't find purchase id, cancel IAP flow.");
            return;
        }

        startPurchase(params.get("purchaseId"));
    }

    @Override
    public void purchaseCurrency(Map<String, String> params) {
        unlock(params);
    }

    @Override
    public boolean isPurchased(final String sku) {
        // In debug mode every SKU reports the test SKU's state.
        final String usedSku = sIsDebug ? TEST_SKU : sku;
        return readPurchaseState(usedSku) == PurchaseStates.PURCHASED.ordinal();
    }

    @Override
    public void consume(final String sku) {
        final String usedSku = sIsDebug ? TEST_SKU : sku;
        final Purchase  purchase = sPurchases.get(usedSku);
        // Nothing is cached yet, for example before the inventory has loaded, so nothing is
        // consumed.
        if (purchase == null) {
            return;
        }

        // Only a PURCHASED SKU is consumed. PENDING and AVAILABLE SKUs are left alone.
        if (readPurchaseState(usedSku) == PurchaseStates.PURCHASED.ordinal()) {
            startBillingAsyncOperation(new BillingAsyncOperation() {
                @Override
                public void doTry() {
                    sHelper.consumeAsync(purchase, sConsumeFinishedListener);
                }

                @Override
                public void doCatch() {
                    // The retry goes through consume again, so the cache and state are re-checked.
                    consume(usedSku);
                }
            });
        }
    }

    private static void processResponsePurchaseInfo(final String sku) {
        if (sInventory == null) {
            Log.d(TAG, "Inventory is null!");
            return;
        }

        final SkuDetails skuDetails = sInventory.getSkuDetails(sku);
        if (skuDetails != null) {
            String priceReplacement = skuDetails.getPrice();
            // Group 1 is the leading non-digits, group 2 is the number with its separators and any
            // spaces, and group 3 is the rest. Example: "1 299,00 ₽" keeps group 2, "1 299,00 ",
            // and removing the spaces then gives "1299,00".
            final Pattern pricePattern = Pattern.compile("([^0-9]*)([0-9\\s]+[\\.,]*[0-9\\s]*)(.*)");
            priceReplacement = pricePattern.matcher(priceReplacement).replaceAll("$2");
            priceReplacement = priceReplacement.replaceAll(" ", "");

            Double priceAmount = 0.0;
            try {
                // The amount is in millionths: "1990000" becomes 1.99, so with "USD" the billed
                // price is "1.99USD". If parsing fails, the amount stays 0.0.
                priceAmount = Double.parseDouble(skuDetails.getPriceAmount()) / 1000000.0;
            } catch (Exception e) {
                // ignore
            }

            final String priceToBill = priceAmount.toString() + skuDetails.getPriceCurrencyCode();

            final Map<String, String> productInfo = new HashMap<String, String>();
            productInfo.put("purchaseId", sku);
            productInfo.put("price", priceReplacement);
            productInfo.put("priceAmount", priceToBill);

            instance.responseProductInfo(sku, productInfo);
        }
    }

    @Override
    public void queryPurchaseInfo(final String sku) {
        super.queryPurchaseInfo(sku);
        // Answers at once from the cached inventory. If the inventory hasn't loaded, this only
        // logs.
        processResponsePurchaseInfo(sku);
    }

    @Override
    public void refreshPurchasesInfo() {
        Log.d(TAG, "Setup successful. Refresh inventory.");

        // Runs the same query twice at most: first in doTry, then once more after the delay if
        // doTry threw.
        startBillingAsyncOperation(new BillingAsyncOperation() {
            @Override
            public void doTry() {
                sHelper.queryInventoryAsync(true, mSkuContainer, sGotInventoryListener);
            }

            @Override
            public void doCatch() {
                sHelper.queryInventoryAsync(true, mSkuContainer, sGotInventoryListener);
            }
        });
    }

    private void init(final Activity activity, final String publicKey) {
        sActivity = activity;
        sHelper = new IabHelper(sActivity, publicKey);
        sHelper.enableDebugLogging(true);
        // Setup runs asynchronously, and the inventory refresh starts only after it succeeds.
        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
                if (result.isSuccess()) {
                    Log.d(TAG, "Setup finished successfully.");
                    refreshPurchasesInfo();
                } else {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                }
            }
        });
    }

    private void startPurchase(final String sku) {
        final String usedSku = sIsDebug ? TEST_SKU : sku;
        // Marked PENDING before the flow launches. The purchase listener later sets it to
        // PURCHASED or AVAILABLE.
        changePurchaseState(usedSku, PurchaseStates.PENDING.ordinal());
        if (sIsDebug) {
            // The real SKU is queued, because the purchase result will only name the test SKU.
            sStackDebugSkus.addLast(sku);
        }
        sHelper.launchPurchaseFlow(sActivity, usedSku, RC_REQUEST, sPurchaseFinishedListener);
    }

    private void changePurchaseState(final String sku, final int state) {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so a readPurchaseState right after
        // it sees the new value.
        final SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, 0);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(sku, state);
        editor.commit();
    }

    private int readPurchaseState(final String sku) {
        final SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, 0);
        // A SKU with no saved entry counts as AVAILABLE.
        return settings.getInt(sku, PurchaseStates.AVAILABLE.ordinal());
    }

    private void purchaseSuccessfull(final String sku, final PurchaseMessage message) {
        final String usedSku = sIsDebug ? TEST_SKU : sku;
        changePurchaseState(usedSku, PurchaseStates.PURCHASED.ordinal());

        if (sIsDebug) {
            // If the queue is empty, poll returns null and no success callback fires.
            final String realSku = sStackDebugSkus.poll();
            Log.d(TAG, "[Debug mode] Real sku is: " + realSku);
            if (realSku != null) {
                instance.onSuccessfull(realSku, message);
            }
        } else {
            instance.onSuccessfull(sku, message);
        }
    }

    private void purchaseFailed(final String sku, final int errorCode, final PurchaseMessage message) {
        final String usedSku = sIsDebug ? TEST_SKU : sku;
        changePurchaseState(usedSku, PurchaseStates.AVAILABLE.ordinal());
        if (sIsDebug) {
            final String realSku = sStackDebugSkus.poll();
            instance.onFail(realSku, errorCode, message);
        } else {
            instance.onFail(sku, errorCode, message);
        }
    }

    @Override
    public void onAlreadyPurchased(String sku) {
        String usedSku = sku;

        // In debug mode the SKU argument is replaced by the next queued SKU.
        if( sIsDebug ) {
            final String realSku = sStackDebugSkus.poll();
            Log.d(TAG, "[Debug mode] Real sku is: " + realSku);
            usedSku = realSku;
        }

        changePurchaseState(usedSku, PurchaseStates.PURCHASED.ordinal());
        super.onAlreadyPurchased(usedSku);
    }

    /**
     * The first attempt runs on the calling thread. If it throws, a new thread waits 3000 ms and
     * posts doCatch to the main thread. Exceptions from that retry are swallowed, so there is at
     * most one retry.
     */
    private void startBillingAsyncOperation(final BillingAsyncOperation billingOperation) {
        try {
            billingOperation.doTry();
        } catch (final Exception e) {
            // Retry on the main thread after a short delay
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                        // ignore
                    }

                    sPostCallback.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                billingOperation.doCatch();
                            } catch (final Exception e1) {
                                // ignore
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private static PurchaseMessage buildPurchaseMessage(final IabResult result, final Purchase purchase) {
        // Billing is always tagged "GooglePlayV3". The other fields are set only when their source
        // is non-null.
        final PurchaseMessage message = PurchaseMessage.create().
                setBilling("GooglePlayV3");

        if (result != null) {
            message.setErrorCode(result.getResponse());
            message.setErrorMessage(result.getMessage());
        }

        if (purchase != null) {
            message.setData(purchase.getOriginalJson());
            message.setSignature(purchase.getSignature());

            // Product fields are filled only when the inventory has loaded and contains this SKU.
            final SkuDetails skuDetails = sInventory != null ? sInventory.getSkuDetails(purchase.getSku()) : null;
            if (skuDetails != null) {
                message.setId(purchase.getSku());
                message.setTitle(skuDetails.getTitle());
                message.setDescription(skuDetails.getDescription());
                message.setPrice(skuDetails.getPrice());
                message.setPriceAmount(skuDetails.getPriceAmount());
                message.setCurrencyCode(skuDetails.getPriceCurrencyCode());
            }
        }

        return message;
    }
}
