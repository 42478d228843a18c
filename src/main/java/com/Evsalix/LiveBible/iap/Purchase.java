package com.Evsalix.LiveBible.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it (INAPP_PURCHASE_DATA JSON).
 */
public class Purchase {

	final String mItemType;
	final String mOriginalJson;
	final String mOrderId;
	final String mSku;
	final long mPurchaseTime;
	final int mPurchaseState;
	final String mDeveloperPayload;
	final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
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

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
