/* Stand-in for the Google Analytics hit builders: build() gives the map of what was set. */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike Google Analytics, whose built hits use protocol keys such as &t, this stub keys each hit
 * by plain names like type and transactionId.
 */
public class HitBuilders {
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> hit = new TreeMap<String, String>();

		HitBuilder(String type) {
			hit.put("type", type);
		}

		@SuppressWarnings("unchecked")
		T set(String name, Object value) {
			hit.put(name, String.valueOf(value));
			return (T) this;
		}

		public Map<String, String> build() {
			return new TreeMap<String, String>(hit);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			super("screenview");
		}
	}

	public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
		public TransactionBuilder() {
			super("transaction");
		}

		public TransactionBuilder setTransactionId(String id) { return set("transactionId", id); }
		public TransactionBuilder setAffiliation(String affiliation) { return set("affiliation", affiliation); }
		public TransactionBuilder setRevenue(double revenue) { return set("revenue", revenue); }
		public TransactionBuilder setTax(double tax) { return set("tax", tax); }
		public TransactionBuilder setShipping(double shipping) { return set("shipping", shipping); }
		public TransactionBuilder setCurrencyCode(String code) { return set("currency", code); }
	}

	public static class ItemBuilder extends HitBuilder<ItemBuilder> {
		public ItemBuilder() {
			super("item");
		}

		public ItemBuilder setTransactionId(String id) { return set("transactionId", id); }
		public ItemBuilder setName(String name) { return set("name", name); }
		public ItemBuilder setSku(String sku) { return set("sku", sku); }
		public ItemBuilder setCategory(String category) { return set("category", category); }
		public ItemBuilder setPrice(double price) { return set("price", price); }
		public ItemBuilder setQuantity(long quantity) { return set("quantity", quantity); }
		public ItemBuilder setCurrencyCode(String code) { return set("currency", code); }
	}
}
