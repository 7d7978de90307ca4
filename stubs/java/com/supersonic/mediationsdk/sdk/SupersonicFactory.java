/* Stand-in for the Supersonic mediation SDK factory (not available here): hands out the one Supersonic object. */
package com.supersonic.mediationsdk.sdk;

public class SupersonicFactory {
    private static Supersonic sInstance = null;

    public static synchronized Supersonic getInstance() {
        if (sInstance == null) {
            sInstance = new Supersonic();
        }
        return sInstance;
    }
}
