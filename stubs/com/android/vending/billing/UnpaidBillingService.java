// Stand-in for the store's billing service, for running the app under Robolectric. It answers as
// the store would for a user who has bought nothing: billing is supported, the "apache" product has
// details and a price, no purchases are owned, and every buy request is refused with a response
// code (3, billing unavailable) and never carries a buy intent. The app does not install it (it has
// no manifest entry); a test installs it as the device's billing service:
//   ShadowPackageManager: addResolveInfoForIntent(UnpaidBillingService.bindIntent(), UnpaidBillingService.resolveInfo())
//   ShadowApplication: setComponentNameAndServiceForBindService(UnpaidBillingService.COMPONENT, new UnpaidBillingService())
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.ArrayList;

public final class UnpaidBillingService extends IInAppBillingService.Stub {

	/** The intent the app binds with. */
	public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	/** The component a test registers this binder under. */
	public static final ComponentName COMPONENT = new ComponentName(PACKAGE,
			UnpaidBillingService.class.getName());

	/** The one product the store offers in this stand-in. */
	public static final String PRODUCT_JSON = "{\"productId\":\"apache\",\"type\":\"inapp\","
			+ "\"price\":\"$1.99\",\"title\":\"Apache\",\"description\":\"The Apache and the Europe campaign\"}";

	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_DEVELOPER_ERROR = 5;

	public UnpaidBillingService() {
		super();
	}

	/** The bind intent as the app builds it, for ShadowPackageManager.addResolveInfoForIntent. */
	public static Intent bindIntent() {
		Intent intent = new Intent(ACTION);
		intent.setPackage(PACKAGE);
		return intent;
	}

	/** A resolve result naming COMPONENT, so queryIntentServices finds the service. */
	public static ResolveInfo resolveInfo() {
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = COMPONENT.getPackageName();
		info.serviceInfo.name = COMPONENT.getClassName();
		return info;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" at API 3 or later is supported here; "subs" gets 3 (billing unavailable),
		// whereas the store can also report subscriptions as supported.
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle result = new Bundle();
		if (skusBundle == null || !skusBundle.containsKey("ITEM_ID_LIST")) {
			result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return result;
		}
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		// Any product id other than "apache" gets no details, and the price string is fixed rather
		// than localized as the store's is.
		if ("inapp".equals(type) && skus.contains("apache")) {
			details.add(PRODUCT_JSON);
		}
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return result;
	}
}
