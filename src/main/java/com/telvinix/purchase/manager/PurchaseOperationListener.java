package com.telvinix.purchase.manager;

import com.telvinix.message.PurchaseMessage;

/**
 * Told of each purchase result that PurchaseManager reports.
 */
public interface PurchaseOperationListener {
	/**
	 * MainActivity forwards each message to TelvinixTools.processPurchaseMessage.
	 */
	void OnPurchaseOperationComplete(PurchaseMessage message);
}
