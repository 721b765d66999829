package navigation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.melravo.pras.sdk.R;
import com.melravo.pras.sdk.network.models.PurchaseConfirmation;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.views.BaseWebViewContainer;
import com.melravo.pras.sdk.views.ImeActionWebView;
import com.melravo.pras.sdk.views.RedirectionHost;
import com.melravo.pras.sdk.views.RedirectionWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.JsEvaluator;
import app.config.Logger;
import app.update.ResultCode;

/**
 * Joins a widget's page to its screen: added to the WebView as the page's JavaScript interface
 * (JS_INTERFACE_NAME). The page calls arrive on the WebView's bridge thread and are handed to the
 * main thread; the page's answers go back through JsEvaluator on the WebView's thread.
 */
public final class NavigationController implements RedirectionHost {

    public static final String JS_INTERFACE_NAME = "PrasSDK";
    public static final String PURCHASE_DATA = "PURCHASE_DATA";
    public static final String PURCHASE_SIGNATURE = "PURCHASE_SIGNATURE";
    /** The page is given this long to report loadingCompleted, else the screen ends with RESULT_ERROR. */
    public static final long LOADING_TIMEOUT_MS = 60000;

    public final Activity activity;
    public final ImeActionWebView webView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ActivityResultLauncher<Intent> redirectionLauncher;
    public final Runnable loadingTimeout = () -> finishWithResult(new BillingResult(ResultCode.RESULT_ERROR).toBundle());
    public NavigationListener listener;

    private NavigationController(Activity activity, ImeActionWebView webView) {
        this.activity = activity;
        this.webView = webView;
        // Registered without a lifecycle so it can be done after onCreate; the registry dies with
        // the activity and hands a result that arrives across a recreation to the new controller.
        this.redirectionLauncher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "pras_sdk_redirection", new ActivityResultContracts.StartActivityForResult(), this::onRedirectionResult);
    }

    public static NavigationController newInstance(Activity activity, ImeActionWebView webView) {
        NavigationController controller = new NavigationController(activity, webView);
        webView.addJavascriptInterface(controller, JS_INTERFACE_NAME);
        controller.handler.postDelayed(controller.loadingTimeout, LOADING_TIMEOUT_MS);
        return controller;
    }

    public void setNavigationListener(NavigationListener listener) {
        this.listener = listener;
    }

    /** The redirection page's return URL (null when it was left without one) goes to the page. */
    public void onRedirectionResult(ActivityResult result) {
        Intent data = result.getData();
        String url = data == null ? null : data.getDataString();
        Logger.debug("Redirection result: " + url);
        evaluate("window.onRedirectionResult && window.onRedirectionResult(" + (url == null ? "null" : JSONObject.quote(url)) + ");");
    }

    public void evaluate(String script) {
        webView.post(new JsEvaluator(webView, script));
    }

    public void finishWithResult(Bundle bundle) {
        clearTimer();
        ((BaseWebViewContainer.ContainerListener) activity).finishWithResult(bundle);
    }

    @JavascriptInterface
    @Override
    public void openWebPage(String url) {
        handler.post(() -> {
            Intent intent = new Intent(activity, RedirectionWebViewActivity.class);
            intent.putExtra(RedirectionWebViewActivity.EXTRA_URL, url);
            redirectionLauncher.launch(intent);
            if (listener != null) {
                listener.onUrlOpened(url);
            }
        });
    }

    /**
     * The settings page reports a bare response code; the purchase page the purchase as JSON
     * (responseCode, purchaseData, purchaseDataSignature).
     */
    @JavascriptInterface
    @Override
    public void onResult(String result) {
        Bundle bundle;
        try {
            PurchaseConfirmation confirmation = new PurchaseConfirmation(new JSONObject(result));
            bundle = new BillingResult(confirmation).toBundle();
            bundle.putString(PURCHASE_DATA, confirmation.getPurchaseData());
            bundle.putString(PURCHASE_SIGNATURE, confirmation.getPurchaseDataSignature());
        } catch (JSONException e) {
            ResultCode code = ResultCode.RESULT_ERROR;
            try {
                code = ResultCode.fromCode(Integer.parseInt(result.trim()));
            } catch (RuntimeException notACode) {
                Logger.error("Unreadable page result: " + result);
            }
            bundle = new BillingResult(code).toBundle();
        }
        final Bundle answer = bundle;
        handler.post(() -> finishWithResult(answer));
    }

    @JavascriptInterface
    @Override
    public boolean isPackageInstalled(String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    @Override
    public void startAppUpdate() {
        handler.post(() -> {
            if (listener != null) {
                listener.startAppUpdate();
            }
        });
    }

    /** The page has loaded: the loading timer stops and a waiting state is lifted. */
    @JavascriptInterface
    @Override
    public void loadingCompleted() {
        clearTimer();
        handler.post(() -> {
            View waitingView = activity.findViewById(R.id.web_view_container_waiting_view);
            if (waitingView != null) {
                waitingView.setVisibility(View.GONE);
            }
        });
    }

    @JavascriptInterface
    @Override
    public void setDoneButtonKeyboardMode(boolean enabled) {
        webView.setDoneButtonKeyboardMode(enabled);
    }

    @JavascriptInterface
    @Override
    public void clearTimer() {
        handler.removeCallbacks(loadingTimeout);
    }
}
