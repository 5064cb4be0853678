/*
 * Callback that reports the result of billing setup.
 */
package org.calretra.gunship;

/**
 * Told once billing setup has finished, successfully or not.
 */
interface BillingListener {
	void onSetupFinished(ErrorInfo result);
}
