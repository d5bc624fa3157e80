/*
 * Maps SKUs to product details and to owned purchases; IabHelper fills the package-visible maps,
 * and an absent SKU gives null.
 */
package com.lanrorio.games.studio.app.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	final Map<String, SkuDetails> skuDetails = new HashMap<>();
	final Map<String, Purchase> purchases = new HashMap<>();

	public SkuDetails getSkuDetails(String sku){
		return skuDetails.get(sku);
	}

	public Purchase getPurchase(String sku){
		return purchases.get(sku);
	}
}
