/*
 * STAND-IN for the Play Store's in-app billing service (In-app Billing v3), which
 * com.common.inappbilling.util.IabHelper binds. There is no Play Store here: the service answers
 * unpaid (a purchase ends with "user canceled"). Only a test may call setPaid(true); then a purchase
 * succeeds, is owned until consumed, and the "signature" is a plain SHA-256 digest, not Google's.
 */
package com.android.vending.billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final InAppBillingService INSTANCE = new InAppBillingService();

    private boolean paid;
    private int orders;
    /** purchase token -> purchase JSON of what is owned and not yet consumed */
    private final Map<String, String> owned = new LinkedHashMap<>();

    public static InAppBillingService getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether the next purchases are paid. */
    public static synchronized void setPaid(boolean paid) {
        INSTANCE.paid = paid;
        if (!paid) INSTANCE.owned.clear();
    }

    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * RESPONSE_CODE, and when paid BUY_INTENT: the purchase screen to start for a result; it carries
     * the answer that screen gives back (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
     */
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (!paid) {
            bundle.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return bundle;
        }
        orders++;
        String token = "token-" + orders;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "ORDER-" + orders);
            json.put("packageName", packageName);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", developerPayload);
            json.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        owned.put(token, json.toString());
        Intent result = new Intent("com.android.vending.billing.PURCHASE");
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", json.toString());
        result.putExtra("INAPP_DATA_SIGNATURE", sign(json.toString()));
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", result);
        return bundle;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String json : owned.values()) {
            try {
                skus.add(new JSONObject(json).getString("productId"));
            } catch (JSONException e) {
                continue;
            }
            data.add(json);
            signatures.add(sign(json));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchaseToken != null && owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
}
