/*
 * Wraps one product's JSON from the store's details list; bad JSON throws in the constructor, and
 * missing fields read as empty strings.
 */
package com.lanrorio.games.studio.app.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private final JSONObject json;

	public SkuDetails(String json) throws JSONException {
		this.json = new JSONObject(json);
	}

	public String getSku(){
		return json.optString("productId");
	}

	public String getTitle(){
		return json.optString("title");
	}

	public String getPrice(){
		return json.optString("price");
	}
}
