/* Stand-in for the Supersonic mediation SDK adapter settings base (not available here): keeps an adapter's settings in a
 * JSONObject and checks them: mandatory keys must be present and pass the adapter's check, optional keys are checked only
 * when present. */
package com.supersonic.mediationsdk.config;

import com.supersonic.mediationsdk.logger.SupersonicLogger;
import com.supersonic.mediationsdk.utils.ErrorBuilder;

import org.json.JSONObject;

import java.util.ArrayList;

public abstract class AbstractAdapterConfig {
    private static final String KEY_MAX_VIDEOS = "maxVideosPerSession";
    private static final String KEY_MAX_VIDEOS_PER_ITERATION = "maxVideosPerIteration";

    protected JSONObject mJsonSettings = new JSONObject();

    protected abstract String getProviderName();

    protected abstract ArrayList<String> initializeMandatoryFields();

    protected abstract ArrayList<String> initializeOptionalFields();

    protected abstract void validateMandatoryField(JSONObject providerConfig, String key, ConfigValidationResult validationResult);

    protected abstract void validateOptionalField(JSONObject providerConfig, String key, ConfigValidationResult validationResult);

    protected abstract void adapterPostValidation(JSONObject providerConfig, ConfigValidationResult validationResult);

    /** Checks every mandatory key, then the optional keys that are set, then the adapter's own last check. */
    public ConfigValidationResult isConfigValid() {
        ConfigValidationResult result = new ConfigValidationResult();

        for (String key : initializeMandatoryFields()) {
            if (!mJsonSettings.has(key) || mJsonSettings.isNull(key)) {
                result.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(), "missing"));
            } else {
                validateMandatoryField(mJsonSettings, key, result);
            }
        }

        for (String key : initializeOptionalFields()) {
            if (mJsonSettings.has(key)) {
                validateOptionalField(mJsonSettings, key, result);
            }
        }

        if (result.isValid()) {
            adapterPostValidation(mJsonSettings, result);
        }

        if (!result.isValid()) {
            SupersonicLogger.log(SupersonicLogger.SupersonicTag.ADAPTER_API,
                    getProviderName() + " settings are not valid: " + result.getSupersonicError(), 3);
        }
        return result;
    }

    /** Runs the optional-field check on the given keys that are set. */
    public ConfigValidationResult validateOptionalKeys(ArrayList<String> keys) {
        ConfigValidationResult result = new ConfigValidationResult();
        for (String key : keys) {
            if (mJsonSettings.has(key)) {
                validateOptionalField(mJsonSettings, key, result);
            }
        }
        if (!result.isValid()) {
            SupersonicLogger.log(SupersonicLogger.SupersonicTag.ADAPTER_API,
                    getProviderName() + " " + keys + " not valid: " + result.getSupersonicError(), 3);
        }
        return result;
    }

    /** maxVideosPerSession, or no limit (Integer.MAX_VALUE) when it is not set. */
    protected int getMaxVideosToPresent() {
        return mJsonSettings.optInt(KEY_MAX_VIDEOS, Integer.MAX_VALUE);
    }

    /** maxVideosPerIteration, or no limit (Integer.MAX_VALUE) when it is not set. */
    protected int getMaxVideosPerIterationToPresent() {
        return mJsonSettings.optInt(KEY_MAX_VIDEOS_PER_ITERATION, Integer.MAX_VALUE);
    }

    /** The video limit must be at least 1. */
    protected void validateMaxVideos(int maxVideos, ConfigValidationResult validationResult) {
        if (maxVideos < 1) {
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(KEY_MAX_VIDEOS, getProviderName(),
                    "must be at least 1, was " + maxVideos));
        }
    }

    /** The value must read "true" or "false" (any letter case). */
    protected void validateBoolean(String key, String value, ConfigValidationResult validationResult) {
        if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) {
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(),
                    "must be true or false, was " + value));
        }
    }

    /** The value must be set and hold more than blanks. */
    protected void validateNonEmptyString(String key, String value, ConfigValidationResult validationResult) {
        if (value == null || value.trim().length() == 0) {
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(), "empty"));
        }
    }
}
