/* Stand-in for the Google Play licensing library (not available here): no licence response is ever had, so no expansion file is known. */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class APKExpansionPolicy {

    static final String TAG = "LicensingStandIn";

    private final Context mContext;
    private final AESObfuscator mObfuscator;

    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
        mContext = context;
        mObfuscator = obfuscator;
    }

    public void resetPolicy() {
        Log.i(TAG, "resetPolicy");
    }

    /**
     * Always 0, unlike the library, which counts the last response's URLs.
     */
    public int getExpansionURLCount() {
        return 0;
    }

    public String getExpansionURL(int index) {
        return null;
    }

    public String getExpansionFileName(int index) {
        return null;
    }
}
