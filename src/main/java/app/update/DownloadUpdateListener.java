/*
 * Downloads an available app update after an update check and tells the caller how the download
 * ended. A check result coded RESULT_ERROR is answered at once with RESULT_ERROR. Any other result
 * goes to the process-wide DownloadManager, whose callback answers the handler with the download's
 * response code.
 */
package app.update;

import android.app.Application;
import android.content.Context;

import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.DownloadApkResult;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.network.models.results.CheckAppUpdateResult;

public final class DownloadUpdateListener implements BillingManager.UpdateResultListener {

    public final BillingManager manager;
    public final PrasSDK.ResponseHandler handler;

    public DownloadUpdateListener(BillingManager manager, PrasSDK.ResponseHandler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public final void onUpdateChecked(CheckAppUpdateResult updateResult) {

        // Only RESULT_ERROR stops here; every other code, OK or not, is handed to the downloader.
        if (updateResult.getResult().getResponseCode() == ResultCode.RESULT_ERROR) {
            handler.onResponse(new BillingResult(ResultCode.RESULT_ERROR).toBundle());
            return;
        }

        Context context = manager.context;
        DownloadManager downloader;
        // DownloadManager is a lazily created process-wide instance; the check and the assignment
        // share one lock so two callers cannot create separate downloaders.
        synchronized (DownloadManager.class) {
            if (DownloadManager.instance == null) {
                // The downloader is built from the application context, not the manager's context.
                // The cast requires getApplicationContext to return an Application.
                DownloadManager.instance = new DownloadManager((Application) context.getApplicationContext());
            }
            downloader = DownloadManager.instance;
        }
        // The whole check result goes to the downloader, which decides what to fetch from it.
        downloader.download(updateResult.getResult(), new ResponseCallback<DownloadApkResult>() {

            @Override
            public void onResponse(DownloadApkResult response) {

                // The caller gets only the download's response code, with no update details.
                handler.onResponse(new BillingResult(response.getResponseCode()).toBundle());
            }
        });
    }
}
