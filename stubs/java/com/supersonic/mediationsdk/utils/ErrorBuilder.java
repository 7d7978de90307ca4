/* Stand-in for the Supersonic mediation SDK error builder (not available here): builds SupersonicError values for bad settings. */
package com.supersonic.mediationsdk.utils;

import com.supersonic.mediationsdk.logger.SupersonicError;

public class ErrorBuilder {
    public static final int ERROR_CODE_INVALID_KEY_VALUE = 506;

    /** reason may be null. */
    public static SupersonicError buildInvalidKeyValueError(String key, String providerName, String reason) {
        String message = providerName + " - " + key + " value is not valid";
        if (reason != null && reason.length() > 0) {
            message += " (" + reason + ")";
        }
        return new SupersonicError(ERROR_CODE_INVALID_KEY_VALUE, message);
    }
}
