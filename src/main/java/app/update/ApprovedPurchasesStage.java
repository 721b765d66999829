/*
 * Sends the approved-transactions request once a WebStage is available. onStage logs the call,
 * builds a JSON body from the manager's shared BillingContext and device settings, and posts it to
 * the stage's PPS URL with a fixed path appended. ApprovedPurchasesHandler then answers the
 * caller's handler with the reply. onFailure answers that same handler at once with RESULT_ERROR,
 * and no request is made.
 */
package app.update;

import android.text.TextUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.BillingResult;

import org.json.JSONException;
import org.json.JSONObject;

import common.result.ApiCategory;

public final class ApprovedPurchasesStage implements WebStageListener {
    public final BillingManager manager;
    public final PrasSDK.ResponseHandler handler;
    public final String transactionType;

    public ApprovedPurchasesStage(PrasSDK.ResponseHandler handler, BillingManager manager,
                                  String transactionType) {
        this.manager = manager;
        this.handler = handler;
        this.transactionType = transactionType;
    }

    @Override
    public final void onStage(WebStage stage) {

        // The call is logged before the body is built, so it is recorded even when building the
        // body fails.
        manager.logMethodCall("method_call", "getApprovedUnacknowledgedTransactions", ApiCategory.CATEGORY_SDK_PAYMENT_API);

        BillingContext context = manager.requestContext;

        String url = stage.getPpsUrl() + "/payment/transaction/approved";

        JSONObject deviceSettings = manager.deviceSettings.toJson();

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("packageName", context.packageName);
            // BillingManager builds this context with its clientId as appUid.
            requestJson.put("appUid", context.appUid);
            requestJson.put("sessionId", context.sessionId);
            // BillingManager fills userToken with its platform argument. A null or empty value
            // leaves the key out of the body.
            if (!TextUtils.isEmpty(context.userToken)) {
                requestJson.put("userToken", context.userToken);
            }
            requestJson.put("device", deviceSettings);
            // Without a transaction type, the body has no type key.
            if (transactionType != null) {
                requestJson.put("type", transactionType);
            }
        } catch (JSONException e) {
            // If the body cannot be built, the caller gets RESULT_DEVELOPER_ERROR and nothing is
            // queued. The return stops a request with a partial body from being sent.
            handler.onResponse(new BillingResult(ResultCode.RESULT_DEVELOPER_ERROR).toBundle());
            context.logError("getApprovedUnacknowledgedTransactions", "Invalid params: " + e.getMessage());
            return;
        }

        // The handler gets the same context, so its error logs go to the same analytics under the
        // same method name.
        ResponseCallback<ApiResult> responseCallback = new ApprovedPurchasesHandler(context, handler);

        JsonObjectRequest request = new NetworkJsonRequest(url, requestJson, responseCallback, context.networkType);
        // The Volley tag groups these requests so the queue can cancel them together by tag.
        request.setTag("RequestsManager.Billing.approvedPurchasesRequestId");
        // The consume and product-detail stages queue their requests with the same 30000 and 0
        // arguments.
        RequestManager.getInstance().add(request, 30000, 0);
    }

    @Override
    public final void onFailure() {
        BillingResult result = new BillingResult(ResultCode.RESULT_ERROR);
        handler.onResponse(result.toBundle());
    }
}
