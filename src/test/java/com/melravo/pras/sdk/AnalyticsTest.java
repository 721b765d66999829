/*
 * Robolectric tests that drive the SDK against the test backend (standIn) and inspect what reached
 * the event stream. The first test checks batch contents and the rule "send on batch size or on
 * timeout". The second makes the stream fail and checks retries plus the copy kept in prefs. Both
 * advance the main looper's virtual clock by hand, so the delays pass without real waiting, and
 * they poll with await wherever the upload finishes asynchronously.
 */
package com.melravo.pras.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.PrefsStore;
import common.result.Analytics;

/** Events batched and sent to the event stream, retried, saved while unsent. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends SdkTestBase {

    @Test
    public void eventsReachTheStreamInBatchesOfTheSizeOrOnTheTimeout() throws Exception {
        PrasSDK sdk = create("test", "user-1");   // batch size 2, timeout 10 s
        // The two segmentation calls were reported before the stream started: sent once it did.
        await(() -> standIn.eventBatches().size() == 1);
        // The first batch holds exactly two events, the batch size, in the order they were
        // reported.
        JSONArray first = new JSONArray(standIn.eventBatches().get(0));
        assertEquals(2, first.length());
        assertEquals("segmentation/init", first.getJSONObject(0).getString("method_name"));
        // The common fields come from createEvent: identity values from create and from the base
        // setup, plus device info.
        JSONObject event = first.getJSONObject(1);
        assertEquals("segmentation/evaluate", event.getString("method_name"));
        assertEquals("method_call", event.getString("event_type"));
        assertEquals("SDK_PAYMENT_API", event.getString("category"));
        assertEquals(PKG, event.getString("package_name"));
        assertEquals("user-1", event.getString("app_user_id"));
        assertEquals("session-1", event.getString("session_id"));
        assertEquals("test", event.getString("stage_name"));
        assertEquals(5004, event.getInt("sdk_version_code"));
        assertEquals("AndroidPhone", event.getString("device_type"));
        assertTrue(event.getLong("timestamp") > 0);
        // A first send carries attempt number 0. The second test sees it count up on resends.
        assertEquals(0, event.getInt("retry_attempt_number"));

        // answer completes the call. Its one event is below the batch size of 2, so it stays
        // queued.
        answer(h -> sdk.getProductDetails(new ArrayList<>(Arrays.asList("coins_100")), null, h));
        // Advances the virtual clock 9 s, one second short of the 10 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, standIn.eventBatches().size());   // one event waits for the timeout
        // The tenth second fires the timeout. The send then finishes asynchronously, hence the
        // await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> standIn.eventBatches().size() == 2);
        JSONArray second = new JSONArray(standIn.eventBatches().get(1));
        // A timeout flush sends a partial batch: one event instead of two.
        assertEquals(1, second.length());
        assertEquals("getProductDetails", second.getJSONObject(0).getString("method_name"));
    }

    @Test
    public void failedBatchesAreRetriedUpToTheLimitAndKeptInPrefsMeanwhile() throws Exception {
        PrasSDK sdk = create("test-es-down", "user-1");   // stream answers 500; 3 attempts, 1 s apart
        // The first batch is already failing and is held in the queue.
        await(() -> Analytics.instance.eventQueue.batches.size() == 1);
        sdk.getProductDetails(new ArrayList<>(Arrays.asList("coins_100")), null, h -> { });
        sdk.consumePurchase("token-1", h -> { });
        // Waits until the events from the two calls have formed another held batch.
        await(() -> Analytics.instance.eventQueue.batches.size() == 2);

        SharedPreferences prefs = PrefsStore.getInstance().preferences;
        boolean saved = false;
        // The existing count needs 9 one-second steps. 15 leaves room for the later batch formed
        // by the consume error.
        for (int step = 0; step < 15; step++) {   // 3 batches x (2 retries + drop), 1 s apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // OR-assignment: the prefs copy only has to be seen at some step, because it is
            // cleared once every batch has been dropped.
            saved |= prefs.getString("unsent_es_events", null) != null;
            // Real time lets work outside the main looper finish, and idle() then runs what that
            // work posted back.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(saved);
        // After the last drop, nothing is left in either the prefs key or the queue's batches.
        assertNull(prefs.getString("unsent_es_events", null));
        assertTrue(Analytics.instance.eventQueue.batches.isEmpty());

        // Groups the request bodies by their first event's method_name, in first-seen order,
        // collecting retry_attempt_number for each send. Three values 0, 1, 2 per batch mean three
        // sends and then a drop.
        Map<String, List<Integer>> attempts = new LinkedHashMap<>();
        for (String body : standIn.requestBodies("/es/down")) {
            JSONObject head = new JSONArray(body).getJSONObject(0);
            attempts.computeIfAbsent(head.getString("method_name"), k -> new ArrayList<>())
                    .add(head.getInt("retry_attempt_number"));
        }
        // The third batch is the consume's request_error (the stand-in has no such token).
        assertEquals("{segmentation/init=[0, 1, 2], getProductDetails=[0, 1, 2], consumePurchase:token-1=[0, 1, 2]}",
                attempts.toString());
    }
}
