/*
 * Stand-in for Google Play's in-app billing service interface (version 3), which Play generates from its
 * AIDL: only the calls IabHelper makes, the Bundle keys of its answers, and a Stub binder that finds a
 * local implementation (the stand-in has no remote proxy).
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	String RESPONSE_CODE = "RESPONSE_CODE";
	String BUY_INTENT = "BUY_INTENT";
	String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder binder) {
			// A binder with no local interface gives null here, where Play's generated Stub wraps
			// it in a remote proxy.
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
