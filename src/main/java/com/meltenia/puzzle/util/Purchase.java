/*
 * Parses the purchase JSON once in the constructor into four final strings; optString turns an
 * absent field into an empty string, so only malformed JSON throws.
 */
package com.meltenia.puzzle.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase, parsed from the purchase JSON that the billing service signs. */
public class Purchase {
	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final String token;

	public Purchase(String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		orderId = json.optString("orderId");
		sku = json.optString("productId");
		developerPayload = json.optString("developerPayload");
		// Takes "token" when present and otherwise "purchaseToken"; with neither, the token is
		// empty.
		token = json.optString("token", json.optString("purchaseToken"));
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getToken() {
		return token;
	}
}
