/*
 * Receives the binding callbacks for the billing service and finishes setup on the shared
 * BillingHelper. On connection it wraps the binder and asks whether version 3 in-app billing is
 * supported. It then records whether subscriptions are supported and calls the listener once with
 * the outcome, unless the helper is disposed.
 */
package org.calretra.gunship;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Completes billing setup once the store's service is bound: checks that it supports in-app
 * billing version 3 and reports the outcome to the setup listener.
 */
final class BillingServiceConnection implements ServiceConnection {
	final BillingHelper helper;
	final BillingListener listener;

	BillingServiceConnection(BillingHelper billingHelper, BillingListener setupListener) {
		this.helper = billingHelper;
		this.listener = setupListener;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// After dispose this callback does nothing and the listener is never told.
		if (helper.disposed) {
			return;
		}
		helper.logDebug("Billing service connected.");
		helper.service = IInAppBillingService.Stub.asInterface(binder);
		if (helper.service == null) {
			// Only an in-process service can be spoken to; anything else counts as no service.
			helper.setupFailed = true;
			listener.onSetupFinished(new ErrorInfo(3, "Billing service unavailable on device."));
			return;
		}
		String packageName = helper.context.getPackageName();
		try {
			helper.logDebug("Checking for in-app billing 3 support.");
			// A nonzero answer for in-app items fails setup with that code.
			int response = helper.service.isBillingSupported(3, packageName, "inapp");
			if (response != 0) {
				helper.setupFailed = true;
				listener.onSetupFinished(new ErrorInfo(response, "Error checking for billing v3 support."));
				return;
			}
			helper.logDebug("In-app billing version 3 supported for " + packageName);

			// The subscriptions check only sets a flag; a failure here does not fail setup.
			response = helper.service.isBillingSupported(3, packageName, "subs");
			helper.subscriptionsSupported = response == 0;
			helper.logDebug("Subscriptions " + (helper.subscriptionsSupported ? "" : "NOT ") + "available.");
		} catch (RemoteException e) {
			// Every failure path sets setupFailed and returns before setupDone is set.
			helper.setupFailed = true;
			listener.onSetupFinished(new ErrorInfo(-1001, "RemoteException while setting up in-app billing."));
			e.printStackTrace();
			return;
		}
		// setupDone must be set before the listener runs, since it checks it at once.
		helper.setupDone = true;
		helper.setupFailed = false;
		listener.onSetupFinished(new ErrorInfo(0, "Setup successful."));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		helper.logDebug("Billing service disconnected.");
		// Only the service is cleared; setupDone and setupFailed keep their values.
		helper.service = null;
	}
}
