/*
 * Covers PrasSDK creation: loading the named stage config through WebStageController, the
 * segmentation init and evaluate calls that follow, and starting the analytics event queue. It
 * also checks that bad stage names fail while create still hands back an SDK, and that concurrent
 * loads share one fetch. Further tests check that a segmentation failure falls back to the stage's
 * default and that a WebStage survives a Parcel round trip. Results are read through the static
 * instances of the controller, Segmentation and Analytics, which SdkTestBase clears around each
 * test.
 */
package com.melravo.pras.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.segmentation.Segmentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.WebStageController;
import app.update.WebStageListener;
import common.result.Analytics;

/** SDK creation, the stage config and segmentation. */
@RunWith(RobolectricTestRunner.class)
public class PrasSdkTest extends SdkTestBase {

    @Test
    public void createLoadsStageThenStartsSegmentationAndEventStream() {
        PrasSDK sdk = create("test", "user-new-widget");
        assertNotNull(sdk.manager);
        WebStage stage = WebStageController.instance.stage;
        // The "test" stage points its URLs at the local backend on port 8765.
        assertEquals("http://127.0.0.1:8765/pps", stage.getPpsUrl());
        // Segmentation runs after the stage has loaded, with exactly one init call and one
        // evaluate call.
        assertEquals(1, standIn.requestCount("/seg/segmentation-proxy/1.0/public/init"));
        assertEquals(1, standIn.requestCount("/seg/segmentation-proxy/1.0/public/evaluate"));
        assertTrue(Segmentation.getInstance().hasNewWidgetFeature());
        assertTrue(Analytics.instance.eventQueue.started);
        // The event sender's base URL is the stage's esUrl, so events go to the local backend.
        assertEquals(stage.getEsUrl(), Analytics.instance.eventQueue.sender.baseUrl);
    }

    @Test
    public void unknownOrInvalidStageFailsButCreationCompletes() {
        // Apart from the unknown name, each stage here either fails validation as a whole or lacks
        // one required URL.
        String[] stages = {"no-such-stage", "test-invalid", "test-missing-cdnUrl", "test-missing-ppsUrl",
                "test-missing-esUrl", "test-missing-pSettingsUrl", "test-missing-prasServiceUrl",
                "test-missing-segmentationProxyUrl"};
        for (String stageName : stages) {
            List<String> outcome = new ArrayList<>();
            create(stageName, "user-1");   // returns only once the handler got the SDK
            // A fresh load after creation reports failure for each listed stage and leaves no
            // stage held.
            WebStageController.getInstance().load(listener(outcome), "test");
            await(() -> !outcome.isEmpty());
            assertEquals(stageName, "failure", outcome.get(0));
            assertNull(WebStageController.instance.stage);
        }
        // No stage ever loaded, so segmentation was never contacted.
        assertEquals(0, standIn.requestCount("/seg/"));
    }

    @Test
    public void loadsWhileFetchingWaitThenHeldStageAnswersAtOnce() {
        // create is not awaited here, so both loads below are issued while the stage fetch is
        // still in flight.
        PrasSDK.create(app, "test", "session-1", "user-1", "android", PKG, "ad-id-1", null, sdk -> { });
        List<String> outcome = new ArrayList<>();
        WebStageController.getInstance().load(listener(outcome), "first");
        WebStageController.getInstance().load(listener(outcome), "second");
        await(() -> outcome.size() == 2);
        assertEquals("[stage, stage]", outcome.toString());
        // Both waiting loads were answered from a single /stages/ request.
        assertEquals(1, standIn.requestCount("/stages/"));

        // Once a stage is held, load answers synchronously, with no new request and no new
        // segmentation init.
        WebStageController.getInstance().load(listener(outcome), "held");
        assertEquals(3, outcome.size());   // answered before any idling
        assertEquals(1, standIn.requestCount("/stages/"));
        assertEquals(1, standIn.requestCount("/seg/segmentation-proxy/1.0/public/init"));
    }

    @Test
    public void segmentationFailureFallsBackToStageDefault() {
        // Segmentation fails for this user, so hasNewWidgetFeature takes the stage's default: true
        // for "test-new-widget" and false for "test".
        create("test-new-widget", "user-seg-fail");
        assertTrue(Segmentation.getInstance().hasNewWidgetFeature());
        assertNotNull(WebStageController.instance.stage);
        create("test", "user-seg-fail");
        assertFalse(Segmentation.getInstance().hasNewWidgetFeature());
        // The event queue still starts even though segmentation failed.
        assertTrue(Analytics.instance.eventQueue.started);
    }

    @Test
    public void stageWithoutOptionalFieldsSurvivesParcelling() throws Exception {
        // Only the required URLs and defaultNewWidget are given, so newCdnUrl is absent and must
        // read back as null after parcelling.
        WebStage stage = new WebStage(new JSONObject("{cdnUrl:c, ppsUrl:p, esUrl:e, pSettingsUrl:s,"
                + " prasServiceUrl:u, segmentationProxyUrl:g, defaultNewWidget:true}"));
        Parcel parcel = Parcel.obtain();
        stage.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before it can be read back.
        parcel.setDataPosition(0);
        WebStage restored = WebStage.CREATOR.createFromParcel(parcel);
        assertNull(restored.getNewCdnUrl());
        assertTrue(restored.getDefaultNewWidget());
        assertEquals("g", restored.getSegmentationProxyUrl());
        assertEquals("u", restored.getPrasServiceUrl());
    }

    private static WebStageListener listener(List<String> outcome) {
        // Records "failure" or "stage" in call order, so tests can count the answers and compare
        // their sequence.
        return new WebStageListener() {
            @Override
            public void onFailure() {
                outcome.add("failure");
            }

            @Override
            public void onStage(WebStage webStage) {
                outcome.add("stage");
            }
        };
    }
}
