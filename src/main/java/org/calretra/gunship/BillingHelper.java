/*
 * Holds the shared state of one billing session: flags for setup and disposal, the bound service,
 * and the purchase in progress with its listener. Other classes read and write the fields
 * directly. checkNotDisposed and checkSetupDone guard operations, and startAsync and endAsync
 * bracket the inventory query and the purchase flow. handleActivityResult turns the purchase
 * activity's result into an ErrorInfo and an optional Progress for the listener. A response code
 * of 0 means success; negative codes from -1001 are the helper's own.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

/**
 * State of the connection to the store's billing service. TableOfContents runs setup and the
 * purchase flow on it; BillingServiceConnection completes setup and InventoryQueryTask queries
 * the inventory.
 */
final class BillingHelper {
	/**
	 * Only debug messages depend on this flag; errors are always logged.
	 */
	boolean debugLog = false;
	/**
	 * Set by the service connection once version 3 billing is confirmed.
	 */
	boolean setupDone = false;
	/**
	 * True until the service connection reports a successful setup, so a setup that never got a
	 * service (none installed) counts as failed and launchPurchase rebuilds it.
	 */
	boolean setupFailed = true;
	boolean disposed = false;
	boolean subscriptionsSupported = false;
	/** Written on the inventory thread, read on the main thread. */
	volatile boolean asyncInProgress = false;
	/**
	 * The name of the operation in progress, or empty between operations; it is used only in log
	 * messages.
	 */
	String asyncOperation = "";

	/**
	 * The application context, not the one passed in.
	 */
	Context context;
	BillingServiceConnection serviceConn;
	/**
	 * Null until the connection is made, and null again after the service disconnects.
	 */
	IInAppBillingService service;

	/** The request code of the purchase flow in progress; a result with any other code is not ours. */
	int requestCode;
	PurchaseFinishedListener purchaseListener;
	/**
	 * Passed to Progress as the item type of the purchase being made.
	 */
	String purchasingItemType;

	/** Base64 X.509 public key that purchase signatures are checked against. */
	final String signatureBase64;

	BillingHelper(Context ctx, String base64PublicKey) {
		context = ctx.getApplicationContext();
		signatureBase64 = base64PublicKey;
		logDebug("Billing helper created.");
	}

	void checkNotDisposed() {
		if (disposed) {
			throw new IllegalStateException("Billing helper was disposed of, so it cannot be used.");
		}
	}

	void checkSetupDone(String operation) {
		if (!setupDone) {
			logError("Illegal state for operation (" + operation + "): billing helper is not set up.");
			throw new IllegalStateException("Billing helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * A second operation started while one runs is logged, not refused, so a purchase tapped during
	 * the inventory query still goes ahead.
	 */
	void startAsync(String operation) {
		if (asyncInProgress) {
			logError("Starting " + operation + " while " + asyncOperation + " is in progress.");
		}
		asyncOperation = operation;
		asyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	void endAsync() {
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = "";
		asyncInProgress = false;
	}

	void logDebug(String msg) {
		if (debugLog) {
			Log.d("BillingHelper", msg);
		}
	}

	void logError(String msg) {
		Log.e("BillingHelper", "In-app billing error: " + msg);
	}

	/**
	 * The RESPONSE_CODE of a service bundle. A missing code means success, as the service omits it
	 * then.
	 */
	int responseCode(Bundle bundle) {
		// The value may arrive as an Integer or a Long. A Long is cast down to int, which keeps
		// its low 32 bits.
		Object o = bundle.get("RESPONSE_CODE");
		if (o == null) {
			logDebug("Bundle with no response code, taken as OK.");
			return 0;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		} else {
			logError("Unexpected type for bundle response code: " + o.getClass().getName());
			// Any other type is an error, so the caller gets an unchecked exception, not a code.
			throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
		}
	}

	/**
	 * Text for a response code: the service's codes 0..8 and this helper's own codes -1000..-1010.
	 */
	static String describeResponse(int code) {
		// Both tables map an index to text: serviceCodes[3] is "3:Billing Unavailable".
		final String[] serviceCodes = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
				+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		final String[] helperCodes = ("0:OK/-1001:Remote exception during initialization/"
				+ "-1002:Bad response received/-1003:Purchase signature verification failed/"
				+ "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
				+ "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
				+ "-1010:Invalid consumption attempt").split("/");
		if (code <= -1000) {
			// Helper codes count down from -1000. -1003 gives index 3 and "-1003:Purchase
			// signature verification failed"; -1011 gives index 11, past the 11 entries, so it
			// gets the unknown-helper text.
			int index = -1000 - code;
			if (index < helperCodes.length) {
				return helperCodes[index];
			}
			return code + ":Unknown billing helper error";
		} else if (code < 0 || code >= serviceCodes.length) {
			return code + ":Unknown";
		}
		return serviceCodes[code];
	}

	/**
	 * Takes the result of the purchase flow started under requestCode and reports it to
	 * purchaseListener; a purchase is reported only when its signature passes verifyPurchase.
	 * Returns false for any other request code, so the caller handles it.
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code is left untouched for the caller, and the async state stays as it
		// is.
		if (requestCode != this.requestCode) {
			return false;
		}
		// The flow has ended whatever its outcome, so the operation is closed before the result is
		// examined.
		endAsync();

		ErrorInfo result;
		Progress purchase = null;
		if (data == null) {
			logError("Null data in purchase activity result.");
			result = new ErrorInfo(-1002, "Null data in purchase result");
		} else {
			Bundle extras = data.getExtras();
			// No extras at all reads as response 0.
			int response = extras == null ? 0 : responseCode(extras);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Success needs both an OK activity result and a 0 billing response.
			if (resultCode == Activity.RESULT_OK && response == 0) {
				logDebug("Successful resultcode from purchase activity.");
				if (purchaseData == null || dataSignature == null) {
					logError("Purchase data or signature is missing.");
					result = new ErrorInfo(-1008, "Purchase returned null purchase data or signature");
				} else {
					try {
						purchase = new Progress(purchasingItemType, purchaseData, dataSignature);
						if (TableOfContents.verifyPurchase(purchase)) {
							result = new ErrorInfo(0, "Success");
						} else {
							logError("Purchase signature verification FAILED for sku " + purchase.sku);
							result = new ErrorInfo(-1003, "Signature verification failed for sku " + purchase.sku);
							// purchase is cleared on every failure, so the listener never receives
							// an unverified or half-parsed purchase.
							purchase = null;
						}
					} catch (JSONException e) {
						logError("Failed to parse purchase data.");
						e.printStackTrace();
						result = new ErrorInfo(-1002, "Failed to parse purchase data.");
						purchase = null;
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				logDebug("Result code was OK but in-app billing response was not OK: " + describeResponse(response));
				result = new ErrorInfo(response, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				logDebug("Purchase canceled - Response: " + describeResponse(response));
				result = new ErrorInfo(-1005, "User canceled.");
			} else {
				logError("Purchase failed. Result code: " + resultCode + ". Response: " + describeResponse(response));
				result = new ErrorInfo(-1006, "Unknown purchase response.");
			}
		}

		// With no listener the result is dropped, but true is still returned because the request
		// was ours.
		if (purchaseListener != null) {
			purchaseListener.onPurchaseFinished(result, purchase);
		}
		return true;
	}
}
