/*
 * Stand-in for Google Play's billing service (not rebuilt): it supports billing v3 for "inapp", owns
 * nothing unless a test's own call to own() gives it an item, answers getBuyIntent with an intent for
 * the store's purchase screen (the host gives that screen's answer back through onActivityResult), and
 * consumes only what it owns.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class PlayBillingService extends IInAppBillingService.Stub {
	private final Context context;
	private final ArrayList<String> skus = new ArrayList<String>();
	private final ArrayList<String> tokens = new ArrayList<String>();
	private final ArrayList<String> data = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();

	public PlayBillingService(Context context) {
		this.context = context;
	}

	/** Gives the account an owned item: its purchase JSON and that JSON's signature. */
	public void own(String purchaseData, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseData);
		skus.add(purchase.getString("productId"));
		tokens.add(purchase.optString("purchaseToken"));
		data.add(purchaseData);
		signatures.add(signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" gets 0 here, while the real store also answers 0 for "subs" where
		// subscriptions are supported.
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = new Bundle();
		// Always 0 here, even for an owned sku, where the real store answers 7.
		answer.putInt(RESPONSE_CODE, 0);
		answer.putParcelable(BUY_INTENT, PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, 0);
		answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>(skus));
		answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(data));
		answer.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, new ArrayList<String>(signatures));
		return answer;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int i = purchaseToken == null ? -1 : tokens.indexOf(purchaseToken);
		if (i < 0)
			return 8;
		skus.remove(i);
		tokens.remove(i);
		data.remove(i);
		signatures.remove(i);
		return 0;
	}
}
