package app.config;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Installs a downloaded APK via the system package-installer intent.
 * Handles FileProvider content URIs on Android 7.0+ (API 24) and falls back to
 * plain file URIs + world-readable flag on older versions.
 */
public final class ApkInstaller {

    public static void installApk(File file, Application application) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(
                    application.getApplicationContext(),
                    application.getApplicationContext().getPackageName() + ".pras.sdk.fileprovider",
                    file
            );
        } else {
            // Below API 24 the installer opens the file directly, so it is made readable by all
            // users.
            file.setReadable(true, false);
            fileUri = Uri.fromFile(file);
        }
        intent.setData(fileUri);
        // Needed because the activity is started from an Application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        application.startActivity(intent);
    }
}
