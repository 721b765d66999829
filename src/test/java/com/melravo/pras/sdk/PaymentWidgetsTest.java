/*
 * Drives the payments settings widget and the purchase widget under Robolectric. An SDK is created
 * for a client id, and an open call records an intent to start the widget activity; the test then
 * builds that activity from the recorded intent. The widget's WebView fragment loads a page from
 * the local backend. The test reads the loaded URL and calls the JavaScript bridge object
 * directly, since no page script runs. Results reach the answers list through the handler given to
 * the open call, and the tests count that list to check that exactly one Bundle arrives.
 */
package com.melravo.pras.sdk;

import static com.melravo.pras.sdk.UiTestSupport.APP_PACKAGE;
import static com.melravo.pras.sdk.UiTestSupport.app;
import static com.melravo.pras.sdk.UiTestSupport.idleUntil;
import static com.melravo.pras.sdk.UiTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.melravo.pras.sdk.views.BaseWebViewContainer;
import com.melravo.pras.sdk.views.RedirectionHost;
import com.melravo.pras.sdk.views.RedirectionWebViewActivity;
import com.melravo.pras.sdk.views.update.AppUpdateActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import standin.BackendStandIn;

/** The payments settings and purchase widgets, their pages' bridge and the redirection page, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentWidgetsTest {
    private BackendStandIn standIn;
    /**
     * Collects each Bundle passed to a response handler; the size checks prove that a result was
     * delivered once and not again on destroy.
     */
    private final List<Bundle> answers = new ArrayList<>();

    @Before
    public void setUp() {
        standIn = UiTestSupport.startStandIn();
        // Registers a WebView provider package so that the widgets' WebViews can be created under
        // Robolectric.
        ShadowWebView.setCurrentWebViewPackage(new PackageInfo());
        // Version 42 is what the settings page later receives as appVersionCode.
        installApp(42);
    }

    @After
    public void tearDown() {
        UiTestSupport.stop(standIn);
    }

    /** The SDK created through PrasSDK for a segmentation user, once its stage has loaded. */
    private static IPrasSDK newSdk(String stageName, String clientId) throws InterruptedException {
        // The creation callback may run on a later looper turn, so the SDK is captured in a
        // one-slot array that the lambda can write and idleUntil polls.
        IPrasSDK[] sdk = new IPrasSDK[1];
        PrasSDK.create(app(), stageName, "app-1", clientId, "android", APP_PACKAGE, "ad-id-1", null, created -> sdk[0] = created);
        idleUntil(() -> sdk[0] != null);
        return sdk[0];
    }

    /** The widget the SDK asked to start, created and resumed. */
    private static <T extends AppCompatActivity> ActivityController<T> startRequested(Class<T> widget) {
        // The open call only records an intent on the application, so each widget intent must be
        // taken as the next started activity, in the order the SDK starts them.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(widget.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so the fragment has loaded
        // its page before the test reads it.
        return Robolectric.buildActivity(widget, intent).setup();
    }

    private static BaseWebViewContainer container(Activity widget, int id) {
        // The WebView container is a fragment looked up by its layout id, which differs between
        // the settings widget and the purchase widget.
        return (BaseWebViewContainer) ((AppCompatActivity) widget).getSupportFragmentManager().findFragmentById(id);
    }

    private static Uri loadedPage(BaseWebViewContainer container) {
        // The shadow records the last URL loaded; it is parsed here so that the path and the query
        // parameters can be checked separately.
        return Uri.parse(shadowOf(container.webView).getLastLoadedUrl());
    }

    private static RedirectionHost bridge(BaseWebViewContainer container) {
        // Returns the object the widget registered as the "PrasSDK" JavaScript interface, so tests
        // can call the page bridge methods directly.
        return (RedirectionHost) shadowOf(container.webView).getJavascriptInterface("PrasSDK");
    }

    private static int layoutPadding(Activity widget) {
        // Top padding of the content view's first child; the tests expect it to be positive in the
        // default layouts and 0 in the new-widget layouts.
        return ((ViewGroup) widget.findViewById(android.R.id.content)).getChildAt(0).getPaddingTop();
    }

    private String base(String path) {
        return standIn.baseUrl() + path;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsWidgetLoadsItsPageWithTheParamsAndAnswersThePageResultOnce() throws Exception {
        newSdk("test", "user-1").openPaymentsWidget(answers::add, "player-7");
        ActivityController<PaymentsSettingsWidget> widget = startRequested(PaymentsSettingsWidget.class);
        BaseWebViewContainer container = container(widget.get(), R.id.purchaseSettingsWebViewContainerFragment);
        Uri page = loadedPage(container);
        // Clearing the query leaves the scheme, host and path, so the page address is compared
        // apart from its parameters.
        assertEquals(base("/widget/settings"), page.buildUpon().clearQuery().build().toString());
        assertEquals(APP_PACKAGE, page.getQueryParameter("packageName"));
        assertEquals("user-1", page.getQueryParameter("appUserId"));
        assertEquals("player-7", page.getQueryParameter("userId"));
        assertEquals("test", page.getQueryParameter("stage_name"));
        assertEquals("42", page.getQueryParameter("appVersionCode"));
        assertNotNull(page.getQueryParameter("deviceType"));
        assertTrue(layoutPadding(widget.get()) > 0);

        RedirectionHost bridge = bridge(container);
        // The bridge asks the package manager, so the host app installed in setUp is found and an
        // uninstalled name is not.
        assertTrue(bridge.isPackageInstalled(APP_PACKAGE));
        assertFalse(bridge.isPackageInstalled("com.example.absent"));
        bridge.setDoneButtonKeyboardMode(true);
        assertTrue(container.webView.doneButtonKeyboardMode);
        bridge.startAppUpdate();
        // The looper is idled before the update activity is looked up as the next started
        // activity.
        idle();
        assertEquals(AppUpdateActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The page result "0" finishes the widget. The answer is checked only after destroy, so a
        // count of 1 also shows that destroy did not answer a second time.
        bridge.onResult("0");
        idle();
        assertTrue(widget.get().isFinishing());
        widget.pause().stop().destroy();
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).getInt("RESPONSE_CODE"));
    }

    @Test
    public void purchaseWidgetShowsTheProductPageAndAnswersThePurchase() throws Exception {
        newSdk("test", "user-1").openPaymentWidget(answers::add, "player-7", "coins_100");
        ActivityController<PaymentWidget> widget = startRequested(PaymentWidget.class);
        BaseWebViewContainer container = container(widget.get(), R.id.purchaseWebViewContainerFragment);
        Uri page = loadedPage(container);
        assertEquals(base("/widget/purchase"), page.buildUpon().clearQuery().build().toString());
        assertEquals("coins_100", page.getQueryParameter("purchase_sku"));
        assertEquals("player-7", page.getQueryParameter("userId"));

        // Purchase data built and signed here, as the backend would sign it, so the widget's
        // answer can be compared field by field.
        String purchaseData = new JSONObject().put("productId", "coins_100").put("purchaseToken", "tok-1").toString();
        String signature = BackendStandIn.signatureOf(purchaseData);
        // The page result JSON carries responseCode, purchaseData and purchaseDataSignature, which
        // the answer Bundle exposes as RESPONSE_CODE, PURCHASE_DATA and PURCHASE_SIGNATURE.
        bridge(container).onResult(new JSONObject().put("responseCode", 0).put("purchaseData", purchaseData)
                .put("purchaseDataSignature", signature).toString());
        idle();
        widget.pause().stop().destroy();
        assertEquals(1, answers.size());
        assertEquals(0, answers.get(0).getInt("RESPONSE_CODE"));
        assertEquals(purchaseData, answers.get(0).getString("PURCHASE_DATA"));
        assertEquals(signature, answers.get(0).getString("PURCHASE_SIGNATURE"));
    }

    @Test
    public void newWidgetFeatureSelectsTheNewLayoutsAndPurchasePage() throws Exception {
        // For this client id the segmentation evaluation grants the new widget feature, the same
        // id PrasSdkTest checks with hasNewWidgetFeature.
        IPrasSDK sdk = newSdk("test", "user-new-widget");
        sdk.openPaymentWidget(answers::add, "player-7", "coins_500");
        ActivityController<PaymentWidget> purchase = startRequested(PaymentWidget.class);
        // The new layouts have zero top padding, unlike the positive padding of the default ones.
        assertEquals(0, layoutPadding(purchase.get()));
        Uri page = loadedPage(container(purchase.get(), R.id.purchaseWebViewContainerFragment));
        // With the feature, the purchase page path becomes /widget/purchase-new, while the
        // settings page below keeps /widget/settings.
        assertEquals(base("/widget/purchase-new"), page.buildUpon().clearQuery().build().toString());
        purchase.pause().stop().destroy();

        sdk.openPaymentsWidget(answers::add, "player-7");
        ActivityController<PaymentsSettingsWidget> settings = startRequested(PaymentsSettingsWidget.class);
        assertEquals(0, layoutPadding(settings.get()));
        assertEquals(base("/widget/settings"), loadedPage(container(settings.get(),
                R.id.purchaseSettingsWebViewContainerFragment)).buildUpon().clearQuery().build().toString());
    }

    @Test
    public void endingWithoutAPageResultAnswersResultErrorOnce() throws Exception {
        IPrasSDK sdk = newSdk("test", "user-1");
        sdk.openPaymentsWidget(answers::add, "player-7");
        ActivityController<PaymentsSettingsWidget> widget = startRequested(PaymentsSettingsWidget.class);
        // Recreating the activity ends the first instance without a page result, and that alone
        // already delivers an answer with code 6.
        widget.recreate();
        assertEquals(1, answers.size());
        assertEquals(6, answers.get(0).getInt("RESPONSE_CODE"));
        // The recreated screen still works, but its result has no handler left to reach.
        bridge(container(widget.get(), R.id.purchaseSettingsWebViewContainerFragment)).onResult("0");
        idle();
        widget.pause().stop().destroy();
        // The count is still one, because the page result from the recreated screen was not
        // delivered.
        assertEquals(1, answers.size());

        // Back with no page history left ends the purchase screen with RESULT_ERROR.
        sdk.openPaymentWidget(answers::add, "player-7", "coins_100");
        ActivityController<PaymentWidget> purchase = startRequested(PaymentWidget.class);
        // onBackPressed is called directly on a freshly loaded page, so there is no page history
        // to go back through.
        purchase.get().onBackPressed();
        purchase.pause().stop().destroy();
        assertEquals(2, answers.size());
        assertEquals(6, answers.get(1).getInt("RESPONSE_CODE"));

        // A stage config that fails validation ends the screen with RESULT_ERROR.
        newSdk("test-invalid", "user-1").openPaymentsWidget(answers::add, "player-7");
        ActivityController<PaymentsSettingsWidget> failing = startRequested(PaymentsSettingsWidget.class);
        idleUntil(() -> failing.get().isFinishing());
        failing.pause().stop().destroy();
        assertEquals(3, answers.size());
        assertEquals(6, answers.get(2).getInt("RESPONSE_CODE"));
    }

    @Test
    public void redirectionPageReturnsItsResultUrlToTheWidgetPage() throws Exception {
        newSdk("test", "user-1").openPaymentsWidget(answers::add, "player-7");
        ActivityController<PaymentsSettingsWidget> widget = startRequested(PaymentsSettingsWidget.class);
        BaseWebViewContainer container = container(widget.get(), R.id.purchaseSettingsWebViewContainerFragment);
        // A checkout URL on the local backend is passed to openWebPage, which starts
        // RedirectionWebViewActivity for a result instead of loading it in the widget's own
        // WebView.
        String paypal = base("/paypal/checkout?order=7");
        bridge(container).openWebPage(paypal);
        idle();
        ShadowActivity.IntentForResult request = shadowOf(widget.get()).getNextStartedActivityForResult();
        assertEquals(RedirectionWebViewActivity.class.getName(), request.intent.getComponent().getClassName());
        // While the redirection page is open, the container shows its waiting view with the
        // message below.
        assertEquals(View.VISIBLE, container.waitingView.getVisibility());
        assertEquals("Waiting for the payment page…", container.waitingView.messageView.getText().toString());

        ActivityController<RedirectionWebViewActivity> redirection =
                Robolectric.buildActivity(RedirectionWebViewActivity.class, request.intent).setup();
        assertEquals(paypal, shadowOf(redirection.get().webView).getLastLoadedUrl());
        // A URL whose scheme is the app's package name and whose host is resultdatav1 is caught by
        // the redirection page's WebViewClient, which then finishes the activity.
        String returnUrl = app().getPackageName() + "://resultdatav1/?status=approved&order=7";
        shadowOf(redirection.get().webView).getWebViewClient().shouldOverrideUrlLoading(redirection.get().webView, returnUrl);
        assertTrue(redirection.get().isFinishing());

        // Robolectric does not deliver activity results by itself, so the redirection's result
        // code and intent are passed to the widget through receiveResult.
        shadowOf(widget.get()).receiveResult(request.intent, shadowOf(redirection.get()).getResultCode(),
                shadowOf(redirection.get()).getResultIntent());
        idle();
        // The widget hands the return URL to its page by evaluating JavaScript that contains the
        // URL as a quoted JSON string.
        assertTrue(shadowOf(container.webView).getLastEvaluatedJavascript().contains(JSONObject.quote(returnUrl)));
        // The waiting view stays visible until the page reports loadingCompleted through the
        // bridge.
        bridge(container).loadingCompleted();
        idle();
        assertEquals(View.GONE, container.waitingView.getVisibility());
        // A redirection round trip is not a widget result, so no answer is delivered.
        assertTrue(answers.isEmpty());
    }
}
