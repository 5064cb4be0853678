/*
 * Parses a purchase JSON string once, at construction, into the sku and state fields, and keeps
 * the raw string and the signature alongside.
 */
package org.calretra.gunship;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase JSON and its signature. count is the
 * purchase state (0 purchased, 1 cancelled, 2 refunded).
 */
final class Progress {
	final String itemType;
	final String sku;
	final int count;
	final String originalJson;
	final String signature;

	/**
	 * Malformed JSON makes the constructor throw JSONException.
	 */
	Progress(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		this.originalJson = jsonPurchaseInfo;
		final JSONObject o = new JSONObject(originalJson);
		// A missing productId or purchaseState does not throw; only text that is not a JSON object
		// does. A missing state reads as 0.
		sku = o.optString("productId");
		count = o.optInt("purchaseState");
		this.signature = signature;
	}

	@Override
	public String toString() {
		return "Progress(type:" + itemType + "):" + originalJson;
	}
}
