package com.Evsalix.LiveBible.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item offered by the store (SKU details JSON).
 */
public class SkuDetails {

	final String mItemType;
	final String mSku;
	final String mType;
	final String mPrice;
	final String mTitle;
	final String mDescription;
	final String mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this(null, jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mItemType = itemType != null ? itemType : mType;
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
