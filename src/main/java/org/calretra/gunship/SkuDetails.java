/*
 * Holds one product's details parsed from a JSON string, and keeps the raw JSON for toString.
 */
package org.calretra.gunship;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the detailed information of a product including
 * pricing.
 */
public final class SkuDetails {
	String	sku;
	String	type;
	String	price;
	String	title;
	String	description;
	String	productId;
	String	json;

	public SkuDetails(final String sku, final String json)
			throws JSONException {
		this.sku = sku;
		this.json = json;
		final JSONObject o = new JSONObject(this.json);
		// optString gives an empty string for a missing key, so these fields are never null; only
		// malformed JSON throws, from the JSONObject constructor.
		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}
	
	@Override
	public final String toString() {
		return "SkuDetails:" + json;
	}

}
