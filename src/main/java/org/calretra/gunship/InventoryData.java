/*
 * Holds the two result maps that InventoryQueryTask fills on its worker thread and then hands to
 * the listener.
 */
package org.calretra.gunship;

import java.util.HashMap;
import java.util.Map;

/**
 * What the inventory query found: product details and owned purchases, each keyed by sku.
 */
final class InventoryData {
	final Map<String, SkuDetails> detailsMap = new HashMap<String, SkuDetails>();
	final Map<String, Progress> purchaseMap = new HashMap<String, Progress>();
}
