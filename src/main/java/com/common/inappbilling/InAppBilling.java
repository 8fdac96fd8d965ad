/*
 * Wraps an IabHelper in static state to run one in-app purchase flow. setup creates the helper and
 * marks it connected once setup succeeds. launchPurchase records the SKU and starts the purchase.
 * A successful purchase triggers an inventory query that consumes that SKU's purchase and reports
 * its JSON and signature to the listener. Failures at each step go to the listener's onError, and
 * launchPurchase does nothing until setup has succeeded.
 */
package com.common.inappbilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.common.inappbilling.util.IabHelper;
import com.common.inappbilling.util.IabResult;
import com.common.inappbilling.util.Inventory;
import com.common.inappbilling.util.Purchase;

public class InAppBilling {

	private static IabHelper helper;
	private static BillingListener listener;
	/**
	 * Request code given to launchPurchaseFlow for the purchase activity.
	 */
	private static int requestCode = 1001;
	private static boolean debugEnabled;
	/**
	 * Set only when setup succeeds; launchPurchase requires it along with a non-null helper.
	 */
	private static boolean connected;
	/**
	 * SKU of the most recently launched purchase, which the inventory callback later consumes.
	 */
	private static String sku;

	public interface BillingListener {
		void onSetupFinished();
		void onInventory(String json, String signature);
		void onError(String message);
	}

	static void refreshInventory() {
		queryInventory();
	}

	/**
	 * Chains two async steps: query owned items, then consume the purchase for sku. The consume
	 * listener is built first so the query callback can use it.
	 */
	private static void queryInventory() {
		final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if (result.isSuccess()) {
					listener.onInventory(purchase.getOriginalJson(), purchase.getSignature());
				} else {
					listener.onError(result.getMessage());
				}
			}
		};
		// Query the owned items
		IabHelper.QueryInventoryFinishedListener inventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory iv) {
				if (result.isFailure()) {
					listener.onError(result.getMessage());
				} else {
					try {
						// Consume the item
						helper.consumeAsync(iv.getPurchase(sku), consumeFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						listener.onError(e.getMessage());
					}
				}
			}
		};
		// If another async operation is running, the helper throws and the message goes to onError
		// instead.
		try {
			helper.queryInventoryAsync(inventoryFinishedListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			listener.onError(e.getMessage());
		}
	}

	public static void dispose() {
		if (helper != null) {
			try {
				helper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
			// With the helper null, launchPurchase and handleActivityResult skip it.
			helper = null;
		}
	}

	public static void setup(Context context, BillingListener billingListener, String publicKey, boolean debug) {
		debugEnabled = debug;
		listener = billingListener;
		helper = new IabHelper(context, publicKey);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d("IAB", "onIabSetupFinished, " + result);
				if (result.isSuccess()) {
					connected = true;
					listener.onSetupFinished();
				} else {
					// On a failed setup the helper is released and onSetupFinished is not called.
					dispose();
				}
			}
		});
	}

	public static void launchPurchase(Activity activity, String sku) throws IabHelper.IabAsyncInProgressException {
		if (helper != null && connected) {
			// Stored before the flow starts so the later inventory callback consumes this item.
			InAppBilling.sku = sku;
			IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					if (result.isFailure()) {
						listener.onError(result.getMessage());
					} else {
						refreshInventory();
					}
				}
			};
			helper.launchPurchaseFlow(activity, sku, requestCode, purchaseFinishedListener, "");
			helper.enableDebugLogging(debugEnabled, "IAB");
		}
	}

	public static boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (helper != null) {
			// Returns the negation of the helper's result, and true when there is no helper.
			return !helper.handleActivityResult(requestCode, resultCode, data);
		}
		return true;
	}

}
