/* Stand-in for the Google Play licensing library (not available here): nothing is ever stored, so it only keeps what it is built from. */
package com.google.android.vending.licensing;

public class AESObfuscator {

    private final byte[] mSalt;
    private final String mApplicationId;
    private final String mDeviceId;

    /**
     * Unlike the licensing library, this stub derives no AES key; the arguments are only kept.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        mSalt = salt != null ? salt.clone() : new byte[0];
        mApplicationId = applicationId;
        mDeviceId = deviceId;
    }
}
