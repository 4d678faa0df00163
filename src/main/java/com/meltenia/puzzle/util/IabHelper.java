/*
 * Wraps the billing service binder. startSetup binds it and stores the interface in service once
 * connected, and queryInventoryAsync, launchPurchaseFlow and consumeAsync all read that field;
 * before the connection it is null, and each of those calls catches the resulting exception and
 * reports a failure code. A purchase spans two calls: launchPurchaseFlow records a request code
 * and listener, and handleActivityResult, to which the host activity must forward its results,
 * matches that code and reports once. Results carry either the service's response code or one of
 * the negative codes made here. dispose unbinds and clears the shared state.
 */
package com.meltenia.puzzle.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Google Play in-app billing, version 3, for "inapp" items. Listeners are called on the main thread; the
 * asynchronous calls answer from the main looper. Purchases are handed on only when their signature
 * verifies with the public key given here.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Passed as the API version in the support check and in each later service call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes mark failures of the helper's own steps; IabResult counts any code other than
	 * 0 as failure.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context context;
	private final String publicKey;
	/**
	 * Bound to the main looper, so the work posted by queryInventoryAsync and consumeAsync runs on
	 * the main thread after the calling method has returned.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onServiceConnected; cleared on disconnect or by dispose.
	 */
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * These two fields describe the one purchase in flight; a second launch overwrites the first,
	 * and handleActivityResult answers only a matching request code while the listener is set.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, so the binding and package lookups do not hold on to the
		// caller's activity.
		this.context = context.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	/** Binds Play's billing service and reports whether it supports in-app billing v3. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// setPackage pins the bind intent to the Play store package, so no other app's service can
		// answer it.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// Any exception becomes IABHELPER_REMOTE_EXCEPTION, so the listener is still
					// called exactly once.
					response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any non-zero code, including the remote-exception code, gets the not-supported
				// message; service stays set either way.
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Setup successful" : "In-app billing v3 is not supported"));
			}

			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		// The || short-circuits, so bindService is tried only when a service resolves; on either
		// failure code 3 is reported synchronously, and connection is cleared so dispose will not
		// unbind a connection that was never bound.
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	/** Unbinds the billing service; the helper can't be used after this. */
	public void dispose() {
		// Only a connection that bindService accepted is unbound, so a second dispose, or a
		// dispose after failed setup, leaves the context alone.
		if (connection != null)
			context.unbindService(connection);
		connection = null;
		service = null;
		purchaseListener = null;
	}

	/** Reads every owned item; those whose signature does not verify are left out of the inventory. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			public void run() {
				// Starts as success with an empty inventory; a later failure replaces the result
				// but keeps the purchases gathered from earlier pages.
				Inventory inventory = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
				try {
					String continuation = null;
					// Pages through the owned items; a null continuation token ends the loop.
					do {
						Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
						int response = owned.getInt(IInAppBillingService.RESPONSE_CODE);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							result = new IabResult(response, "Error refreshing inventory");
							break;
						}
						ArrayList<String> data = owned.getStringArrayList(IInAppBillingService.INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatures = owned.getStringArrayList(IInAppBillingService.INAPP_DATA_SIGNATURE_LIST);
						// The data and signature lists are parallel: entry i of one belongs with
						// entry i of the other.
						for (int i = 0; i < data.size(); i++) {
							// Inventory keys by SKU, so a later verified purchase of the same SKU
							// replaces an earlier one; a JSONException from Purchase ends the
							// whole query in the catch below.
							if (Security.verifyPurchase(publicKey, data.get(i), signatures.get(i)))
								inventory.addPurchase(new Purchase(data.get(i)));
							else
								Log.w(TAG, "Purchase signature verification failed: " + data.get(i));
						}
						// This page's token is sent with the next getPurchases call; the first
						// call sends null.
						continuation = owned.getString(IInAppBillingService.INAPP_CONTINUATION_TOKEN);
					} while (continuation != null);
				} catch (Exception e) {
					// Catches parse errors, a null service and remote failures alike, all as
					// IABHELPER_REMOTE_EXCEPTION.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				// Called once per query, with whatever inventory was gathered, even on failure.
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	/**
	 * Starts the store's purchase screen for sku; its answer comes back through handleActivityResult
	 * with requestCode. A failure to start goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		try {
			Bundle answer = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = answer.getInt(IInAppBillingService.RESPONSE_CODE);
			// A refused buy intent is reported without touching the stored request code or
			// listener.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			PendingIntent buyIntent = answer.getParcelable(IInAppBillingService.BUY_INTENT);
			// Stored before the screen starts, because its answer arrives later in
			// handleActivityResult, which needs both.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Clears the listener so that a later activity result with this code is not reported
			// again after this failure.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Purchase flow not started: " + e), null);
		}
	}

	/** Hands the store screen's answer to the purchase listener: cancel, error, or a verified purchase. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the listener into a local and clears the field before reporting, so each launch is
		// answered at most once, even if the listener starts another purchase.
		OnIabPurchaseFinishedListener listener = purchaseListener;
		if (requestCode != purchaseRequestCode || listener == null)
			return;
		purchaseListener = null;
		// A missing result intent counts as a bad response, while an intent without RESPONSE_CODE
		// counts as OK (0).
		int response = data == null ? IABHELPER_BAD_RESPONSE
				: data.getIntExtra(IInAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Cancel wins over any code. Another non-OK result code becomes -1006 only when the intent
		// claimed success, so an error code from the intent is kept. Example: RESULT_OK with data
		// null gives -1002.
		if (resultCode == Activity.RESULT_CANCELED)
			response = IABHELPER_USER_CANCELLED;
		else if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
			response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed"), null);
			return;
		}
		String purchaseData = data.getStringExtra(IInAppBillingService.INAPP_PURCHASE_DATA);
		String signature = data.getStringExtra(IInAppBillingService.INAPP_DATA_SIGNATURE);
		// A missing data or signature extra fails like a bad signature, with -1003.
		if (purchaseData == null || signature == null || !Security.verifyPurchase(publicKey, purchaseData, signature)) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed"), null);
			return;
		}
		Purchase purchase;
		// Data that verifies but is not valid JSON is reported as -1002.
		try {
			purchase = new Purchase(purchaseData);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data: " + e), null);
			return;
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	/** Consumes an owned purchase so that it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Posted to the main looper, so consumeAsync returns before the service is called.
		handler.post(new Runnable() {
			public void run() {
				int response;
				try {
					// Any exception, including a null service, gives -1001.
					response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The listener gets back the same Purchase object it passed in, whatever the
				// outcome.
				listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
						? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku()));
			}
		});
	}
}
