package com.meltenia.puzzle.util;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases the account owns, by SKU. */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		// A second purchase with the same SKU replaces the first.
		purchases.put(purchase.getSku(), purchase);
	}
}
