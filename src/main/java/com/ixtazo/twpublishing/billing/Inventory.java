/*
 * Maps each SKU to its purchase. IabHelper's query fills it through the package-private
 * addPurchase, and callers read it through getPurchase; there is one entry per SKU, and the last
 * one added wins.
 */
package com.ixtazo.twpublishing.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the store reports as owned, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/** Returns null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
