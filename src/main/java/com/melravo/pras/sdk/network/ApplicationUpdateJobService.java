/*
 * A job that downloads an app update and installs it when the download succeeds, while reporting
 * its progress to the rest of the app. onStartJob rebuilds the update from the job extras,
 * registers a new download task in the shared DownloadManager under its package name, and
 * announces progress 0. The receiver set up in onCreate turns each task event into an
 * UPDATE_STATE_CHANGED broadcast, and on success, cancel or failure it removes the task and
 * finishes the job. onCreate must run before onStartJob so that the manager and receiver exist,
 * and onDestroy releases both.
 */
package com.melravo.pras.sdk.network;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.melravo.pras.sdk.network.models.AppUpdateDto;

import app.config.ApkInstaller;
import app.config.Logger;
import app.update.ApkDownloadTask;
import app.update.DownloadManager;
import app.update.ResponseCallback;

import java.io.File;

public class ApplicationUpdateJobService extends JobService {

    public static final int SERVICE_ID = 0;

    /**
     * Created and registered once in onCreate, then unregistered and set to null in onDestroy.
     */
    public BroadcastReceiver updateReceiver;

    /**
     * Shared process-wide manager, set in onCreate and cleared in onDestroy; onStartJob declines
     * the job while this is null.
     */
    public DownloadManager downloadManager;
    /**
     * Only intents with this action reach the receiver, and because it is registered as not
     * exported, only broadcasts sent from inside the app are delivered.
     */
    public final IntentFilter intentFilter = new IntentFilter("com.melravo.pras.sdk.install_apk");
    /**
     * Parameters of the latest onStartJob call; the receiver passes them to jobFinished to end
     * that job.
     */
    public JobParameters jobParams;
    /**
     * Replaced on each onStartJob call with the update rebuilt from the job's extras.
     */
    public AppUpdateDto appUpdate;

    @Override
    public final void onCreate() {
        super.onCreate();
        Application application = getApplication();
        DownloadManager instance;
        // Locking on the class lets only one caller create the singleton, so services started at
        // the same time share one task map; it is built with the Application so it does not hold
        // on to this service.
        synchronized (DownloadManager.class) {
            if (DownloadManager.instance == null) {
                DownloadManager.instance = new DownloadManager(application);
            }
            instance = DownloadManager.instance;
        }
        downloadManager = instance;
        // Keeps a second receiver from being registered if onCreate runs again before onDestroy.
        if (null == updateReceiver) {
            // Relays download task events as update state broadcasts.
            updateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The package name is the key into manager.tasks, so the receiver can find the
                    // task that sent this event.
                    final String packageName = intent.getStringExtra("download_apk_task_package_name");
                    final String type = intent.getStringExtra("download_apk_task_type");

                    // The task type picks one of four branches; an intent with any other type, or
                    // none, is ignored.
                    if ("download_apk_task_success".equals(type)) {
                        File apk = (File) intent.getSerializableExtra("download_apk_task_success");
                        // Falls back to 0 when the event carries no version code, and that 0 is
                        // forwarded in the COMPLETED broadcast.
                        int versionCode = intent.getIntExtra("download_apk_task_version_code", 0);
                        // Passing false tells JobScheduler not to reschedule the job.
                        jobFinished(jobParams, false);
                        Intent update = new Intent();
                        update.setAction("com.melravo.pras.sdk.ApplicationUpdateJobService.UPDATE_STATE_CHANGED");
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.PACKAGE_NAME", packageName);
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.TYPE",
                                "com.melravo.pras.sdk.ApplicationUpdateJobService.COMPLETED");
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.VERSION_CODE", versionCode);
                        // Listeners receive COMPLETED before the installer is launched on the
                        // downloaded file.
                        sendBroadcast(update);
                        ApkInstaller.installApk(apk, getApplication());
                        DownloadManager manager = downloadManager;
                        if (manager != null) {
                            // Removing the task first means a later event for the same package
                            // finds nothing to cancel; cancel(false) does not interrupt the task
                            // if it is still running.
                            ApkDownloadTask task = manager.tasks.remove(packageName);
                            if (task != null) {
                                task.cancel(false);
                            }
                        }
                        jobFinished(jobParams, false);
                    } else if ("download_apk_task_progress".equals(type)) {
                        // A missing progress value arrives as -1 and is forwarded unchanged.
                        int progress = intent.getIntExtra("download_apk_task_progress", -1);
                        Intent update = new Intent();
                        update.setAction("com.melravo.pras.sdk.ApplicationUpdateJobService.UPDATE_STATE_CHANGED");
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.PACKAGE_NAME", packageName);
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.TYPE",
                                "com.melravo.pras.sdk.ApplicationUpdateJobService.PROGRESS");
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.PROGRESS", progress);
                        // Progress events only relay state, so the job stays active.
                        sendBroadcast(update);
                    } else if ("download_apk_task_canceled".equals(type)) {
                        // On cancel, the task is dropped from the map before the CANCELED state is
                        // broadcast and the job ends.
                        DownloadManager manager = downloadManager;
                        if (manager != null) {
                            ApkDownloadTask task = manager.tasks.remove(packageName);
                            if (task != null) {
                                task.cancel(false);
                            }
                        }
                        Intent update = new Intent();
                        update.setAction("com.melravo.pras.sdk.ApplicationUpdateJobService.UPDATE_STATE_CHANGED");
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.PACKAGE_NAME", packageName);
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.TYPE",
                                "com.melravo.pras.sdk.ApplicationUpdateJobService.CANCELED");
                        sendBroadcast(update);

