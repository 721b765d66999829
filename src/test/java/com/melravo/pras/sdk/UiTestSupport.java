package com.melravo.pras.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.melravo.pras.sdk.views.update.AppUpdateActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.update.DownloadManager;
import app.update.RequestManager;
import app.update.WebStageController;
import common.result.Analytics;
import standin.BackendStandIn;

/** What the update-screen and widget tests share: the stand-in, the installed app, the reset of the SDK's statics. */
final class UiTestSupport {
    static final String APP_PACKAGE = "com.melravo.caesarscasino";

    static BackendStandIn startStandIn() {
        resetStatics();
        return new BackendStandIn(8765).start();
    }

    static void stop(BackendStandIn standIn) {
        RequestManager requests = RequestManager.instance;
        if (requests != null && requests.queue != null) requests.queue.stop();
        resetStatics();
        standIn.stop();
    }

    static void resetStatics() {
        RequestManager.instance = null;
        WebStageController.instance = null;
        Analytics.instance = null;
        DownloadManager.instance = null;
        AppUpdateActivity.instance = null;
        AppUpdateActivity.responseHandler = null;
        PaymentWidget.responseHandler = null;
        PaymentWidget.updateHandler = null;
        PaymentWidget.currentInstance = null;
        PaymentsSettingsWidget.responseHandler = null;
        PaymentsSettingsWidget.updateHandler = null;
        PaymentsSettingsWidget.currentInstance = null;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host app, whose package the SDK is created with (sessionId), installed at versionCode. */
    static void installApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = APP_PACKAGE;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP_PACKAGE;
        info.applicationInfo.name = "Demo Slots";
        info.applicationInfo.nonLocalizedLabel = "Demo Slots";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
