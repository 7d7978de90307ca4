/*
 * Keeps the Flurry provider's settings in the inherited JSON settings object behind one lazily
 * created instance. It gives the mediation base class the lists of mandatory and optional keys and
 * the check for each key. Getters and setters read and write string values under the key
 * constants, and the adapter reads them during init, fetch and show.
 */
package com.supersonic.adapters.flurry;

import android.text.TextUtils;

import com.supersonic.mediationsdk.config.AbstractAdapterConfig;
import com.supersonic.mediationsdk.config.ConfigValidationResult;
import com.supersonic.mediationsdk.utils.ErrorBuilder;
import com.supersonic.mediationsdk.utils.SupersonicUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryConfig extends AbstractAdapterConfig {

    //keys in json object
    public static final String KEY_API_KEY = "apiKey";
    public static final String KEY_AD_SPACE = "adSpace";
    public static final String KEY_TEST_MODE = "testMode";

    public static final String PROVIDER_NAME = "Flurry";

    private static FlurryConfig mInstance = null;

    private FlurryConfig() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance; every getter and setter
     * works on that instance's mJsonSettings.
     */
    public static synchronized FlurryConfig getConfigObj() {
        if (mInstance == null) {
            mInstance = new FlurryConfig();
        }
        return mInstance;
    }

    public String getApiKey(){
       return SupersonicUtils.get(mJsonSettings, KEY_API_KEY);
    }

    public String getAdSpace(){
        return SupersonicUtils.get(mJsonSettings, KEY_AD_SPACE);
    }

    public boolean isEnabledTestMode() {

        // Null or empty means test mode is off. Otherwise Boolean.valueOf is true only for "true"
        // in any letter case, so "yes" or "1" also read as false.
        String enabledTestMode = SupersonicUtils.get(mJsonSettings, KEY_TEST_MODE);
        return TextUtils.isEmpty(enabledTestMode) ? false : Boolean.valueOf(enabledTestMode);
    }

    int getMaxVideos() {
        return getMaxVideosToPresent();
    }

    int getMaxVideosPerIteration() {
        return getMaxVideosPerIterationToPresent();
    }

    //API
    public void setApiKey(String apiKey) {
        SupersonicUtils.put(mJsonSettings, KEY_API_KEY, apiKey);
    }

    public void setAdSpace(String adSpace) {
        SupersonicUtils.put(mJsonSettings, KEY_AD_SPACE, adSpace);
    }

    public void setTestMode(boolean testMode) {
        // Stored as the string "true" or "false", the text form that isEnabledTestMode parses and
        // validateOptionalField casts to.
        SupersonicUtils.put(mJsonSettings, KEY_TEST_MODE, String.valueOf(testMode));
    }

    @Override
    protected String getProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * apiKey and adSpace must both be present, and validateMandatoryField checks each of them.
     */
    @Override
    protected ArrayList<String> initializeMandatoryFields() {
        ArrayList<String> tempMandatories = new ArrayList<>();
        tempMandatories.add(KEY_API_KEY);
        tempMandatories.add(KEY_AD_SPACE);
        return tempMandatories;
    }

    @Override
    protected ArrayList<String> initializeOptionalFields() {
        // maxVideosPerIteration is listed here, but validateOptionalField has no branch for it, so
        // its value passes without a check.
        ArrayList<String> tempOptionals = new ArrayList<>();
        tempOptionals.add("maxVideosPerSession");
        tempOptionals.add("maxVideosPerIteration");
        tempOptionals.add(KEY_TEST_MODE);

        return tempOptionals;
    }

    @Override
    protected void validateOptionalField(JSONObject providerConfig, String key, ConfigValidationResult validationResult) {
        try{
            if ("maxVideosPerSession".equals(key)){
                // getInt throws JSONException on a value that is neither a number nor a numeric
                // string, which lands in the catch and marks the key invalid.
                int maxVideoPerSession = providerConfig.getInt(key);
                validateMaxVideos(maxVideoPerSession, validationResult);
            }else if (KEY_TEST_MODE.equals(key)) {
                // The cast needs a JSON string. A boolean true here throws ClassCastException,
                // which the Throwable branch catches, so only "true" or "false" written as text
                // can pass.
                String enabledTestMode = (String)providerConfig.get(key);
                validateTestMode(enabledTestMode, validationResult);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(), null));
        } catch (Throwable t) {
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(), null));
        }
    }

    @Override
    protected void validateMandatoryField(JSONObject providerConfig, String key, ConfigValidationResult validationResult) {

        try{
            // get throws JSONException when the key is missing, and the cast rejects non-string
            // values such as numbers; both mark the key invalid instead of propagating.
            String value = (String)providerConfig.get(key);
            if (KEY_API_KEY.equals(key)){
                validateApiKey(value, validationResult);
            }else if (KEY_AD_SPACE.equals(key)) {
                validateAdSpace(value, validationResult);
            }
        }catch (JSONException e) {
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(), null));
            e.printStackTrace();
        } catch (Throwable t){
            validationResult.setInvalid(ErrorBuilder.buildInvalidKeyValueError(key, getProviderName(), null));
        }

    }


    /**
     * No checks across fields are made once the single keys have been validated.
     */
    @Override
    protected void adapterPostValidation(JSONObject providerConfig, ConfigValidationResult configValidationResult) {
    }

    private void validateTestMode(String value, ConfigValidationResult validationResult) {
        // should be true\false
        validateBoolean(KEY_TEST_MODE, value, validationResult);
    }

    private void validateApiKey(String value, ConfigValidationResult validationResult) {
        // not null or empty
        validateNonEmptyString(KEY_API_KEY, value, validationResult);
    }

    private void validateAdSpace(String value, ConfigValidationResult validationResult) {
        // not null or empty
        validateNonEmptyString(KEY_AD_SPACE, value, validationResult);
    }
}
