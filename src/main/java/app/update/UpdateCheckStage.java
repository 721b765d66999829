/*
 * Runs the app-update check once a stage is ready and reports the outcome to an
 * UpdateResultListener such as CheckUpdateListener or DownloadUpdateListener. The manager's
 * UpdateChecker is called with the stage's service URL and the app's package name, version code,
 * Android ID and client id. A checker exception and a failed stage both reach the listener as a
 * result coded RESULT_ERROR; only the exception is also tracked, under eventTag.
 */
package app.update;

import com.melravo.pras.sdk.network.models.AppUpdateDto;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.CheckAppUpdateResult;

import common.result.ApiCategory;

public final class UpdateCheckStage implements WebStageListener {

    public final BillingManager.UpdateResultListener listener;
    public final String eventTag;
    public final BillingManager manager;

    public UpdateCheckStage(BillingManager manager, String eventTag, BillingManager.UpdateResultListener listener) {
        this.manager = manager;
        this.eventTag = eventTag;
        this.listener = listener;
    }

    @Override
    public final void onStage(WebStage stage) {

        UpdateChecker updateChecker = manager.updateChecker;

        // This uses the service URL, not the PPS URL that the payment stages use.
        String url = stage.getPrasServiceUrl();

        String packageName = manager.packageName;
        long appVersionCode = manager.deviceSettings.versionCode;
        String androidId = manager.deviceSettings.getAndroidId();
        String clientId = manager.clientId;
        UpdateCallback<AppUpdateDto> callback = new UpdateCallback<AppUpdateDto>() {
            @Override
            public void onResult(AppUpdateDto updateDto, Exception e) {
                // An exception takes precedence over any dto passed with it.
                if (e != null) {
                    manager.analytics.trackError("result_update_api_error", eventTag,
                            e.getMessage(), ApiCategory.CATEGORY_APP_UPDATE_API_EXCEPTIONS);

                    // The listener gets a fresh error dto, not the checker's dto.
                    listener.onUpdateChecked(new CheckAppUpdateResult(new AppUpdateDto(ResultCode.RESULT_ERROR)));
                }
                else {
                    listener.onUpdateChecked(new CheckAppUpdateResult(updateDto));
                }
            }
        };
        updateChecker.checkAppUpdate(url, packageName, appVersionCode, androidId, clientId, callback);
    }

    @Override
    public final void onFailure() {

        // The result has the same shape as the checker-error case, so a listener cannot tell a
        // failed stage from a failed check.
        CheckAppUpdateResult result = new CheckAppUpdateResult(new AppUpdateDto(ResultCode.RESULT_ERROR));
        listener.onUpdateChecked(result);
    }
}
