/*
 * Static helpers for the widget and update-screen tests. startStandIn and stop bracket each test
 * with resetStatics, which clears SdkTestBase's singletons as well as the static handlers and
 * current instances kept by AppUpdateActivity and both widgets. installApp registers the host
 * package with a label, and idleUntil reuses SdkTestBase.await.
 */
package com.melravo.pras.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.melravo.pras.sdk.views.update.AppUpdateActivity;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/** What the update-screen and widget tests share: the stand-in, the installed app, the reset of the SDK's statics. */
final class UiTestSupport {
    static final String APP_PACKAGE = "com.melravo.caesarscasino";

    static BackendStandIn startStandIn() {
        resetStatics();
        return new BackendStandIn(8765).start();
    }

    static void stop(BackendStandIn standIn) {
        resetStatics();
        // Statics are cleared before the server stops, the reverse of the order in startStandIn.
        standIn.stop();
    }

    static void resetStatics() {
        SdkTestBase.resetSingletons();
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
        // Unlike SdkTestBase.installApp, this also supplies an ApplicationInfo with a package name
        // and label.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = APP_PACKAGE;
        info.applicationInfo.name = "Demo Slots";
        info.applicationInfo.nonLocalizedLabel = "Demo Slots";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    static void idleUntil(BooleanSupplier done) {
        SdkTestBase.await(done);
    }
}
