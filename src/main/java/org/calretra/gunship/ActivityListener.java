/*
 * Callback that hands the result of a finished inventory query to its caller.
 */
package org.calretra.gunship;

/**
 * Told when an inventory query has finished. The inventory is to be read only when the result is
 * a success.
 */
interface ActivityListener {
	void onInventoryFinished(ErrorInfo result, InventoryData inventory);
}
