/* Stand-in for the Google Play licensing library (not available here): the licence is always refused. */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {

    /** Reason passed to dontAllow: no licence could be confirmed. */
    private static final int REASON_NOT_LICENSED = 1;

    private final Context mContext;
    private final APKExpansionPolicy mPolicy;
    private final String mPublicKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, APKExpansionPolicy policy, String publicKey) {
        mContext = context;
        mPolicy = policy;
        mPublicKey = publicKey;
    }

    /** Refuses on the main thread, after this call returns, as the answer of a licence service would arrive. */
    public void checkAccess(final LicenseCheckerCallback callback) {
        Log.i(APKExpansionPolicy.TAG, "checkAccess for " + mContext.getPackageName() + ": refused");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reason 1 is not the library's Policy.NOT_LICENSED, which is 0x0231.
                callback.dontAllow(REASON_NOT_LICENSED);
            }
        });
    }
}
