/* Stand-in for the Appjolt SDK (not available here): keeps its context, reads the real installer package and logs EULA requests. */
package com.appjolt.sdk;

import android.content.Context;
import android.util.Log;

public final class Appjolt {

    private static final String TAG = "AppjoltStandIn";

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private static Context sContext;

    private Appjolt() {
    }

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
        Log.i(TAG, "init " + sContext.getPackageName());
    }

    /** True when the installer recorded by the package manager is the Play Store. */
    public static boolean isGooglePlayInstall(Context context) {
        String installer = null;
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "installer unknown", e);
        }
        Log.i(TAG, "installer=" + installer);
        return PLAY_STORE_PACKAGE.equals(installer);
    }

    public static void showEULA(Context context) {
        Log.i(TAG, "showEULA requested for " + context.getPackageName() + " (no EULA screen in this stand-in)");
    }
}
