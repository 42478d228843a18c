/*
 * Holds a purchase's SKU, type and time as Gson-exposed fields. From these it derives whether the
 * purchase is a subscription and how many days it has left.
 */
package com.Evsalix.LiveBible.iap;

import com.google.gson.annotations.Expose;

import java.util.concurrent.TimeUnit;

/**
 * A purchase kept in subscribe.dat. One-time items (donations, starter) never expire.
 */
public class SubscribeInfo {

	public static final String ITEM_TYPE_SUBS = "subs";
	private static final int SUBSCRIPTION_DAYS = 365;

	@Expose
	public String sku;
	@Expose
	public String type;
	@Expose
	public long purchaseTime;

	public SubscribeInfo() {
	}

	public static SubscribeInfo fromPurchase(Purchase purchase) {
		SubscribeInfo info = new SubscribeInfo();
		info.sku = purchase.getSku();
		info.type = purchase.getItemType();
		info.purchaseTime = purchase.getPurchaseTime();
		return info;
	}

	public boolean isSubscription() {
		return ITEM_TYPE_SUBS.equals(type);
	}

	public boolean isTestSku() {
		return sku != null && sku.startsWith("android.test.");
	}

	public int daysRemaining() {
		if (!isSubscription()) {
			return Integer.MAX_VALUE;
		}
		// Counts whole days since purchase, truncated: 10.5 days gives 10, so 355 days remain.
		// After 365 days or more the result is 0.
		long elapsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - purchaseTime);
		return (int) Math.max(0, SUBSCRIPTION_DAYS - elapsed);
	}
}
