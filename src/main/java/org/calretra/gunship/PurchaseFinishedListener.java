/*
 * A single callback for the outcome of a purchase flow.
 */
package org.calretra.gunship;

/**
 * Told when a purchase flow has finished. The purchase is null unless the result is a success.
 */
interface PurchaseFinishedListener {
	void onPurchaseFinished(ErrorInfo result, Progress purchase);
}
