/*
 * Hosts an SDK screen's web page inside a fragment. When the view is created, it builds an
 * ImeActionWebView in code, lets the host activity configure it, then loads a URL built from the
 * current WebStage and the activity's intent. The host activity must implement ContainerListener,
 * because onAttach casts the context to it. Subclasses choose the page by overriding getPageUrl,
 * and every subclass gets the same query parameters from pageUrl.
 */
package com.melravo.pras.sdk.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.melravo.pras.sdk.R;
import com.melravo.pras.sdk.network.models.DeviceInfo;
import com.melravo.pras.sdk.network.models.PrasSdkRequestParams;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.views.update.WaitingView;

import app.update.ResultCode;
import app.update.WebStageController;

/**
 * Holds a widget's ImeActionWebView and loads its page (here the payments settings page) with the
 * intent's request params, device info and widget_params_ extras as query parameters.
 */
public class BaseWebViewContainer extends Fragment {

    /**
     * Implemented by the host activity: finishWithResult takes the screen's result Bundle, and
     * setupWebView is called once before the first load.
     */
    public interface ContainerListener {
        void finishWithResult(Bundle bundle);

        void setupWebView(ImeActionWebView webView);
    }

    public ContainerListener listener;
    public ImeActionWebView webView;
    public WaitingView waitingView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement ContainerListener.
        listener = (ContainerListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_view_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        waitingView = view.findViewById(R.id.web_view_container_waiting_view);
        // Built here rather than inflated, so it stays null until onViewCreated runs;
        // backButtonHandler relies on that null check.
        webView = new ImeActionWebView(requireContext());
        FrameLayout frame = view.findViewById(R.id.web_view_container_frame);
        frame.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // JavaScript is enabled and setupWebView runs before loadUrl, so whatever the listener
        // sets up is already in place when the page loads.
        webView.getSettings().setJavaScriptEnabled(true);
        listener.setupWebView(webView);
        // Takes the stage from the WebStageController singleton, so the stage must have loaded
        // before this screen opens; getPageUrl dereferences it.
        webView.loadUrl(pageUrl(getPageUrl(WebStageController.getInstance().stage)));
    }

    /**
     * PurchaseWebViewContainer overrides this; the base version shows the payments settings page.
     */
    public String getPageUrl(WebStage stage) {
        return stage.getPaymentsSettingsUrl();
    }

    /**
     * Final, so subclasses change only the base URL and not the parameters. Appends three groups
     * in turn: request params, device info, then the remaining plain widget_params_ extras.
     */
    public final String pageUrl(String base) {
        Intent intent = requireActivity().getIntent();
        Uri.Builder builder = Uri.parse(base).buildUpon();
        // Both parcelables sit in nested bundles, as IntentFactory stores them; if a bundle or
        // parcelable is missing, that whole group is skipped.
        Bundle paramsBundle = intent.getBundleExtra("widget_params_purchase_request_extra_params_bundle");
        PrasSdkRequestParams params = paramsBundle == null ? null
                : paramsBundle.getParcelable("widget_params_purchase_request_extra_params");
        if (params != null) {
            appendParam(builder, "packageName", params.getPackageName());
            appendParam(builder, "appUserId", params.getAppUserId());
            appendParam(builder, "sessionId", params.getAppSessionId());
            appendParam(builder, "platform", params.getPlatform());
            // Numbers go through String.valueOf, so sdkVersionCode 42 becomes "42"; a null
            // segmentId is dropped by appendParam.
            appendParam(builder, "sdkVersionCode", params.getSdkVersionCode());
            appendParam(builder, "appVersionCode", params.getAppVersionCode());
            appendParam(builder, "segmentId", params.getSegmentId());
            appendParam(builder, "userId", params.getUserId());
        }
        Bundle deviceBundle = intent.getBundleExtra("widget_params_device_info_bundle");
        DeviceInfo deviceInfo = deviceBundle == null ? null
                : deviceBundle.getParcelable("widget_params_device_info");
        if (deviceInfo != null) {
            appendParam(builder, "sdkAndroidId", deviceInfo.getSdkAndroidId());
            appendParam(builder, "serialNumber", deviceInfo.getSerialNumber());
            appendParam(builder, "macAddress", deviceInfo.getMacAddress());
            appendParam(builder, "imei1", deviceInfo.getImei1());
            appendParam(builder, "imei2", deviceInfo.getImei2());
            appendParam(builder, "advertisingId", deviceInfo.getAdvertisingId());
            appendParam(builder, "vendor", deviceInfo.getVendor());
            appendParam(builder, "model", deviceInfo.getModel());
            appendParam(builder, "deviceType", deviceInfo.getType());
            appendParam(builder, "networkType", deviceInfo.getNetworkType());
        }
        // The other plain extras (the stage name, the product being bought) under their short names.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // The two nested Bundle extras are skipped because their fields were added above;
                // any other extra with the prefix is sent, so a new one reaches the page without
                // changes here.
                if (key.startsWith("widget_params_") && !(value instanceof Bundle)) {
                    // Example: extra widget_params_stage_name with value "prod" becomes the query
                    // parameter stage_name=prod.
                    appendParam(builder, key.substring("widget_params_".length()), value);
                }
            }
        }
        return builder.build().toString();
    }

    /**
     * A null value is left out rather than sent as the text "null", which String.valueOf would
     * produce.
     */
    private static void appendParam(Uri.Builder builder, String name, Object value) {
        if (value != null) {
            builder.appendQueryParameter(name, String.valueOf(value));
        }
    }

    /** Shows the waiting state while a page opened outside (PayPal) is in front. */
    public void setPaypalWaiting() {
        // waitingView is set only in onViewCreated, so this must not be called before the view
        // exists.
        waitingView.setWaitingMessage(R.string.paypal_waiting_message);
        waitingView.setVisibility(View.VISIBLE);
    }

    /** Back goes back in the page's history; with none left the screen ends with RESULT_ERROR. */
    public void backButtonHandler() {
        // webView is null before onViewCreated, so in that case back ends the screen at once.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // The host activity receives a result Bundle built from RESULT_ERROR, and the screen
            // is left as a failure.
            listener.finishWithResult(new BillingResult(ResultCode.RESULT_ERROR).toBundle());
        }
    }
}
