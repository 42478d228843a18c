/*
 * Reads one purchase from its JSON text; malformed JSON throws JSONException, and missing fields
 * become empty strings or 0.
 */
package com.Evsalix.LiveBible.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it (INAPP_PURCHASE_DATA JSON).
 */
public class Purchase {

	final String mItemType;
	final String mSku;
	final long mPurchaseTime;
	final int mPurchaseState;
	final String mToken;

	/**
	 * The item type is not read from the JSON; the caller supplies it.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		// The token comes from "token" when present, otherwise from "purchaseToken", and is empty
		// when neither exists.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getToken() {
		return mToken;
	}
}
