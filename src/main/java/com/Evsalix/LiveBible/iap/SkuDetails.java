/*
 * Reads one store item from its JSON text; malformed JSON throws JSONException, and missing fields
 * become empty strings.
 */
package com.Evsalix.LiveBible.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item offered by the store (SKU details JSON).
 */
public class SkuDetails {

	final String mItemType;
	final String mSku;
	final String mPrice;
	final String mTitle;
	final String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this(null, jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		// A type passed in wins over the JSON "type" field; the one-argument constructor passes
		// null, so it always uses the JSON value, which is empty when absent.
		mItemType = itemType != null ? itemType : o.optString("type");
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

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
