/*
 * Hosts the update dialog and turns its callbacks into work. A download request becomes a one-off
 * JobScheduler job under a fixed id, a cancel event drops that package's download task and cancels
 * the same job, and dismissing the dialog reports OK to the static response handler before
 * finishing. The static instance field points at the live activity from onCreate until onDestroy.
 * The shared DownloadManager singleton is guarded by a lock on its class and is cleared when the
 * activity is destroyed.
 */
package com.melravo.pras.sdk.views.update;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.R;
import com.melravo.pras.sdk.network.ApplicationUpdateJobService;
import com.melravo.pras.sdk.network.models.AppUpdateDto;
import com.melravo.pras.sdk.network.models.results.BillingResult;

import app.update.ApkDownloadTask;
import app.update.DownloadManager;
import app.update.ResultCode;
import app.config.Logger;
import state.StateSaver;

/**
 * Activity walks user though the whole app upgade process.<br />
 * Wrapper around {@link AppUpdateDialog} to provide additional top
 * level activity functions needed.
 */
public class AppUpdateActivity extends AppCompatActivity
                               implements AppUpdateDialog.UpdateDialogListener {

    /* statics */
    public static AppUpdateActivity instance;

    /* globals */
    public static PrasSDK.ResponseHandler responseHandler;

    /* lifecycle methods */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the restored values are in place when the superclass
        // recreates saved fragments.
        StateSaver.restore(savedInstanceState);
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_app_update);
        instance = this;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // After a recreation, the restored fragment manager can already hold a dialog under this
        // tag, and removing it in the same transaction keeps a single dialog on screen.
        Fragment existingFragment = getSupportFragmentManager().findFragmentByTag("APP_UPDATE_DIALOG_FRAGMENT_TAG");
        if (existingFragment != null) {
            ft.remove(existingFragment);
        }

        // Putting the transaction on the back stack lets Back reverse the show and remove the
        // dialog.
        ft.addToBackStack(null);
        new AppUpdateDialog()
                .show(ft, "APP_UPDATE_DIALOG_FRAGMENT_TAG");
    }

    @Override
    public final void onDestroy() {
        // This locks on the class, as onEvent does, so the manager cannot be created and torn down
        // at the same time. Its tasks are removed from the map here but not cancelled.
        synchronized (DownloadManager.class) {
            if (DownloadManager.instance != null) {
                DownloadManager.instance.tasks.clear();
                DownloadManager.instance = null;
            }
        }
        super.onDestroy();
        // Clearing the field after super.onDestroy stops the static reference from keeping a
        // destroyed activity reachable.
        instance = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        StateSaver.save(outState);
        super.onSaveInstanceState(outState);
    }

    /* UpdateDialogListener implementation */
    @Override
    public final void onDownloadRequested(AppUpdateDto apkInfo) {
        Application application = getApplication();
        PersistableBundle extra = new PersistableBundle();
        // JobInfo extras accept only a PersistableBundle, so the DTO is converted before being
        // nested under this key.
        extra.putPersistableBundle("pras_sdk_application_update_job_service_apk_info_arg", apkInfo.constructPersistableBundle());

        // Id 12321 is the same value that onEvent cancels, and scheduling again under it replaces
        // the pending job. A zero latency with a zero override deadline lets the job start at
        // once, even before its network constraint is met.
        JobInfo jobInfo = new JobInfo.Builder(12321,
                                              new ComponentName(application,
                                                                ApplicationUpdateJobService.class))
                .setExtras(extra)
                .setPersisted(false)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(0)
                .setMinimumLatency(0)
                .build();

        JobScheduler js = (JobScheduler) getApplication().getSystemService(JOB_SCHEDULER_SERVICE);
        int rc = js.schedule(jobInfo);
        // The result code is used only for this debug log, and the dialog gets no signal either
        // way.
        Logger.debug(rc == JobScheduler.RESULT_SUCCESS ? "Job scheduled" : "Job not scheduled");
    }

    @Override
    public final void onEvent(String packageName) {
        Application application = getApplication();
        DownloadManager manager;
        // lazily creates the shared download manager
        synchronized (DownloadManager.class) {
            if (DownloadManager.instance == null) {
                DownloadManager.instance = new DownloadManager(application);
            }
            manager = DownloadManager.instance;
        }
        // Removing the task by its key means a repeated event for the same package finds nothing
        // to cancel. cancel(false) does not interrupt a running task.
        ApkDownloadTask task = manager.tasks.remove(packageName);
        if (task != null) {
            task.cancel(false);
        }
        JobScheduler js = (JobScheduler)getApplication().getSystemService(JOB_SCHEDULER_SERVICE);
        // Cancels the job that onDownloadRequested scheduled under the same id, whether it is
        // still pending or already running.
        js.cancel(12321);
    }

    @Override
    public final void onDialogCancelled() {
        // The static handler is read once into a local, so the null check and the call see the
        // same value.
        PrasSDK.ResponseHandler handler = responseHandler;
        if (handler != null) {
            // Cancelling the dialog is reported to the handler as RESULT_OK.
            handler.onResponse(new BillingResult(ResultCode.RESULT_OK).toBundle());
        }
        finish();
    }

}
