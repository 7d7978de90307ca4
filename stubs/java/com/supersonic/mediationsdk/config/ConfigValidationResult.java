/* Stand-in for the Supersonic mediation SDK config check result (not available here): valid until the first error is set. */
package com.supersonic.mediationsdk.config;

import com.supersonic.mediationsdk.logger.SupersonicError;

public class ConfigValidationResult {
    private boolean mIsValid = true;
    private SupersonicError mSupersonicError = null;

    public boolean isValid() {
        return mIsValid;
    }

    /** Marks the result invalid; the first error given is the one kept. */
    public void setInvalid(SupersonicError error) {
        if (mIsValid) {
            mSupersonicError = error;
        }
        mIsValid = false;
    }

    public SupersonicError getSupersonicError() {
        return mSupersonicError;
    }
}
