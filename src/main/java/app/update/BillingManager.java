/*
 * Holds the session's SDK configuration: device settings, session and client ids, platform, stage
 * name and segment. It uses these to open the payments-settings, purchase and app-update screens.
 * The constructor assigns the fields, then creates or reconfigures the process-wide Analytics,
 * builds the BillingContext that the payment request stages read, initialises the stage controller
 * and segmentation, and deletes an update APK that has already been installed. The screen methods
 * hand the caller's handler to the activity through static fields on its class. The two nested
 * handlers run as steps of the stage chain: one starts segmentation, the other configures and
 * starts the event stream.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.melravo.pras.sdk.PaymentWidget;
import com.melravo.pras.sdk.PaymentsSettingsWidget;
import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.DeviceInfo;
import com.melravo.pras.sdk.network.models.PrasSdkRequestParams;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.network.models.results.CheckAppUpdateResult;
import com.melravo.pras.sdk.network.segmentation.Segmentation;
import com.melravo.pras.sdk.network.segmentation.SegmentationParameters;
import com.melravo.pras.sdk.views.IntentFactory;
import com.melravo.pras.sdk.views.update.AppUpdateActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.DeviceSettings;
import app.config.Logger;
import app.config.PrefsStore;
import common.result.Analytics;
import common.result.ApiCategory;
import common.result.EventQueue;

public final class BillingManager implements PrasStateListener {

    /**
     * Receives the result of an update check; CheckUpdateListener and DownloadUpdateListener
     * implement it.
     */
    public interface UpdateResultListener {
        void onUpdateChecked(CheckAppUpdateResult updateResult);
    }

    /**
     * Source of the ids, version codes and network type used in analytics, widget intents, request
     * bodies and the update check.
     */
    public final DeviceSettings deviceSettings;
    /**
     * The approved-purchases, consume and product-details stages read this context. appUid holds
     * clientId and userToken holds platform.
     */
    public final BillingContext requestContext;
    /**
     * UpdateCheckStage takes this checker from the manager to run the update check.
     */
    public final UpdateChecker updateChecker;
    public final Analytics analytics;
    public final Context context;

    public final String stageName;
    /**
     * May be null. It goes to the widget params as is, and to segmentation as a string.
     */
    public final Integer segmentId;
    public final String packageName;
    public final String platform;

    public final String sessionId;
    public final String clientId;

    /**
     * Analytics is one process-wide object. The first manager creates it, and every later call
     * reconfigures that same object, so all managers share the configuration from the most recent
     * construction. The null check and the assignment hold the Analytics.class lock, the same lock
     * EventStreamStarter takes to read the instance.
     */
    public final Analytics createAnalytics(DeviceSettings settings, String currentStageName, int currentSdkVersionCode) {

        // The network type name is derived the same way as in widgetDeviceInfo, so analytics and
        // widgets report the same device.
        String networkTypeName = NetworkTypes.networkTypeName(settings.networkType);
        DeviceInfo deviceInfo = new DeviceInfo(
                settings.getAndroidId(),
                settings.serialNumber,
                settings.macAddress,
                settings.imei1,
                settings.imei2,
                settings.advertisingId,
                DeviceSettings.getManufacturer(),
                Build.MODEL,
                settings.getDeviceType().label,
                networkTypeName
        );
        Analytics currentAnalytics;
        synchronized (Analytics.class) {
            Analytics existing = Analytics.instance;
            if (existing == null) {
                Analytics.instance = new Analytics(currentSdkVersionCode, deviceInfo, currentStageName, packageName, clientId, sessionId, false);
            } else {
                existing.configure(currentSdkVersionCode, deviceInfo, currentStageName, packageName, clientId, sessionId, false);
            }
            currentAnalytics = Analytics.instance;
        }
        return currentAnalytics;
    }

    public BillingManager(Context context, String currentStageName, String sessionId,
                   String clientId, String platform, String packageName, String advertisingId, Integer segmentationGroupId) {


        this.segmentId = segmentationGroupId;
        this.deviceSettings = new DeviceSettings(context, packageName, advertisingId);

        this.sessionId = sessionId;
        this.clientId = clientId;
        this.platform = platform;
        this.stageName = currentStageName;
        this.packageName = packageName;
        this.context = context;

        // Must run after sessionId, clientId and packageName are assigned, because
        // createAnalytics reads those fields.
        analytics = createAnalytics(deviceSettings, currentStageName, deviceSettings.getSdkVersionCode());
        // This comes after analytics is created, so the request stages log their errors to it. The
        // arguments follow the BillingContext parameter order: clientId lands in appUid and
        // platform in userToken.
        requestContext = new BillingContext(packageName, clientId, sessionId, platform, analytics, deviceSettings.getNetworkName());

        // A segmentation group of 7 is passed as "7"; a null group stays null.
        SegmentationParameters params = new SegmentationParameters(packageName, clientId,
                segmentationGroupId == null ? null : String.valueOf(segmentationGroupId),
                deviceSettings.getSdkVersionCode(), deviceSettings.getVersionCode());

        // The stage controller is initialised with the same stage name that is kept in stageName
        // and given to every widget intent.
        WebStageController.init(context, currentStageName);
        Segmentation.init(params);

        updateChecker = new UpdateChecker();

        // If the preferences cannot be read, this stays 0. Then installed >= 0 always holds, and
        // deleteOldApk only removes "<packageName>_0.apk" if that file exists.
        long downloadedVersionCode = 0;
        try {
            PrefsStore.init(context);
            downloadedVersionCode = PrefsStore.getInstance().getLastDownloadedVersionCode();
        } catch (Exception e) {
            Logger.error("Exception on reading preferences: "
                    + e.getMessage());
        }
        deleteOldApk(deviceSettings.getVersionCode(), downloadedVersionCode, packageName);
    }

    /**
     * From Android O the current WebView provider package is asked for, and null means none is
     * available. Older releases fall back to whether the system declares the WebView feature.
     */
    public final boolean isWebViewAvailable() {
        final boolean webViewAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            webViewAvailable = webViewPackage != null;
        } else {
            webViewAvailable = context.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
        }
        return webViewAvailable;
    }


    /**
     * Without WebView a widget cannot open, so an analytics event with the reason is sent and the
     * caller gets RESULT_WEBVIEW_ERROR.
     */
    public final void answerWebViewError(PrasSDK.ResponseHandler responseHandler, String widgetName) {

        if (analytics != null) {

            JSONObject data = analytics.createEvent(
                    "result_webview_error", widgetName,
                    ApiCategory.categoryName(ApiCategory.CATEGORY_SDK_PAYMENT_API));
            // If adding the message fails, the event is still sent without it.
            try {
                data.put("error_message", "WebView is not installed or disabled");
            } catch (JSONException e) {
            }
            analytics.sendEvent(data, true);
        }

        responseHandler.onResponse(new BillingResult(ResultCode.RESULT_WEBVIEW_ERROR).toBundle());
    }

    /** The device info handed to the SDK's screens. */
    public final DeviceInfo widgetDeviceInfo() {
        return new DeviceInfo(
                deviceSettings.getAndroidId(),
                deviceSettings.serialNumber,
                deviceSettings.macAddress,
                deviceSettings.imei1,
                deviceSettings.imei2,
                deviceSettings.advertisingId,
                DeviceSettings.getManufacturer(),
                Build.MODEL,
                deviceSettings.getDeviceType().label,
                NetworkTypes.networkTypeName(deviceSettings.networkType)
        );
    }

    /**
     * Opens the payments-settings widget. Without WebView the caller gets RESULT_WEBVIEW_ERROR and
     * no intent is built.
     */
    public final void openPaymentsWidget(PrasSDK.ResponseHandler responseHandler, String appUserId) {

        // These params go into the intent through IntentFactory, along with the segment and the
        // caller's appUserId.
        PrasSdkRequestParams params = new PrasSdkRequestParams(packageName, clientId, sessionId, platform,
                deviceSettings.sdkVersionCode, deviceSettings.versionCode, segmentId, appUserId);

        if (!isWebViewAvailable()) {
            answerWebViewError(responseHandler, "payments_settings_widget");
            return;
        }

        DeviceInfo deviceInfo = widgetDeviceInfo();
        Intent intent = IntentFactory.createIntent(context, PaymentsSettingsWidget.class,
                params, stageName, deviceInfo);
        // If a settings widget already exists, the call does nothing and the handler is never
        // answered.
        if (PaymentsSettingsWidget.currentInstance == null) {
            // The handler and this manager are stored in static fields before startActivity, so
            // they are in place before the activity starts.
            PaymentsSettingsWidget.responseHandler = responseHandler;
            PaymentsSettingsWidget.updateHandler = this;
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.debug("Error: " + e.getMessage());
                // On this path a null handler is simply not answered.
                if (responseHandler != null) {
                    responseHandler.onResponse(new BillingResult(ResultCode.RESULT_ERROR).toBundle());
                }
            }
        }
    }


    /**
     * Opens the purchase widget for one product, in the form of openPaymentsWidget; the sku reaches
     * the purchase page as the intent extra widget_params_purchase_sku.
     */
    public final void openPaymentWidget(PrasSDK.ResponseHandler responseHandler, String appUserId, String sku) {

        PrasSdkRequestParams params = new PrasSdkRequestParams(packageName, clientId, sessionId, platform,
                deviceSettings.sdkVersionCode, deviceSettings.versionCode, segmentId, appUserId);

        if (!isWebViewAvailable()) {
            answerWebViewError(responseHandler, "payments_widget");
            return;
        }

        DeviceInfo deviceInfo = widgetDeviceInfo();
        Intent intent = IntentFactory.createIntent(context, PaymentWidget.class,
                params, stageName, deviceInfo);
        intent.putExtra("widget_params_purchase_sku", sku);
        // One widget at a time, the static handlers set before startActivity, as in
        // openPaymentsWidget.
        if (PaymentWidget.currentInstance == null) {
            PaymentWidget.responseHandler = responseHandler;
            PaymentWidget.updateHandler = this;
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.debug("Error: " + e.getMessage());
                if (responseHandler != null) {
                    responseHandler.onResponse(new BillingResult(ResultCode.RESULT_ERROR).toBundle());
                }
            }
        }
    }

    /**
     * Opens the app-update screen with the app's label and the confirmation flag as intent extras.
     * Unlike the widget methods, it does not check for WebView and passes no segment or user id.
     */
    public final void performUpdate(PrasSDK.ResponseHandler responseHandler, boolean isRequiredConfirmation) {

        // The call is logged under the app-update category, not the payment category.
        logMethodCall("result_update_api_method_call", "performUpdate", ApiCategory.CATEGORY_APP_UPDATE_API);

        DeviceInfo deviceInfo = widgetDeviceInfo();

        PrasSdkRequestParams params = new PrasSdkRequestParams(packageName, clientId, sessionId, platform,
                deviceSettings.sdkVersionCode, deviceSettings.versionCode);

        // The label comes from the package named in the device settings, e.g. the launcher name of
        // that app.
        PackageManager packageManager = deviceSettings.context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(deviceSettings.packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // the application name falls back to an empty string
        }
        String applicationName = applicationInfo == null ? ""
                : String.valueOf(packageManager.getApplicationLabel(applicationInfo));

        Intent intent = IntentFactory.createIntent(context, AppUpdateActivity.class,
                params, stageName, deviceInfo);
        intent.putExtra("widget_params_application_name", applicationName);
        intent.putExtra("widget_params_user_confirmation", isRequiredConfirmation);

        // If an update screen already exists, nothing is started and the handler is never
        // answered.
        if (AppUpdateActivity.instance == null) {
            context.startActivity(intent);
            // Here the handler is stored after startActivity returns, the reverse of the order in
            // the widget methods.
            AppUpdateActivity.responseHandler = responseHandler;
        }
    }

    /**
     * The request stages call this to record each API call before building its request. Without
     * analytics nothing is sent.
     */
    public final void logMethodCall(String eventType, String methodName, int categoryId) {

        if (analytics != null) {
            JSONObject eventData = analytics.createEvent(eventType, methodName, ApiCategory.categoryName(categoryId));
            analytics.sendEvent(eventData, false);
        }
    }

    // Removes a downloaded update APK once the installed version has caught up with it.
    public final void deleteOldApk(long installedVersionCode, long downloadedVersionCode, String packageName) {

        Logger.debug("installed versionCode = " + installedVersionCode +
                ", , downloaded version code: " + downloadedVersionCode);
        try {
            // Equal counts as caught up: installed 42 with downloaded 42 deletes
            // "<packageName>_42.apk", while a downloaded 43 is kept.
            if (installedVersionCode >= downloadedVersionCode) {
                // Only the file for the recorded downloaded version is checked; APKs for other
                // versions stay in place.
                File file = new File(context.getFilesDir(), packageName + "_" + downloadedVersionCode + ".apk");
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
        catch (SecurityException e) {
        }
    }

    /**
     * A stage-chain step that starts segmentation for the stage. SegmentationCallback resumes the
     * chain afterwards. The StageCallback must be a WebStageController.StageChain, because both
     * methods cast it.
     */
    public static final class SegmentationStarter implements WebStageHandler {
        @Override
        public final void onStage(WebStage stage, final StageCallback callback) {

            SegmentationCallback segmentationListener = new SegmentationCallback(callback, stage);
            Segmentation segmentation = Segmentation.getInstance();
            // This is the instance's init with the stage and listener, not the static
            // Segmentation.init(params) that the constructor calls.
            segmentation.init(stage, segmentationListener);
        }

        @Override
        public final void onHandler(StageCallback handler) {
            ((WebStageController.StageChain) handler).skip();
        }
    }

    /**
     * A stage-chain step that points the shared Analytics at the stage's event-stream URL, copies
     * the batching and retry settings onto its queue, starts it, and then proceeds with the same
     * stage. The Analytics instance must already exist, so a BillingManager has to have been
     * constructed first.
     */
    public static final class EventStreamStarter implements WebStageHandler {
        @Override
        public final void onStage(WebStage stage, StageCallback handler) {
            Analytics analytics;
            synchronized (Analytics.class) {
                // The read takes the same lock that createAnalytics holds while creating or
                // reconfiguring the instance.
                analytics = Analytics.instance;
            }
            analytics.setEventStreamUrl(stage.getEsUrl());
            JSONObject streamParams = stage.getEventStreamParams();
            EventQueue eventQueue = analytics.eventQueue;
            if (eventQueue != null) {
                // Keys the stage leaves out get defaults of 2, 10000, 5, 5000 and true. For
                // example, {"eventsBatchSize":10} changes only the batch size.
                eventQueue.batchSize = streamParams.optInt("eventsBatchSize", 2);
                eventQueue.timeoutMs = streamParams.optInt("sendBatchTimeout", 10000);
                eventQueue.maxAttempts = streamParams.optInt("retriesNumber", 5);
                eventQueue.batchDelayMs = streamParams.optInt("retryTimeout", 5000);
                eventQueue.persistEnabled = streamParams.optBoolean("storeEvents", true);
            }
            // A failure to start is ignored, so the chain still proceeds.
            try {
                analytics.start();
            } catch (Exception e) {
            }
            ((WebStageController.StageChain) handler).proceed(stage);
        }

        @Override
        public final void onHandler(StageCallback handler) {
            ((WebStageController.StageChain) handler).skip();
        }
    }

}
