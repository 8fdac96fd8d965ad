/*
 * Drives IabHelper against the billing service under Robolectric, where asynchronous answers
 * arrive in the shared results list only when the main looper is idled. Each test sets the helper
 * up and toggles the service's static paid flag to decide whether a purchase screen opens. It then
 * hands that screen's intent back through handleActivityResult under request code 7. tearDown
 * clears the flag because the flag outlives each test.
 */
package com.common.inappbilling.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** IabHelper's rules: setup first, one operation at a time, the signature check, and how purchase and consume answers read. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    private Activity activity;
    private IabHelper helper;
    /**
     * Every IabResult in arrival order; last() reads the newest one.
     */
    private final List<IabResult> results = new ArrayList<>();
    /**
     * Set by the purchase listener, and null when a purchase fails.
     */
    private Purchase purchase;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it can start activities
        // for a result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new IabHelper(activity, "key");
    }

    @After
    public void tearDown() {
        // The paid flag is static, so if it stayed set, the next test would open purchase screens.
        InAppBillingService.setPaid(false);
    }

    private void setUpHelper() {
        helper.startSetup(results::add);
        // Setup answers asynchronously, and idling the main looper delivers that answer before the
        // check.
        ShadowLooper.idleMainLooper();
        // Removing the result instead of only reading it leaves results empty for the test's own
        // checks.
        assertTrue(results.remove(0).isSuccess());
    }

    /** Starts a purchase with request code 7; gives the purchase screen that was started, if any. */
    private Intent launch() throws Exception {
        helper.launchPurchaseFlow(activity, "gems_100", 7, (result, info) -> {
            results.add(result);
            purchase = info;
        }, "");
        // getNextStartedActivityForResult takes the intent off the queue, so each launch sees only
        // its own screen; null means no screen was started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private IabResult last() {
        return results.get(results.size() - 1);
    }

    @Test
    public void operationsNeedSetupAndRunOneAtATime() throws Exception {
        // Before setup, both calls throw IllegalStateException instead of being queued.
        assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync(null));
        assertThrows(IllegalStateException.class, () -> helper.launchPurchaseFlow(activity, "gems_100", 7, null, ""));
        setUpHelper();
        // A second setup of the same helper is refused.
        assertThrows(IllegalStateException.class, () -> helper.startSetup(null));

        InAppBillingService.setPaid(true);
        Intent screen = launch();
        // While the purchase is pending, a query and dispose both throw
        // IabAsyncInProgressException.
        assertThrows(IabHelper.IabAsyncInProgressException.class, () -> helper.queryInventoryAsync(null));
        assertThrows(IabHelper.IabAsyncInProgressException.class, () -> helper.dispose());

        // Answering the pending request ends the operation, which is what lets the query below
        // start.
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, screen));
        helper.queryInventoryAsync((result, inv) -> results.add(result));
        ShadowLooper.idleMainLooper();
        assertEquals("the owned purchase's signature", IabHelper.IABHELPER_VERIFICATION_FAILED, last().getResponse());
        helper.dispose();
    }

    @Test
    public void purchaseAnswers() throws Exception {
        setUpHelper();
        // When unpaid, the helper answers at once with the service's user-canceled code and starts
        // no screen.
        assertNull("unpaid: no purchase screen", launch());
        assertEquals(InAppBillingService.RESULT_USER_CANCELED, last().getResponse());
        assertTrue(last().isFailure());

        InAppBillingService.setPaid(true);
        Intent screen = launch();
        // A result for another request code is not claimed, and the purchase stays pending.
        assertFalse("another request's result", helper.handleActivityResult(8, Activity.RESULT_OK, screen));
        // RESULT_CANCELED maps to the helper's own cancel code, not to the service's.
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_CANCELED, screen));
        assertEquals(IabHelper.IABHELPER_USER_CANCELLED, last().getResponse());
        assertFalse("answered once", helper.handleActivityResult(7, Activity.RESULT_OK, screen));

        launch();
        // A null data intent reads as a bad response.
        helper.handleActivityResult(7, Activity.RESULT_OK, null);
        assertEquals(IabHelper.IABHELPER_BAD_RESPONSE, last().getResponse());
        launch();
        // A nonzero RESPONSE_CODE in the data becomes the result code unchanged, here 7.
        helper.handleActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        assertEquals(7, last().getResponse());
        launch();
        // Purchase data that is not JSON gives a bad response and no Purchase.
        helper.handleActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals(IabHelper.IABHELPER_BAD_RESPONSE, last().getResponse());
        assertNull(purchase);

        // "key" is no RSA key: no signature verifies, and the purchase fails
        helper.handleActivityResult(7, Activity.RESULT_OK, launch());
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, last().getResponse());
        assertNull(purchase);
    }

    @Test
    public void consumeAnswers() throws Exception {
        setUpHelper();
        InAppBillingService.setPaid(true);
        Intent screen = launch();
        helper.handleActivityResult(7, Activity.RESULT_OK, screen);
        // The purchase fails its signature check, so the test builds its own Purchase from the
        // returned data with an empty signature.
        Purchase bought = new Purchase(IabHelper.ITEM_TYPE_INAPP, screen.getStringExtra("INAPP_PURCHASE_DATA"), "");

        // A purchase with no token is refused with a bad response.
        consume(new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"productId\":\"gems_100\"}", ""));
        assertEquals("no token", IabHelper.IABHELPER_BAD_RESPONSE, last().getResponse());
        consume(bought);
        assertTrue(last().isSuccess());
        // Consuming the same purchase a second time finds it no longer owned.
        consume(bought);
        assertEquals("no longer owned", InAppBillingService.RESULT_ITEM_NOT_OWNED, last().getResponse());
    }

    private void consume(Purchase p) throws Exception {
        // Consume also answers asynchronously, so the looper is idled to deliver the answer.
        helper.consumeAsync(p, (consumed, result) -> results.add(result));
        ShadowLooper.idleMainLooper();
    }
}
