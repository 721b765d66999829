package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.melravo.pras.sdk.IPrasSDK;
import com.melravo.pras.sdk.PaymentWidget;
import com.melravo.pras.sdk.PaymentsSettingsWidget;
import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.R;
import com.melravo.pras.sdk.views.BaseWebViewContainer;
import com.melravo.pras.sdk.views.RedirectionHost;
import com.melravo.pras.sdk.views.update.AppUpdateActivity;
import com.melravo.pras.sdk.views.update.AppUpdateDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import standin.BackendStandIn;

/**
 * The Pras SDK against the backend stand-in, under Robolectric: creates the SDK, then calls each
 * job of IPrasSDK once and prints what its handler receives. The screens are driven as a user and
 * the pages would (their JavaScript can't run here).
 * mvn test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final String PKG = "com.melravo.caesarscasino";   // the host app; the stand-in offers 43
    /**
     * Robolectric's application for this test; the package record and the started intents are read
     * through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        BackendStandIn standIn = new BackendStandIn(8765).start();   // the port of pras_stage_config_url
        try {
            PackageInfo installed = new PackageInfo();
            installed.packageName = PKG;
            // On API 28 and up, DeviceSettings.loadVersionCode reads this value through
            // getLongVersionCode.
            installed.setLongVersionCode(42);
            installed.applicationInfo = new ApplicationInfo();
            installed.applicationInfo.packageName = PKG;
            installed.applicationInfo.nonLocalizedLabel = "Demo Slots";
            shadowOf(app.getPackageManager()).installPackage(installed);
            ShadowWebView.setCurrentWebViewPackage(new PackageInfo());

            List<IPrasSDK> created = new ArrayList<>();
            // create answers through the last argument, not as a return value, so the instance is
            // collected in a list and idleUntil waits for it.
            PrasSDK.create(app, "test", "session-1", "user-1", "android", PKG, "ad-id-1", null, created::add);
            idleUntil(() -> !created.isEmpty());
            IPrasSDK sdk = created.get(0);
            System.out.println("create -> onCreate(" + sdk.getClass().getSimpleName() + ")");

            call("getProductDetails", h -> sdk.getProductDetails(
                    new ArrayList<>(Arrays.asList("coins_100", "vip_monthly", "no_such_sku")), "en", h));
            call("getApprovedUnacknowledgedTransactions", h -> sdk.getApprovedUnacknowledgedTransactions(null, h));
            call("consumePurchase", h -> sdk.consumePurchase("token-1", h));
            call("checkAppUpdate", sdk::checkAppUpdate);
            call("downloadAppUpdate", sdk::downloadAppUpdate);

            // performUpdate only fires an intent; start builds that AppUpdateActivity. The dialog
            // is then found by its fragment tag, and its texts are read only after its state field
            // reaches 3. Clicking linkButton is the "Later" choice that answers the handler.
            call("performUpdate", h -> {
                sdk.performUpdate(h, true);
                AppUpdateActivity screen = start(AppUpdateActivity.class).get();
                AppUpdateDialog dialog = (AppUpdateDialog) screen.getSupportFragmentManager()
                        .findFragmentByTag("APP_UPDATE_DIALOG_FRAGMENT_TAG");
                idleUntil(() -> dialog.state == 3);
                System.out.println("  dialog: " + dialog.titleView.getText() + " / "
                        + dialog.updateFrame.descriptionText.getText() + " -> Later");
                dialog.linkButton.performClick();
            });
            call("openPaymentsWidget", h -> {
                sdk.openPaymentsWidget(h, "player-7");
                ActivityController<PaymentsSettingsWidget> widget = start(PaymentsSettingsWidget.class);
                // Calls the bridge as the page would, with "0", then idles so the answer posted to
                // the main looper reaches the handler before teardown.
                page(widget, R.id.purchaseSettingsWebViewContainerFragment).onResult("0");
                shadowOf(Looper.getMainLooper()).idle();
                // Takes the screen through the rest of its lifecycle so it does not stay alive
                // into the next job.
                widget.pause().stop().destroy();
            });
            call("openPaymentWidget", h -> {
                sdk.openPaymentWidget(h, "player-7", "coins_100");
                ActivityController<PaymentWidget> widget = start(PaymentWidget.class);
                page(widget, R.id.purchaseWebViewContainerFragment);
                widget.get().onBackPressed();   // left without paying (the stand-in answers unpaid)
                widget.pause().stop().destroy();
            });
            System.out.println("event batches at the stream: " + standIn.eventBatches().size());
        } finally {
            standIn.stop();
        }
    }

    /**
     * The handler is a method reference that adds to a local list. Only the first Bundle is
     * printed, and its keys go through a TreeSet so they print in sorted order whatever order the
     * Bundle holds them in.
     */
    private static void call(String job, Consumer<PrasSDK.ResponseHandler> call) {
        List<Bundle> answers = new ArrayList<>();
        call.accept(answers::add);
        idleUntil(() -> !answers.isEmpty());
        Bundle bundle = answers.get(0);
        StringBuilder printed = new StringBuilder(job).append(" ->");
        for (String key : new java.util.TreeSet<>(bundle.keySet())) {
            printed.append(' ').append(key).append('=').append(bundle.get(key));
        }
        System.out.println(printed);
    }

    private <T extends AppCompatActivity> ActivityController<T> start(Class<T> screen) {
        // getNextStartedActivity removes and returns the next intent the app started. It must run
        // after the job has fired it, and each call takes the next one in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The page's bridge, as the page's JavaScript calls it; prints the page URL loaded. */
    private static RedirectionHost page(ActivityController<? extends AppCompatActivity> widget, int containerId) {
        // The container fragment is found by the id of the layout slot that holds it, so
        // containerId must match the widget's layout.
        BaseWebViewContainer container = (BaseWebViewContainer) widget.get().getSupportFragmentManager()
                .findFragmentById(containerId);
        System.out.println("  page: " + shadowOf(container.webView).getLastLoadedUrl());
        // The bridge is the JavaScript interface registered under "PrasSDK", cast to
        // RedirectionHost so the test can call it directly.
        return (RedirectionHost) shadowOf(container.webView).getJavascriptInterface("PrasSDK");
    }

    private static void idleUntil(BooleanSupplier done) {
        // 20_000_000_000 ns is 20 s.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            // idle runs every task that is already due without moving the looper clock.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // done is checked once more because the loop also ends at the deadline.
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
