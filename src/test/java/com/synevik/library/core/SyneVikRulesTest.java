/*
 * Checks helper behaviour in the SDK that needs no chat server, one test per rule: how
 * ErrorHandler turns throwables into user-facing text, how many times RxKt's retry helper
 * resubscribes, UTC formatting in TimeKt, AgentAvatar equality, the nested maps DeviceParser
 * builds, and how HCUser splits pre-chat values. Most tests only call a helper and compare its
 * output. Three of them touch process-wide state. The retry test swaps the Rx computation
 * scheduler and the time test swaps the default time zone; both are restored in finally blocks.
 * The device-map test writes registration data and ids into the Repository singleton and leaves
 * them there.
 */
package com.synevik.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.synevik.library.R;
import com.synevik.library.core.repository.Repository;
import com.synevik.library.core.repository.models.additional.AgentAvatar;
import com.synevik.library.core.repository.models.local.Attributes;
import com.synevik.library.core.repository.models.local.Data;
import com.synevik.library.core.repository.models.local.Device;
import com.synevik.library.core.repository.models.local.InitModel;
import com.synevik.library.core.repository.models.user.HCUser;
import com.synevik.library.core.repository.remote.errors.AccessThrowable;
import com.synevik.library.core.repository.remote.errors.CommonThrowable;
import com.synevik.library.core.repository.remote.errors.ErrorHandler;
import com.synevik.library.core.repository.remote.errors.NoInternetConnectionException;
import com.synevik.library.utils.extensions.RxKt;
import com.synevik.library.utils.extensions.TimeKt;
import com.synevik.library.utils.parsers.DeviceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Flowable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import io.reactivex.subscribers.TestSubscriber;
import kotlin.Unit;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/** The rules under the chat SDK's public calls: error mapping, retries, agent identity, and the device / customer maps and message times sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class SyneVikRulesTest {

    /**
     * The Robolectric application supplies the string resources that the mapped messages are
     * compared against, and it is the context Repository.init receives in the device-map test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the exception Retrofit raises for a non-2xx response with the given code. The body is
     * a minimal JSON object with no media type, so only the status code can steer the mapping.
     */
    private static HttpException http(int code) {
        return new HttpException(Response.error(code, ResponseBody.create(null, "{}")));
    }

    @Test
    public void errorHandlerMapsFailuresToMessages() {
        // This is the fallback text; the 500, composite and unmapped-Error cases below must all
        // land on it.
        String unknown = context.getString(R.string.hc_handler_unknown_error);
        ErrorHandler.Companion errors = ErrorHandler.Companion;

        // A refused connection becomes NoInternetConnectionException, and a socket timeout gets
        // the same no-internet text, so both network failures read alike to the user.
        assertTrue(errors.generateError(context, new ConnectException()) instanceof NoInternetConnectionException);
        assertEquals(context.getString(R.string.hc_no_internet_connection_error),
                errors.generateError(context, new SocketTimeoutException()).getMessage());
        // 401 and 403 both map to AccessThrowable carrying the chat-deleted text, while the 500
        // below falls through to the unknown message.
        for (int code : new int[]{401, 403}) {
            CommonThrowable access = errors.generateError(context, http(code));
            assertTrue(access instanceof AccessThrowable);
            assertEquals(context.getString(R.string.hc_chat_deleted_error), access.getMessage());
        }
        assertEquals(unknown, errors.generateError(context, http(500)).getMessage());
        // A CompositeException gets the unknown text even though its inner exception has a message
        // of its own. A plain exception keeps its own message, as the next line shows.
        assertEquals(unknown, errors.generateError(context, new CompositeException(new RuntimeException("a"))).getMessage());
        assertEquals("boom", errors.generateError(context, new IllegalStateException("boom")).getMessage());

        // The one-slot array lets the lambda record the mapped throwable, because locals captured
        // by a lambda must be effectively final.
        CommonThrowable[] reported = new CommonThrowable[1];
        // Used as an Rx error consumer, ErrorHandler maps the throwable and hands the result to
        // the callback. An AssertionError with its own message still comes out with the unknown
        // text, unlike the IllegalStateException above.
        new ErrorHandler(context, t -> {
            reported[0] = t;
            return Unit.INSTANCE;
        }).accept(new AssertionError("unmapped"));
        assertEquals(unknown, reported[0].getMessage());
    }

    @Test
    public void retriesEndWithTheErrorOnceUsedUp() {
        // Routing the computation scheduler to a virtual clock lets the retry helper's delays pass
        // when the clock is advanced, not in real time.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            // This counts subscriptions. The expected 17 is the first attempt plus 16
            // resubscriptions before retryWhen gives up and forwards the original
            // ConnectException.
            AtomicInteger tries = new AtomicInteger();
            TestSubscriber<Object> load = Flowable.error(new ConnectException()).doOnSubscribe(s -> tries.incrementAndGet())
                    .retryWhen(errors -> RxKt.retryCheckerFlowable(errors, context)).test();
            // One virtual hour is enough for every retry delay to pass, so by then the subscriber
            // must hold the error rather than still be waiting.
            clock.advanceTimeBy(1, TimeUnit.HOURS);
            load.assertError(ConnectException.class);
            assertEquals(17, tries.get());
        } finally {
            // Putting the default handler back keeps later tests on real schedulers.
            RxJavaPlugins.setComputationSchedulerHandler(null);
        }
    }

    @Test
    public void sentMessageTimesAreUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set five hours ahead of UTC. A time formatted in local zone would
        // then parse 18,000,000 ms away from now, far outside the 60,000 ms tolerance below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The parser is set to UTC because the literal 'Z' in the pattern is only text and
            // does not make the formatter apply UTC by itself.
            long sent = utc.parse(TimeKt.getCurrentFormattedTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")).getTime();
            assertTrue(Math.abs(sent - System.currentTimeMillis()) < 60_000);
        } finally {
            // The default zone is process-wide, so it is put back even when an assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void agentAvatarsAreEqualByIdOnly() {
        AgentAvatar ann = new AgentAvatar(7, "Ann", null);
        // The set lookup succeeds only if hashCode and equals both ignore the name and image and
        // use the id alone.
        assertTrue(new HashSet<>(List.of(ann)).contains(new AgentAvatar(7, "Ann Agent", "ann.png")));
        // null, an object of another type, and id 8 against id 7 must all compare unequal.
        assertFalse(ann.equals(null) || ann.equals("Ann") || ann.equals(new AgentAvatar(8, "Ann", null)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deviceMapCarriesApplicationDeviceAndCustomer() {
        // Repository must be initialized before anything is saved. The saved application id, 12,
        // is what createDeviceMap puts in the application relationship below.
        Repository.INSTANCE.init(context);
        Repository.INSTANCE.saveRegistrationData(new InitModel("acme", 12, "secret"));
        DeviceParser parser = new DeviceParser();
        HCUser user = new HCUser.Builder().withUserId("u1").withName("Ann").build();
        // Without a device the map holds only the resource type, and the user passed in is not
        // added.
        assertEquals(Map.of("data", Map.of("type", "devices")), parser.createDeviceMap(null, user, true));

        Device device = new Device();
        device.setData(new Data());
        device.getData().setAttributes(new Attributes());
        device.getData().getAttributes().setLocale("en_US");

        // A new device: no device or customer id yet; a null phone goes as "", null custom data not at all.
        Map<String, Object> data = (Map<String, Object>) parser.createDeviceMap(device, user, false).get("data");
        // No device id has been saved yet in this test, so the id key is left out instead of being
        // sent empty.
        assertFalse(data.containsKey("id"));
        assertEquals("en_US", ((Map<String, Object>) data.get("attributes")).get("locale"));
        Map<String, Object> relationships = (Map<String, Object>) data.get("relationships");
        assertEquals(Map.of("data", Map.of("type", "applications", "id", 12)), relationships.get("application"));
        Map<String, Object> customer = (Map<String, Object>) ((Map<String, Object>) relationships.get("customer")).get("data");
        assertEquals("customer", customer.get("type"));
        assertFalse(customer.containsKey("id"));
        Map<String, Object> attributes = (Map<String, Object>) customer.get("attributes");
        assertEquals("u1", attributes.get("user_id"));
        // The user was built with no phone or email. Phone arrives as an empty string, while email
        // reads as null.
        assertEquals("", attributes.get("phone"));
        assertNull(attributes.get("email"));
        assertFalse(attributes.containsKey("custom_data"));

        // A registered device sends its own and its customer's ids.
        Repository.INSTANCE.saveDeviceId(5);
        Repository.INSTANCE.saveUserId(77);
        data = (Map<String, Object>) parser.createDeviceMap(device, user, true).get("data");
        // The saved ids are read from Repository when the map is built: 5 becomes the device's id
        // and 77 the customer's id.
        assertEquals(5, data.get("id"));
        relationships = (Map<String, Object>) data.get("relationships");
        assertEquals(77, ((Map<String, Object>) ((Map<String, Object>) relationships.get("customer")).get("data")).get("id"));
        // With no user, the customer relationship is dropped entirely rather than sent empty.
        data = (Map<String, Object>) parser.createDeviceMap(device, null, true).get("data");
        assertFalse(((Map<String, Object>) data.get("relationships")).containsKey("customer"));
    }

    @Test
    public void preChatValuesSplitIntoKnownFieldsAndCustomData() {
        // The map is a mutable copy because from() removes the keys it recognizes from the map it
        // is given, as the check on values below shows.
        Map<String, String> values = new HashMap<>(Map.of("name", "Ann", "email", "ann@example.org", "plan", "pro"));
        // name and email fill the user's own fields, and every other key is kept as custom data.
        HCUser user = HCUser.Companion.from(values);

        assertEquals("Ann", user.getName());
        assertEquals("ann@example.org", user.getEmail());
        assertEquals(Map.of("plan", "pro"), user.getCustomData());
        // After the call, the caller's map holds only the leftover custom key.
        assertEquals(Map.of("plan", "pro"), values);
        assertEquals("pro", user.getCustomDataJsonObject().optString("plan"));
        // When no keys are left over, the custom-data JSON object is null, not an empty object.
        assertNull(HCUser.Companion.from(new HashMap<>(Map.of("name", "Bo"))).getCustomDataJsonObject());
    }
}
