/*
 * Robolectric tests of the app-update screen. A backend server is started before each test and
 * stopped after it. Each test installs the app package at a version code, calls performUpdate on a
 * new BillingManager, builds the activity the SDK asked for, and polls with idleUntil until the
 * dialog reaches the state being checked. Answers to performUpdate's handler collect in answers.
 * The cases are: an update taken to install, the no-update and unreachable-service messages,
 * cancelling a running download, and restoring the stage after the process is lost.
 */
package com.melravo.pras.sdk;

import static com.melravo.pras.sdk.UiTestSupport.APP_PACKAGE;
import static com.melravo.pras.sdk.UiTestSupport.app;
import static com.melravo.pras.sdk.UiTestSupport.idleUntil;
import static com.melravo.pras.sdk.UiTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.melravo.pras.sdk.network.ApplicationUpdateJobService;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.views.update.AppUpdateActivity;
import com.melravo.pras.sdk.views.update.AppUpdateDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.update.BillingManager;
import app.update.WebStageController;
import standin.BackendStandIn;

/** performUpdate → AppUpdateActivity/AppUpdateDialog → ApplicationUpdateJobService → install, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateScreenTest {
    /**
     * Action and extra key of the update broadcasts; updateBroadcastTypes filters on them.
     */
    private static final String UPDATE_STATE = "com.melravo.pras.sdk.ApplicationUpdateJobService.UPDATE_STATE_CHANGED";
    private static final String TYPE = "com.melravo.pras.sdk.ApplicationUpdateJobService.TYPE";

    private BackendStandIn standIn;
    /**
     * Every Bundle passed to performUpdate's handler, in order. The tests check its size to make
     * sure the handler is answered exactly once.
     */
    private final List<Bundle> answers = new ArrayList<>();

    @Before
    public void setUp() {
        standIn = UiTestSupport.startStandIn();
    }

    @After
    public void tearDown() {
        UiTestSupport.stop(standIn);
    }

    /**
     * A fresh manager for each call. Every manager reads the process-wide stage, so a stage
     * replaced in one step is seen by the next manager.
     */
    private static BillingManager newManager() {
        return new BillingManager(app(), "test", "app-1", "user-1", "android", APP_PACKAGE, "ad-id-1", null);
    }

    /** performUpdate, then the screen it asked for, resumed with its dialog. */
    private ActivityController<AppUpdateActivity> openUpdateScreen(BillingManager manager, boolean confirm) {
        // performUpdate only requests AppUpdateActivity. Robolectric does not launch started
        // activities, so the Intent is taken here and the activity is built by hand.
        manager.performUpdate(answers::add, confirm);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(AppUpdateActivity.class, intent).setup();
    }

    private static AppUpdateDialog dialogOf(AppUpdateActivity activity) {
        // Finds the dialog by its fragment tag. The result is null if the activity never added it.
        return (AppUpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("APP_UPDATE_DIALOG_FRAGMENT_TAG");
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static JobScheduler jobs() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private List<String> updateBroadcastTypes() {
        List<String> types = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            // Keeps only update-state broadcasts, recording their TYPE extra in send order.
            if (UPDATE_STATE.equals(intent.getAction())) types.add(intent.getStringExtra(TYPE));
        }
        return types;
    }

    @Test
    public void updateWithConfirmationDownloadsInstallsAndAnswersTheHandler() throws Exception {
        // Installed at version code 42, the app is offered an update. The download below is named
        // _43, and installing at 43 in the next test yields the no-update text.
        installApp(42);
        ActivityController<AppUpdateActivity> screen = openUpdateScreen(newManager(), true);
        AppUpdateDialog dialog = dialogOf(screen.get());
        // Waits for state 3, in which the labels below are asserted.
        idleUntil(() -> dialog.state == 3);
        assertEquals("Update available", text(dialog.titleView));
        assertEquals("A new version of Demo Slots is available. Update now?", text(dialog.updateFrame.descriptionText));
        assertEquals("Update", text(dialog.primaryButton));
        assertEquals("Later", text(dialog.linkButton));
        assertEquals(View.VISIBLE, dialog.linkButton.getVisibility());
        // Measures the dialog window at exactly 480 px wide and at most 800 px tall, then lays it
        // out. Both buttons must end up with a non-zero width.
        View window = dialog.getDialog().getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        assertTrue(dialog.primaryButton.getWidth() > 0 && dialog.linkButton.getWidth() > 0);

        // Clicking Update schedules job 12321 at once and moves the dialog to state 4. Robolectric
        // does not run scheduled jobs, so the service is started by hand.
        dialog.primaryButton.performClick();
        JobInfo job = jobs().getPendingJob(12321);
        assertNotNull(job);
        assertEquals(4, dialog.state);

        ServiceController<ApplicationUpdateJobService> service =
                Robolectric.buildService(ApplicationUpdateJobService.class).create();
        // onStartJob receives the pending job's own extras. Returning true means the work goes on
        // after the call, so the test then polls for the answer.
        assertTrue(service.get().onStartJob(new JobParameters(null, null, 12321, job.getExtras(), null, null, 0,
                false, false, false, null, null, null)));
        idleUntil(() -> answers.size() == 1);

        // The single answer carries RESPONSE_CODE 0, and the screen finishes.
        assertEquals(0, answers.get(0).getInt("RESPONSE_CODE"));
        assertTrue(screen.get().isFinishing());
        List<String> types = updateBroadcastTypes();
        assertTrue(types.toString(), types.contains("com.melravo.pras.sdk.ApplicationUpdateJobService.PROGRESS"));
        // Progress broadcasts may repeat, but COMPLETED must be the last update broadcast.
        assertEquals("com.melravo.pras.sdk.ApplicationUpdateJobService.COMPLETED", types.get(types.size() - 1));
        assertTrue(shadowOf(service.get()).getIsJobFinished());
        // The download is named after the package and version code in the app's files directory.
        // The length must match the 70000 bytes served.
        File apk = new File(app().getFilesDir(), APP_PACKAGE + "_43.apk");
        assertEquals(70000, apk.length());

        // The screen's Intent was already taken by openUpdateScreen, so the next started activity
        // is the installer.
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // A content URI from the file provider, with read permission granted, lets the installer
        // read a file in app-private storage.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.melravo.pras.sdk.pras.sdk.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith(apk.getName()));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Destroying the screen after it has finished must not answer the handler a second time.
        screen.pause().stop().destroy();
        assertEquals(1, answers.size());
    }

    @Test
    public void noUpdateShowsOkAndAnUnreachableUpdateServiceShowsTheCheckError() throws Exception {
        installApp(43);
        ActivityController<AppUpdateActivity> screen = openUpdateScreen(newManager(), true);
        AppUpdateDialog dialog = dialogOf(screen.get());
        // With no newer version the dialog still reaches state 3, but shows a single OK button.
        idleUntil(() -> dialog.state == 3);
        assertEquals("Demo Slots update", text(dialog.titleView));
        assertEquals("You have the latest version.", text(dialog.updateFrame.descriptionText));
        assertEquals("OK", text(dialog.primaryButton));
        assertEquals(View.GONE, dialog.linkButton.getVisibility());
        // OK answers the handler, and that screen is then destroyed before the failing case.
        dialog.primaryButton.performClick();
        idleUntil(() -> answers.size() == 1);
        screen.pause().stop().destroy();

        // The held stage now names an update service that nothing answers.
        BillingManager manager = newManager();
        // esUrl keeps events going to the test backend, while prasServiceUrl points where no
        // server listens, so the update check fails.
        WebStageController.instance.stage = new WebStage(new JSONObject()
                .put("cdnUrl", "x").put("ppsUrl", "x").put("pSettingsUrl", "x").put("segmentationProxyUrl", "x")
                .put("esUrl", standIn.baseUrl() + "/es/collect").put("prasServiceUrl", "http://127.0.0.1:9/pras"));
        AppUpdateDialog failing = dialogOf(openUpdateScreen(manager, true).get());
        // State 6 is where the check-error text and the OK button are asserted.
        idleUntil(() -> failing.state == 6);
        assertEquals("Could not check for updates. Please try again later.", text(failing.updateFrame.descriptionText));
        assertEquals("OK", text(failing.primaryButton));
    }

    @Test
    public void cancelWhileDownloadingAsksThenCancelsTheJob() throws Exception {
        installApp(42);
        ActivityController<AppUpdateActivity> screen = openUpdateScreen(newManager(), true);
        AppUpdateDialog dialog = dialogOf(screen.get());
        idleUntil(() -> dialog.state == 3);
        dialog.primaryButton.performClick();
        // The download has started: its job is pending.
        assertNotNull(jobs().getPendingJob(12321));

        // Close during the download first asks for confirmation, in state 5.
        dialog.closeButton.performClick();
        assertEquals(5, dialog.state);
        assertEquals("Cancel the update of Demo Slots?", text(dialog.updateFrame.descriptionText));
        assertEquals("Continue", text(dialog.primaryButton));
        assertEquals("Cancel update", text(dialog.secondaryButton));
        // Continue returns to state 4 and leaves the job pending.
        dialog.primaryButton.performClick();
        assertEquals(4, dialog.state);

        dialog.closeButton.performClick();
        // Close again, then Cancel update: the job is removed, the handler is answered once and
        // the screen finishes.
        dialog.secondaryButton.performClick();
        idleUntil(() -> answers.size() == 1);
        assertNull(jobs().getPendingJob(12321));
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void savedStateBringsTheStageBackAfterTheProcessIsLost() throws Exception {
        installApp(42);
        ActivityController<AppUpdateActivity> screen = openUpdateScreen(newManager(), true);
        Intent intent = screen.get().getIntent();
        idleUntil(() -> dialogOf(screen.get()).state == 3);
        // Counts stage fetches so far. The recreated screen must not add any.
        int stageFetches = standIn.requestCount("/stages/");
        // Held without its optional parts (eventStream, additionalParams, assetsServiceHost, newCdnUrl).
        WebStage held = WebStageController.instance.stage;
        // The held stage now has only the six fields set here, so saving and restoring are tested
        // without the optional ones.
        WebStageController.instance.stage = new WebStage(new JSONObject().put("cdnUrl", held.getCdnUrl())
                .put("ppsUrl", held.getPpsUrl()).put("esUrl", held.getEsUrl()).put("pSettingsUrl", held.getPaymentsSettingsUrl())
                .put("prasServiceUrl", held.getPrasServiceUrl()).put("segmentationProxyUrl", held.getSegmentationProxyUrl()));

        Bundle saved = new Bundle();
        // Collects the activity's saved state before it is destroyed.
        screen.saveInstanceState(saved).pause().stop().destroy();
        // Clearing the static controller imitates losing the process, so the recreated screen has
        // to get the stage back from the bundle.
        WebStageController.instance = null;
        // The round trip through a Parcel forces the stage through real parcelling, as after
        // process death, instead of keeping the same object in memory.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());

        // setup(restored) hands the bundle to onCreate as the saved state.
        ActivityController<AppUpdateActivity> recreated = Robolectric.buildActivity(AppUpdateActivity.class, intent).setup(restored);
        // The stage is back as soon as the activity is created, before any polling.
        assertEquals(held.getSegmentationProxyUrl(), WebStageController.instance.stage.getSegmentationProxyUrl());
        AppUpdateDialog dialog = dialogOf(recreated.get());
        idleUntil(() -> dialog.state == 3);
        assertEquals("Update available", text(dialog.titleView));
        // An unchanged count shows that the restored stage was used rather than fetched again.
        assertEquals(stageFetches, standIn.requestCount("/stages/"));
        // No answer yet: the recreated screen is still offering the update.
        assertTrue(answers.isEmpty());
    }
}
