/*
 * Collects the results of an inventory query in two maps keyed by SKU. Adding an entry whose SKU
 * is already present replaces the earlier one, and a lookup of an unknown SKU returns null.
 */
package com.Evsalix.LiveBible.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the SKU details returned by an inventory query.
 */
public class Inventory {

	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		// A fresh list, in no set order.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	public void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
