/*
 * Answers a checkAppUpdate call from the update result. Only RESULT_ERROR is treated as failure
 * and returned as a bare error. Any other code, including non-OK codes such as
 * RESULT_SERVICE_UNAVAILABLE, sends a success analytics event and returns the full update result
 * bundle.
 */
package app.update;

import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.network.models.results.CheckAppUpdateResult;

import common.result.ApiCategory;

public final class CheckUpdateListener implements BillingManager.UpdateResultListener {

    public final BillingManager manager;
    public final PrasSDK.ResponseHandler handler;

    public CheckUpdateListener(BillingManager manager, PrasSDK.ResponseHandler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public final void onUpdateChecked(CheckAppUpdateResult updateResult) {

        if (updateResult.getResult().getResponseCode() == ResultCode.RESULT_ERROR) {
            handler.onResponse(new BillingResult(ResultCode.RESULT_ERROR).toBundle());
        }
        else {
            // The success event is sent before the caller is answered.
            manager.analytics.sendEvent(manager.analytics.createEvent(
                    "result_update_api_success", "checkAppUpdate", ApiCategory.APP_UPDATE_API), false);
            handler.onResponse(updateResult.toBundle());
        }
    }
}
