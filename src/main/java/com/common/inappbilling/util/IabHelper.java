/*
 * Drives Google Play in-app billing for one-time ("inapp") items through the InAppBillingService
 * singleton. startSetup checks that billing is supported and must succeed before anything else,
 * because every other operation calls checkSetupDone first. Purchases, inventory queries and
 * consumes share one busy flag, mAsyncOperation, which flagStartAsync sets and flagEndAsync
 * clears, so starting a second operation before the first ends throws IabAsyncInProgressException.
 * Setup, inventory and consume work is posted to the main looper and answers its listener there; a
 * purchase ends only when the host activity passes its result to handleActivityResult. Every
 * purchase returned is checked against the app's public key by verifyPurchase.
 */
package com.common.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (v3) over the Play Store's billing service: setup, purchase, inventory and
 * consume. One asynchronous operation runs at a time; answers come on the main thread.
 */
public class IabHelper {
	/**
	 * Codes from -1000 downward are raised by this helper itself; any other code in an IabResult
	 * comes straight from the service's answer.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_ERROR_BASE = -1000;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Every posted step runs on the main thread, so the billing service calls made in setup,
	 * inventory and consume run there too.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private InAppBillingService mService;
	private boolean mSetupDone;
	private boolean mDisposed;
	/**
	 * Holds the name of the running operation, or null when none runs; it is read and written
	 * under this object's lock in flagStartAsync, flagEndAsync and dispose.
	 */
	private String mAsyncOperation;
	private boolean mDebugLog;
	private String mDebugTag = "IabHelper";

	/**
	 * Request code and listener of the pending purchase; a null listener means no purchase is
	 * waiting, so handleActivityResult ignores every result.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/** @param base64PublicKey the app's Base64 X.509 RSA public key, which checks each purchase's signature */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A disposed helper never finishes setup again: its posted step returns at once, without
		// calling the listener.
		if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// dispose may run before this posted step does; then no service is fetched and the
				// listener is never called.
				if (mDisposed) return;
				mService = InAppBillingService.getInstance();
				int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				// Any non-zero answer leaves mSetupDone false, so later operations throw
				// IllegalStateException from checkSetupDone.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					mService = null;
					if (listener != null) listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				mSetupDone = true;
				if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void dispose() throws IabAsyncInProgressException {
		synchronized (this) {
			// Refused while any operation is flagged, including a purchase that is still waiting
			// for its activity result.
			if (mAsyncOperation != null) {
				throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
			}
		}
		// With mSetupDone cleared, every later operation throws from checkSetupDone.
		mSetupDone = false;
		mDisposed = true;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws IabAsyncInProgressException {
		checkSetupDone("launchPurchaseFlow");
		// The flag stays set until handleActivityResult runs, so the host activity must forward
		// onActivityResult there, or every later operation throws IabAsyncInProgressException.
		flagStartAsync("launchPurchaseFlow");
		Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			logDebug("Unable to buy item, Error response: " + response);
			// The flag is cleared before the listener runs, so the listener may start another
			// operation.
			flagEndAsync();
			if (listener != null) listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The purchase screen answers through the activity's onActivityResult, which hands the
		// result on to handleActivityResult.
		act.startActivityForResult((Intent) buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
	}

	/** True when the result was the purchase flow's (and is handled here). */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes return false so the caller can handle them. The listener is taken
		// and cleared before anything else, so a repeated result is not reported twice.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as success (0), but the purchase data must still be
		// present.
		int responseCode = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A cancelled or failed activity is reported as IABHELPER_USER_CANCELLED, whatever
		// response code the extras carry.
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (responseCode != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else {
			try {
				// The data is parsed before verification so the failure message can name the SKU;
				// JSON that does not parse ends in IABHELPER_BAD_RESPONSE with no purchase.
				Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
				if (!verifyPurchase(purchaseData, dataSignature)) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), null);
					return true;
				}
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// result starts as success and is replaced by the first failure found; whatever
				// the outcome, the listener receives inv.
				Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				if (mService == null) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
				} else {
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = owned.getInt("RESPONSE_CODE");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// A service error keeps its own code, while an answer of 0 with a missing list
					// becomes IABHELPER_BAD_RESPONSE (-1002).
					if (response != BILLING_RESPONSE_RESULT_OK || data == null || signatures == null) {
						result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Error refreshing inventory (querying owned items).");
					} else {
						try {
							// Owned items are parsed and verified in list order. At the first bad
							// signature the loop stops, and the purchases added before it stay in
							// inv.
							for (int i = 0; i < data.size(); i++) {
								Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i));
								if (!verifyPurchase(data.get(i), signatures.get(i))) {
									result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
									break;
								}
								inv.addPurchase(purchase);
							}
						} catch (JSONException e) {
							result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
						}
					}
				}
				// The flag is cleared before the listener runs, so the listener may start the next
				// operation, such as consuming a purchase it has just found.
				flagEndAsync();
				// After dispose the work still finishes, but no answer is given.
				if (!mDisposed && listener != null) listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkSetupDone("consume");
		flagStartAsync("consume");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				// Purchase stores an empty string when the JSON has no token, so an empty token is
				// rejected as well as a null one.
				if (purchase == null || purchase.getToken() == null || purchase.getToken().isEmpty()) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "PurchaseInfo is missing token");
				} else if (mService == null) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service disconnected.");
				} else {
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = response == BILLING_RESPONSE_RESULT_OK
							? new IabResult(response, "Successful consume of sku " + purchase.getSku())
							: new IabResult(response, "Error consuming sku " + purchase.getSku());
				}
				flagEndAsync();
				if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** True when the signature is the key's SHA1withRSA signature of the purchase data. */
	private boolean verifyPurchase(String purchaseData, String signature) {
		// With no key or no signature, no purchase passes.
		if (mSignatureBase64 == null || signature == null) return false;
		try {
			// The key is decoded again on every call. A bad Base64 string throws
			// IllegalArgumentException, which the catch below turns into false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact purchase JSON as UTF-8 bytes, so the string must be
			// the one the service returned, unchanged.
			sig.update(purchaseData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	private void checkSetupDone(String operation) {
		// This throws rather than answering a listener, so a caller gets no callback when setup
		// has not succeeded.
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	/**
	 * Synchronized with flagEndAsync, so two threads cannot both find no operation running and
	 * each start one.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private synchronized void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
