package app.update;

import android.app.Application;
import android.content.Context;

import com.melravo.pras.sdk.network.models.AppUpdateDto;
import com.melravo.pras.sdk.network.models.DownloadApkResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide holder of the running ApkDownloadTasks, by package name. A finished task answers
 * through callback, which lets it go.
 */
public final class DownloadManager {
    public static DownloadManager instance;
    public final Map<String, ApkDownloadTask> tasks = new ConcurrentHashMap<>();
    public final ResponseCallback<DownloadApkResult> callback = new ResponseCallback<DownloadApkResult>() {
        @Override
        public void onResponse(DownloadApkResult result) {
            tasks.remove(result.getPackageName());
        }
    };
    public final Context context;

    public DownloadManager(Application application) {
        this.context = application;
    }

    /** Creates, keeps and starts the task; cb gets the download's result after the task is let go. */
    public void download(AppUpdateDto dto, final ResponseCallback<DownloadApkResult> cb) {
        ApkDownloadTask task = new ApkDownloadTask(dto, context, new ResponseCallback<DownloadApkResult>() {
            @Override
            public void onResponse(DownloadApkResult result) {
                callback.onResponse(result);
                cb.onResponse(result);
            }
        });
        tasks.put(dto.getPackageName(), task);
        task.execute();
    }
}
