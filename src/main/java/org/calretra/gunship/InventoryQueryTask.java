/*
 * Runs a two-step billing inventory query: owned purchases first, then product details, stopping
 * at the first nonzero response code. Both steps fill one InventoryData. An ErrorInfo starts as
 * success and is replaced on a failed step or on a remote or JSON exception. When the work is done
 * the helper's async state is ended, and the listener gets both on the handler's thread, but only
 * if the helper is not disposed.
 */
package org.calretra.gunship;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the owned purchases and the details of the given products on its own thread, then
 * reports to the listener through the handler, unless the helper was disposed of meanwhile.
 */
final class InventoryQueryTask implements Runnable {
	final BillingHelper helper;
	final List skus;
	final ActivityListener listener;
	final Handler handler;
	/** Read here on the caller's thread, since disposing clears helper.context. */
	final String packageName;

	InventoryQueryTask(BillingHelper billingHelper, List skuList, ActivityListener inventoryListener,
			Handler resultHandler) {
		this.helper = billingHelper;
		this.skus = skuList;
		this.listener = inventoryListener;
		this.handler = resultHandler;
		this.packageName = billingHelper.context.getPackageName();
	}

	@Override
	public void run() {
		// Stays the result only when both queries return 0.
		ErrorInfo result = new ErrorInfo(0, "Inventory refresh successful.");
		final InventoryData inventory = new InventoryData();
		// Read once, so both queries use the same service reference.
		IInAppBillingService service = helper.service;
		try {
			int response = queryPurchases(service, inventory);
			if (response != 0) {
				result = new ErrorInfo(response, "Error refreshing inventory (querying owned items).");
			} else {
				// Details are queried only after purchases succeed, so a purchase failure leaves
				// detailsMap empty.
				response = querySkuDetails(service, inventory);
				if (response != 0) {
					result = new ErrorInfo(response, "Error refreshing inventory (querying prices of items).");
				}
			}
		} catch (RemoteException e) {
			// After an exception, the maps keep whatever was already put into them. The codes
			// -1001 and -1002 are set here, and -1002 is also used for malformed bundles.
			result = new ErrorInfo(-1001, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			result = new ErrorInfo(-1002, "Error parsing JSON response while refreshing inventory.");
		}

		// Runs on success and on both caught failures, before the disposed check.
		helper.endAsync();

		// A disposed helper drops the result, and the listener is never told.
		if (!helper.disposed) {
			// The anonymous Runnable needs an effectively final copy of result.
			final ErrorInfo finalResult = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInventoryFinished(finalResult, inventory);
				}
			});
		}
	}

	/**
	 * Puts every owned purchase into purchaseMap, following continuation tokens. Returns the
	 * service's response code, or -1002 for a bundle without the purchase lists.
	 */
	private int queryPurchases(IInAppBillingService service, InventoryData inventory)
			throws RemoteException, JSONException {
		String continueToken = null;
		do {
			helper.logDebug("Calling getPurchases with continuation token: " + continueToken);
			// The first call passes a null token; each later call passes the token from the
			// previous page.
			Bundle owned = service.getPurchases(3, packageName, "inapp", continueToken);
			int response = helper.responseCode(owned);
			if (response != 0) {
				helper.logDebug("getPurchases() failed: " + BillingHelper.describeResponse(response));
				return response;
			}
			// The item list is required here, although only the data and signature lists are read.
			if (!owned.containsKey("INAPP_PURCHASE_ITEM_LIST")
					|| !owned.containsKey("INAPP_PURCHASE_DATA_LIST")
					|| !owned.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				helper.logError("Bundle returned from getPurchases() doesn't contain required fields.");
				return -1002;
			}
			ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature at the same index belong together. A later purchase with the same
			// sku replaces the earlier one, and malformed data throws JSONException out to run.
			for (int i = 0; i < dataList.size(); i++) {
				Progress purchase = new Progress("inapp", dataList.get(i), signatureList.get(i));
				inventory.purchaseMap.put(purchase.sku, purchase);
			}
			// A missing or empty token ends the loop after this page.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return 0;
	}

	/**
	 * Puts the details of each queried product into detailsMap under its productId. Returns the
	 * service's response code, or -1002 for a bundle with neither a code nor a details list.
	 */
	private int querySkuDetails(IInAppBillingService service, InventoryData inventory)
			throws RemoteException, JSONException {
		ArrayList<String> skuList = new ArrayList<String>();
		// Elements of the raw list must be Strings, or the cast throws ClassCastException.
		for (Object sku : skus) {
			skuList.add((String) sku);
		}
		// No skus means no service call, and the step counts as success.
		if (skuList.isEmpty()) {
			return 0;
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skuList);
		Bundle details = service.getSkuDetails(3, packageName, "inapp", query);
		// The response code is checked only when the details list is missing, so any bundle that
		// has the list counts as success.
		if (!details.containsKey("DETAILS_LIST")) {
			int response = helper.responseCode(details);
			if (response != 0) {
				helper.logDebug("getSkuDetails() failed: " + BillingHelper.describeResponse(response));
				return response;
			}
			helper.logError("getSkuDetails() returned a bundle with neither an error nor a detail list.");
			return -1002;
		}
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			// Entries are keyed by their own productId, not by the requested sku, and a later
			// entry with the same productId overwrites.
			SkuDetails product = new SkuDetails(new JSONObject(json).optString("productId"), json);
			inventory.detailsMap.put(product.productId, product);
		}
		return 0;
	}
}
