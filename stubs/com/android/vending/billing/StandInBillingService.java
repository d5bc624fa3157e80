/* Stand-in for the store's billing service, unpaid: it offers the products that its user lists, owns
 * nothing (only tests add to `owned`), and its buy screen ends RESULT_CANCELED, RESPONSE_CODE 1. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.*;

public class StandInBillingService extends IInAppBillingService.Stub {

	/** By purchase token: {purchase data, signature}. */
	protected final Map<String, String[]> owned = new LinkedHashMap<>();
	private final Map<String, String> products = new LinkedHashMap<>();
	private final Context context;

	public StandInBillingService(Context context){
		this.context = context;
	}

	public StandInBillingService list(String sku, String title, String price){
		products.put(sku, "{\"productId\":\"" + sku + "\",\"title\":\"" + title + "\",\"price\":\"" + price + "\"}");
		return this;
	}

	/**
	 * Ignores apiVersion, unlike the real service, which answers 3 to one it does not support.
	 */
	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type){
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle){
		Bundle answer = answer(0, "DETAILS_LIST");
		for(String sku : products.keySet()){
			if(skusBundle.getStringArrayList("ITEM_ID_LIST").contains(sku)){
				answer.getStringArrayList("DETAILS_LIST").add(products.get(sku));
			}
		}
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload){
		if(!products.containsKey(sku)){
			return answer(4);
		}
		Bundle answer = answer(0);
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE");
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken){
		Bundle answer = answer(0, "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST");
		for(String[] purchase : owned.values()){
			answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(purchase[0]);
			answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(purchase[1]);
		}
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken){
		return owned.remove(purchaseToken) == null ? 8 : 0;
	}

	private static Bundle answer(int responseCode, String... lists){
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		for(String list : lists){
			answer.putStringArrayList(list, new ArrayList<>());
		}
		return answer;
	}
}
