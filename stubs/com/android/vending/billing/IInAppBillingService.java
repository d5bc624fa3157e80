/* Stand-in for the store's billing service interface (v3), in-process: the calls that the helper makes. */
package com.android.vending.billing;

import android.os.*;

public interface IInAppBillingService extends IInterface {

	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		public Stub(){
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts the local interface only: a remote binder gives null, not an AIDL proxy, and null
		 * throws.
		 */
		public static IInAppBillingService asInterface(IBinder binder){
			return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder(){
			return this;
		}
	}
}