                        jobFinished(jobParams, false);
                    } else if ("download_apk_task_failure".equals(type)) {
                        // The failure event carries the exception itself, and its message becomes
                        // the ERROR_MESSAGE extra.
                        Exception ex = (Exception) intent.getSerializableExtra("download_apk_task_failure");
                        DownloadManager manager = downloadManager;
                        if (manager != null) {
                            ApkDownloadTask task = manager.tasks.remove(packageName);
                            if (task != null) {
                                task.cancel(false);
                            }
                        }
                        String errorMessage = ex.getMessage();
                        Intent update = new Intent();
                        update.setAction("com.melravo.pras.sdk.ApplicationUpdateJobService.UPDATE_STATE_CHANGED");
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.PACKAGE_NAME", packageName);
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.TYPE",
                                "com.melravo.pras.sdk.ApplicationUpdateJobService.FAILURE");
                        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.ERROR_MESSAGE", errorMessage);
                        sendBroadcast(update);

                        // The exception is logged only when the SDK logger is switched on, but the
                        // FAILURE broadcast is sent either way.
                        if (Logger.getInstance().enabled) {
                            Log.e("PrasSDK", "AppUpdateService", ex);
                        }

                        jobFinished(jobParams, false);
                    }
                }
            };
            // RECEIVER_NOT_EXPORTED makes ContextCompat apply the same rule on every API level, so
            // apps outside this one cannot send fake task events.
            ContextCompat.registerReceiver(this, updateReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public final boolean onStartJob(JobParameters params) {
        // Saved so that the receiver can call jobFinished for this job when the download ends.
        this.jobParams = params;

        PersistableBundle extras = params.getExtras();
        // The extras must hold the bundle from constructPersistableBundle under this key.
        this.appUpdate = new AppUpdateDto(extras.getPersistableBundle("pras_sdk_application_update_job_service_apk_info_arg"));

        // Read once into a local so the null check and every use below see the same manager.
        final DownloadManager downloadManager = this.downloadManager;
        // Returning false tells JobScheduler that no work is running, so the job ends right away.
        if (downloadManager == null) return false;
        ResponseCallback callback = downloadManager.callback;
        // The task uses the manager's context and callback, so results reach the callback the
        // manager holds.
        ApkDownloadTask task = new ApkDownloadTask(appUpdate, downloadManager.context, callback);
        // The task is stored under its package name before it starts, so the receiver can find it
        // by the package name in its events.
        downloadManager.tasks.put(appUpdate.getPackageName(), task);
        task.execute();

        String packageName = appUpdate.getPackageName();
        Intent update = new Intent();
        update.setAction("com.melravo.pras.sdk.ApplicationUpdateJobService.UPDATE_STATE_CHANGED");
        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.PACKAGE_NAME", packageName);
        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.TYPE",
                "com.melravo.pras.sdk.ApplicationUpdateJobService.PROGRESS");
        // An initial progress of 0 tells listeners that the download has started before the first
        // real progress event arrives.
        update.putExtra("com.melravo.pras.sdk.ApplicationUpdateJobService.PROGRESS", 0);
        sendBroadcast(update);

        // Returning true keeps the job active until the receiver calls jobFinished.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        // Returning false asks JobScheduler not to reschedule a stopped job, and the download task
        // is left as it is.
        return false;
    }

    @Override
    public final void onDestroy() {
        // The receiver is unregistered first so that no event uses the fields after they are
        // cleared below.
        unregisterReceiver(updateReceiver);
        updateReceiver = null;
        downloadManager = null;
        super.onDestroy();
    }


}
