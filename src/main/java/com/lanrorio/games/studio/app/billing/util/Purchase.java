/*
 * Wraps one purchase's JSON; the constructor throws on text that is not JSON, and each getter
 * gives an empty string for a missing field.
 */
package com.lanrorio.games.studio.app.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final JSONObject json;

	public Purchase(String json) throws JSONException {
		this.json = new JSONObject(json);
	}

	public String getSku(){
		return json.optString("productId");
	}

	public String getDeveloperPayload(){
		return json.optString("developerPayload");
	}

	public String getToken(){
		return json.optString("purchaseToken");
	}
}
