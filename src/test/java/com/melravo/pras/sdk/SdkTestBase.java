/*
 * Base class for the SDK tests. Before each test it clears the SDK's static singletons and starts
 * BackendStandIn; after the test it stops the server and clears them again. create and answer turn
 * the SDK's callback-based calls into blocking ones. They collect results into a list that await
 * polls, and await idles the Robolectric main looper between checks so that posted callbacks can
 * run.
 */
package com.melravo.pras.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import app.config.PrefsStore;
import app.update.DownloadManager;
import app.update.RequestManager;
import app.update.WebStageController;
import common.result.Analytics;
import standin.BackendStandIn;

/** Starts the stand-in on the stage config's port (8765) and resets the SDK's singletons around each test. */
public abstract class SdkTestBase {
    /**
     * Kept as a package name shared by all subclasses.
     */
    protected static final String PKG = "com.melravo.demo";   // the stand-in offers version 7 of it
    protected BackendStandIn standIn;
    protected Application app;

    @Before
    public void startStandIn() {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        standIn = new BackendStandIn(8765).start();
    }

    @After
    public void stopStandIn() {
        standIn.stop();
        resetSingletons();
    }

    static void resetSingletons() {
        // The Volley queue is stopped and the analytics sender's executor is shut down before
        // their singletons are dropped, so their threads do not keep running into the next test.
        if (RequestManager.instance != null && RequestManager.instance.queue != null) RequestManager.instance.queue.stop();
        RequestManager.instance = null;
        if (Analytics.instance != null) Analytics.instance.eventQueue.sender.executor.shutdownNow();
        Analytics.instance = null;
        // Nulling these instance fields keeps state, such as a held stage or stored prefs objects,
        // from carrying over between tests.
        WebStageController.instance = null;
        PrefsStore.instance = null;
        DownloadManager.instance = null;
    }

    /** Installs PKG at this version, as the SDK reads it when created. */
    protected void installApp(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        // The version code set here is what the update check compares with the version the backend
        // offers.
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected PrasSDK create(String stageName, String clientId) {
        List<IPrasSDK> created = new ArrayList<>();
        // The handler may run on a later looper turn, so the SDK is collected into a list that
        // await polls.
        PrasSDK.create(app, stageName, "session-1", clientId, "android", PKG, "ad-id-1", null, created::add);
        await(() -> !created.isEmpty());
        return (PrasSDK) created.get(0);
    }

    /** Runs the job and returns the one bundle its handler receives. */
    protected static Bundle answer(Consumer<PrasSDK.ResponseHandler> job) {
        List<Bundle> answers = new ArrayList<>();
        // Only the first Bundle is returned; any later ones are ignored.
        job.accept(answers::add);
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    protected static void await(BooleanSupplier done) {
        // The deadline is 20 seconds, expressed in nanoseconds.
        long deadline = System.nanoTime() + 20_000_000_000L;
        boolean ok;
        // The condition is checked before each idle, so a result that is already present returns
        // at once; on timeout, the last check decides the assertion.
        while (!(ok = done.getAsBoolean()) && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", ok);
    }
}
