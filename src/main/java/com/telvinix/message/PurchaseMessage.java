package com.telvinix.message;

import com.telvinix.diag.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object, which represent message with purchase data from plugins or managers. 
 * PurchaseMessage object can be created empty via {@link #create()} or parsed from JSON object.
 */
public class PurchaseMessage {
	
	/** Log TAG for this class. */
    public static final String TAG = "TelvinixPurchaseMessage";
    
    /**
     * JSON keys read by the parsing constructor; each one must be present, or parsing fails and
     * create(JSONObject) returns null.
     */
    private static final String PURCHASE_MESSAGE_FIELD_SKU          = "SKU";
    private static final String PURCHASE_MESSAGE_FIELD_BILLING      = "Billing";
    private static final String PURCHASE_MESSAGE_FIELD_TITLE        = "Title";
    private static final String PURCHASE_MESSAGE_FIELD_DESCRIPTION  = "Description";
    private static final String PURCHASE_MESSAGE_FIELD_PRICE        = "Price";
    private static final String PURCHASE_MESSAGE_FIELD_PRICE_AMOUNT = "PriceAmount";
    private static final String PURCHASE_MESSAGE_FIELD_CURRENCY_CODE = "CurrencyCode";
    private static final String PURCHASE_MESSAGE_FIELD_DATA         = "Data";
    private static final String PURCHASE_MESSAGE_FIELD_SIGNATURE    = "Signature";
    private static final String PURCHASE_MESSAGE_FIELD_ERROR_CODE   = "ErrorCode";
    private static final String PURCHASE_MESSAGE_FIELD_ERROR_MESSAGE= "ErrorMessage";
    
    /**
     * Only these two billing names count as recognized; any other value, including the empty
     * default, makes isSuccessful() false.
     */
    private static final String PURCHASE_MESSAGE_BILLING_GPLAY_V3   = "GooglePlayV3";
    private static final String PURCHASE_MESSAGE_BILLING_THUMZAP    = "Thumzap";
    
    /**
     * Not read anywhere in this class; success is checked against a literal 0 in isSuccessful().
     */
    private static final int PURCHASE_MANAGER_GPLAY_CODE_SUCCESS = 0;
	
	private String mBillingName;
	private String mId;
	private String mTitle;
	private String mDescription;
	private String mPrice;
	private String mPriceAmount;
	private String mCurrencyCode;
	private String mData;
	private String mSignature;
	private int mErrorCode;
	private String mErrorMessage;
	
	/**
	 * Every string field starts as "" rather than null, so getters and toString on an empty
	 * message never yield null. The error code starts at 0, which reads as "no error".
	 */
	private PurchaseMessage(){
		mBillingName = "";
		mId = "";
		mTitle = "";
		mDescription = "";
		mPrice = "";
		mPriceAmount = "";
		mCurrencyCode = "";
		mData = "";
		mSignature = "";
		mErrorCode = 0;
		mErrorMessage = "";
	}
	
	/**
	 * Every field is mandatory: getString/getInt throw JSONException on a missing key, and getInt
	 * also throws if ErrorCode is not numeric. The exception propagates to create(JSONObject),
	 * which turns it into null.
	 */
	private PurchaseMessage(JSONObject purchase) throws JSONException {
		mId = purchase.getString(PURCHASE_MESSAGE_FIELD_SKU);
		mBillingName        = purchase.getString(PURCHASE_MESSAGE_FIELD_BILLING);
		mTitle        = purchase.getString(PURCHASE_MESSAGE_FIELD_TITLE);
		mDescription  = purchase.getString(PURCHASE_MESSAGE_FIELD_DESCRIPTION);
		mPrice        = purchase.getString(PURCHASE_MESSAGE_FIELD_PRICE);
		mPriceAmount  = purchase.getString(PURCHASE_MESSAGE_FIELD_PRICE_AMOUNT);
		mCurrencyCode = purchase.getString(PURCHASE_MESSAGE_FIELD_CURRENCY_CODE);
		mData         = purchase.getString(PURCHASE_MESSAGE_FIELD_DATA);
		mSignature    = purchase.getString(PURCHASE_MESSAGE_FIELD_SIGNATURE);
		mErrorMessage = purchase.getString(PURCHASE_MESSAGE_FIELD_ERROR_MESSAGE);
		mErrorCode    = purchase.getInt(PURCHASE_MESSAGE_FIELD_ERROR_CODE);
	}
	
	/** Creates empty PurchaseMessage object.
	 * 
	 * @return PurchaseMessage Newly created PurchaseMessage object.
	 */
	public static PurchaseMessage create() {
		return new PurchaseMessage();
	}
	
	/** Creates purchase message from JSON object. If error occurs, null returns.
	 * 
	 * @param purchase JSON message.
	 * @return {@link PurchaseMessage} object. In error case it's null.
	 */
	public static PurchaseMessage create(JSONObject purchase) {
		// Stays null if the constructor throws, so callers must null-check the result.
		PurchaseMessage purchaseMessage = null;
		try {
			purchaseMessage = new PurchaseMessage(purchase);
		} catch (JSONException e) {
			// This dereferences purchase, so a null argument ends in NullPointerException rather
			// than a null return.
			Log.e(TAG, "Can't build purchase message: " + purchase.toString());
			e.printStackTrace();
		}
		return purchaseMessage;
	}
	
	/** Returns purchases ID.
	 * 
	 * @return ID of purchase
	 */
	public String getId () {
		return mId;
	}
	
	/** Returns title of purchases.
	 * 
	 * @return Title of purchase
	 */
	public String getTitle () {
		return mTitle;
	}
	
	/** Returns description of purchase.
	 * 
	 * @return Description of purchase
	 */
	public String getDescription () {
		return mDescription;
	}
	
	/** Returns price of purchase with currency.
	 * 
	 * @return Price of purchase with currency. 
	 */
	public String getPrice () {
		return mPrice;
	}
	
	/** Returns only price amount in purchase.
	 * 
	 * @return Price amount 
	 */
	public String getPriceAmount () {
		return mPriceAmount;
	}
	
	/** Returns currency code of purchase.
	 * 
	 * @return Currency Code of purchase.
	 */
	public String getCurrencyCode() {
		return mCurrencyCode;
	}
	
	/** Returns signature from purchase.
	 * 
	 * @return Signature of purchase.
	 */
	public String getSignature () {
		return mSignature;
	}
	
	/** Returns information about purchase.
	 * 
	 * @return Information about purchase.
	 */
	public String getData () {
		return mData;
	}
	
	/** Returns error code of purchase process.
	 * 0 - error absent.
	 * 
	 * @return Error code of purchase.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/** Returns extend message about purchase result.
	 * 
	 * @return Error message of purchase.
	 */
	public String getErrorMessage() {
		return mErrorMessage;
	}
	
	/** Returns true if purchase processed via GooglePlayV3 billing.
	 * 
	 * @return True if purchase processed via GooglePlayV3
	 */
	public boolean isGooglePlayV3Purchase() {
		return PURCHASE_MESSAGE_BILLING_GPLAY_V3.equals(mBillingName);
	}
	
	/** Returns true if purchase processed via Thumzap billing.
	 * 
	 * @return True if purchase processed via Thumzap
	 */
	public boolean isThumzapPurchase() {
		return PURCHASE_MESSAGE_BILLING_THUMZAP.equals(mBillingName);
	}
	
	/** Returns true if purchase successful.
	 * 
	 * @return True if purchase successful
	 */
	public boolean isSuccessful() {
		// Both conditions must hold. A message with error code 0 but an unrecognized or empty
		// billing name is not successful, and neither is a recognized billing with a nonzero code.
		return (isGooglePlayV3Purchase() || isThumzapPurchase()) && (0 == getErrorCode());
	}
	
	/** Sets purchase billing name.
	 * Recognized names are PurchaseMessage.PURCHASE_MESSAGE_BILLING_GPLAY_V3 and PurchaseMessage.PURCHASE_MESSAGE_BILLING_THUMZAP
	 * 
	 * @param billing Name of billing.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setBilling(String billing) {
		// Stored as given. Comparison is exact and case-sensitive, so "googleplayv3" is not
		// recognized.
		mBillingName = billing;
		return this;
	}
	
	/** Sets purchase ID.
	 * 
	 * @param idString ID of purchase.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setId (String idString) {
		mId = idString;
		return this;
	}
	
	/** Sets purchase title.
	 * 
	 * @param title Title of purchase.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setTitle (String title) {
		mTitle = title;
		return this;
	}
	
	/** Sets purchase description.
	 * 
	 * @param description Description of purchase.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setDescription (String description) {
		mDescription = description;
		return this;
	}
	
	/** Sets purchase price with currency.
	 * 
	 * @param priceString Price.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setPrice (String priceString) {
		mPrice = priceString;
		return this;
	}
	
	/** Sets purchase price amount.
	 * 
	 * @param priceAmountString Price amount.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setPriceAmount (String priceAmountString) {
		mPriceAmount = priceAmountString;
		return this;
	}
	
	/** Sets purchase currency code.
	 * 
	 * @param currencyCode Currency code.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setCurrencyCode (String currencyCode) {
		mCurrencyCode = currencyCode;
		return this;
	}
	
	/** Sets purchase information signature.
	 * 
	 * @param signatureString Signature of information about purchase.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setSignature (String signatureString) {
		mSignature = signatureString;
		return this;
	}
	
	/** Sets purchase information.
	 * 
	 * @param dataString Information about purchase.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setData (String dataString) {
		mData = dataString;
		return this;
	}
	
	/** Sets error text of purchase process.
	 * 
	 * @param errorMessageString Error text.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setErrorMessage(String errorMessageString) {
		mErrorMessage = errorMessageString;
		return this;
	}
	
	/** Sets error code of purchase process.
	 * 0 - error absent.
	 * 
	 * @param errorCodeInt Error code.
	 * @return PurchaseMessage Reference on changed PurchaseMessage object.
	 */
	public PurchaseMessage setErrorCode(int errorCodeInt) {
		mErrorCode = errorCodeInt;
		return this;
	}
	
	@Override
	public String toString() {
		// Includes Data and Signature verbatim, so logging this string writes the full purchase
		// payload.
		return "Purchase message. Billing: " + mBillingName + ", Purchase ID: " + mId + ", Title: " + mTitle + ", Description: " + mDescription + ", Price: " + mPrice + 
				", Price amount: " + mPriceAmount + ", Currency code: " + mCurrencyCode + ", Data: " + mData + ", Signature: " + mSignature + ", Error code: " + mErrorCode + ", Error message: " + mErrorMessage;
	}
}
