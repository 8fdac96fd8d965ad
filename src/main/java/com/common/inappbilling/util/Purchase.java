/*
 * Holds one purchase from the billing service: the raw JSON and signature exactly as received,
 * plus the SKU and token read from that JSON. JSON that does not parse throws JSONException from
 * the constructor.
 */
package com.common.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it.
 */
public class Purchase {
	String mItemType;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.optString("productId");
		// "token" takes precedence over "purchaseToken"; when neither is present, the token is an
		// empty string.
		mToken = o.optString("token", o.optString("purchaseToken"));
		mSignature = signature;
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }
}
