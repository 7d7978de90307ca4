/* Stand-in for the Google Play licensing library (not available here): outcome of a licence check. */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
