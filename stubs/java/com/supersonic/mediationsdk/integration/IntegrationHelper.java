/* Stand-in for the Supersonic mediation SDK integration checker (not available here): logs whether the app holds the
 * permissions the SDK needs. */
package com.supersonic.mediationsdk.integration;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.supersonic.mediationsdk.logger.SupersonicLogger;

public class IntegrationHelper {
    private static final String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * Only these two permissions are checked here, while the SDK's own helper also checks the
     * adapters and manifest activities.
     */
    public static void validateIntegration(Activity activity) {
        Log.i(SupersonicLogger.TAG, "Integration check for " + activity.getPackageName());
        for (String permission : PERMISSIONS) {
            boolean granted = activity.getPackageManager().checkPermission(permission, activity.getPackageName())
                    == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                Log.i(SupersonicLogger.TAG, permission + " - VERIFIED");
            } else {
                Log.e(SupersonicLogger.TAG, permission + " - MISSING");
            }
        }
    }
}
