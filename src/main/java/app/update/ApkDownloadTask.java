/*
 * Downloads an update APK on a background thread into the app's internal files directory and
 * reports each outcome as a broadcast. All broadcasts share one action and are told apart by the
 * "download_apk_task_type" extra (success, failure, canceled or progress). doInBackground first
 * reuses a file whose length equals the expected size. Otherwise it deletes every file starting
 * with the package name plus an underscore, streams the URL into the target file and checks the
 * length again. The returned ResultCode reaches onPostExecute, which wraps it with the package
 * name in a DownloadApkResult for the callback.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.melravo.pras.sdk.network.models.AppUpdateDto;
import com.melravo.pras.sdk.network.models.DownloadApkResult;

import app.config.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class ApkDownloadTask extends AsyncTask {
    public final AppUpdateDto appUpdate;
    public final Context context;
    /**
     * Set to null after the first delivery, so onResponse runs at most once per task instance.
     */
    public ResponseCallback<DownloadApkResult> callback;

    public ApkDownloadTask(AppUpdateDto appUpdate, Context context, ResponseCallback<DownloadApkResult> callback) {
        this.appUpdate = appUpdate;
        this.context = context;
        this.callback = callback;
    }

    /**
     * The success broadcast carries the File itself as a Serializable extra, along with the
     * package name and version code, so a receiver can install it without rebuilding the path.
     */
    public final void sendSuccessBroadcast(File file) {
        Intent intent = new Intent();
        intent.setAction("com.melravo.pras.sdk.install_apk");
        intent.putExtra("download_apk_task_type", "download_apk_task_success");
        intent.putExtra("download_apk_task_package_name", this.appUpdate.getPackageName());
        intent.putExtra("download_apk_task_success", file);
        intent.putExtra("download_apk_task_version_code", this.appUpdate.getVersionCode());
        this.context.sendBroadcast(intent);
    }

    /**
     * AsyncTask calls this on the main thread only when the task was not cancelled. A cancelled
     * download reports itself solely through the canceled broadcast, and the callback is never
     * invoked.
     */
    public final void onPostExecute(Object object) {
        ResultCode result = (ResultCode) object;
        ResponseCallback<DownloadApkResult> downloadCallback = this.callback;
        if (downloadCallback != null) {
            downloadCallback.onResponse(new DownloadApkResult(this.appUpdate.getPackageName(), result));
            this.callback = null;
        }
    }

    /**
     * Returns ResultCode.RESULT_OK only after a success broadcast. Every other path returns
     * RESULT_ERROR after a failure or canceled broadcast, or rethrows a non-IO throwable.
     */
    public final Object doInBackground(Object[] params) {
        // The name joins package and version code, so package "com.example.app" at version 42
        // becomes "com.example.app_42.apk".
        File outputFile = new File(this.context.getFilesDir(), appUpdate.getPackageName() + "_" + appUpdate.getVersionCode() + ".apk");
        // Reuse an already downloaded file when its size matches.
        if (outputFile.exists()) {
            boolean sizeMatches = false;
            try {
                // getSize returns an Integer, so a null size throws on unboxing here; the catch
                // turns that into a mismatch and forces a fresh download.
                sizeMatches = outputFile.length() == appUpdate.getSize();
            } catch (Exception e) {
                if (Logger.getInstance().enabled) {
                    e.printStackTrace();
                }
            }
            if (sizeMatches) {
                sendSuccessBroadcast(outputFile);
                return ResultCode.RESULT_OK;
            }
        }
        // Remove older downloads of this package.
        File filesDir = this.context.getFilesDir();
        String packageName = this.appUpdate.getPackageName();
        if (filesDir.exists()) {
            // The trailing underscore keeps the match to this package's downloads. It also catches
            // the target file itself when it exists with the wrong size, so the stream below
            // always writes into a fresh file.
            File[] listFiles = filesDir.listFiles(new ApkPrefixFilter(packageName + "_"));
            if (listFiles != null) {
                for (File oldFile : listFiles) {
                    try {
                        // A file that cannot be deleted is skipped silently, and the download
                        // still proceeds.
                        oldFile.delete();
                    } catch (SecurityException ignored) {
                    }
                }
            }
        }
        String apk = this.appUpdate.getApk();
        // A null or zero size turns off percentage progress below but does not stop the download.
        Integer size = this.appUpdate.getSize();
        InputStream inputStream;
        try {
            URLConnection connection = new URL(apk).openConnection();
            // Both timeouts are 15 seconds. A stalled read raises an IOException inside the loop
            // and ends in the failure branch.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            Intent intent = new Intent();
            intent.setAction("com.melravo.pras.sdk.install_apk");
            intent.putExtra("download_apk_task_type", "download_apk_task_failure");
            intent.putExtra("download_apk_task_package_name", this.appUpdate.getPackageName());
            intent.putExtra("download_apk_task_failure", e);
            context.sendBroadcast(intent);
            return ResultCode.RESULT_ERROR;
        }
        FileOutputStream fileOutputStream = null;
        try {
            // Checking before the FileOutputStream opens means a task cancelled during connection
            // leaves no empty file behind.
            if (isCancelled()) {
                Intent intent = new Intent();
                intent.setAction("com.melravo.pras.sdk.install_apk");
                intent.putExtra("download_apk_task_type", "download_apk_task_canceled");
                intent.putExtra("download_apk_task_package_name", this.appUpdate.getPackageName());
                context.sendBroadcast(intent);
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Throwable ignored) {
                }
                return ResultCode.RESULT_ERROR;
            }
            byte[] buffer = new byte[4096];
            fileOutputStream = new FileOutputStream(outputFile);
            long downloadedBytes = 0;
            // -1 serves as a sentinel for "no percentage known". When size is null or 0, progress
            // stays at -1, equal to lastProgress, so no progress broadcast is ever sent.
            int progress = -1;
            int lastProgress = -1;
            while (true) {
                int read = inputStream.read(buffer);
                if (read != -1) {
                    // Cancellation is checked before each chunk is written, so a cancelled task
                    // stops without writing the chunk it just read.
                    if (isCancelled()) {
                        fileOutputStream.close();
                        Intent intent = new Intent();
                        intent.setAction("com.melravo.pras.sdk.install_apk");
                        intent.putExtra("download_apk_task_type", "download_apk_task_canceled");
                        intent.putExtra("download_apk_task_package_name", this.appUpdate.getPackageName());
                        context.sendBroadcast(intent);
                        try {
                            fileOutputStream.close();
                            inputStream.close();
                        } catch (Throwable ignored) {
                        }
                        return ResultCode.RESULT_ERROR;
                    }
                    fileOutputStream.write(buffer, 0, read);
                    downloadedBytes += read;
                    if (size != null && size.intValue() != 0) {
                        // Floor of the percentage: 50,000 of 200,000 bytes gives (int) 25.0 = 25.
                        // More bytes than expected can push it above 100.
                        progress = (int) (downloadedBytes * 100.0d / size.intValue());
                    }
                    // Broadcasts only when the whole percentage changes, so a known size yields
                    // about one progress broadcast per percent, not one per 4 KB chunk.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        Intent intent = new Intent();
                        intent.setAction("com.melravo.pras.sdk.install_apk");
                        intent.putExtra("download_apk_task_type", "download_apk_task_progress");
                        intent.putExtra("download_apk_task_package_name", this.appUpdate.getPackageName());
                        intent.putExtra("download_apk_task_progress", progress);
                        context.sendBroadcast(intent);
                    }
                    // A second check after the broadcast lets cancellation take effect before the
                    // next blocking read.
                    if (isCancelled()) {
                        fileOutputStream.close();
                        Intent intent = new Intent();
                        intent.setAction("com.melravo.pras.sdk.install_apk");
                        intent.putExtra("download_apk_task_type", "download_apk_task_canceled");
                        intent.putExtra("download_apk_task_package_name", this.appUpdate.getPackageName());
                        context.sendBroadcast(intent);
                        try {
                            fileOutputStream.close();
                            inputStream.close();
                        } catch (Throwable ignored) {
                        }
                        return ResultCode.RESULT_ERROR;
                    }
                } else {
                    // read returned -1, meaning end of stream. Both streams are closed before the
                    // length check so the file length reflects all written bytes.
                    try {
                        fileOutputStream.close();
                        inputStream.close();
                    } catch (Throwable ignored) {
                    }
                    // The only validation is comparing the byte length with the expected size. A
                    // file of the wrong length stays on disk until the prefix cleanup of a later
                    // run removes it.
                    if (outputFile.exists()) {
                        boolean sizeMatches = false;
                        try {
                            sizeMatches = outputFile.length() == appUpdate.getSize();
                        } catch (Exception e) {
                            if (Logger.getInstance().enabled) {
                                e.printStackTrace();
                            }
                        }
                        if (sizeMatches) {
                            sendSuccessBroadcast(outputFile);
                            return ResultCode.RESULT_OK;
                        }
                    }
                    // The failure exception carries this fixed message, and receivers get it
                    // through the failure extra.
                    Exception checksumError = new Exception("File checksum is invalid");
                    Intent intent = new Intent();
                    intent.setAction("com.melravo.pras.sdk.install_apk");
                    intent.putExtra("download_apk_task_type", "download_apk_task_failure");
                    intent.putExtra("download_apk_task_package_name", this.appUpdate.getPackageName());
                    intent.putExtra("download_apk_task_failure", checksumError);
                    context.sendBroadcast(intent);
                    return ResultCode.RESULT_ERROR;
                }
            }
        } catch (IOException e) {
            if (Logger.getInstance().enabled) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            intent.setAction("com.melravo.pras.sdk.install_apk");
            intent.putExtra("download_apk_task_type", "download_apk_task_failure");
            intent.putExtra("download_apk_task_package_name", this.appUpdate.getPackageName());
            intent.putExtra("download_apk_task_failure", e);
            this.context.sendBroadcast(intent);
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Throwable ignored) {
                    return ResultCode.RESULT_ERROR;
                }
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable ignored) {
            }
            return ResultCode.RESULT_ERROR;
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Throwable ignored) {
                    throw th;
                }
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable ignored) {
            }
            throw th;
        }
    }
}
