/*
 * Acknowledges a purchase token once a WebStage is available. onStage logs the call, posts the
 * package name and token to the stage's PPS URL with the acknowledge path appended, and lets
 * ConsumePurchaseHandler answer the caller. If the body cannot be built, or the stage fails, the
 * handler is answered directly with an error code and no request is sent.
 */
package app.update;

import com.android.volley.toolbox.JsonObjectRequest;
import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.BillingResult;

import org.json.JSONException;
import org.json.JSONObject;

import common.result.ApiCategory;

public final class ConsumePurchaseStage implements WebStageListener {

    public final BillingManager manager;
    public final String purchaseToken;
    public final PrasSDK.ResponseHandler handler;

    public ConsumePurchaseStage(PrasSDK.ResponseHandler handler, BillingManager manager, String purchaseToken) {
        this.manager = manager;
        this.purchaseToken = purchaseToken;
        this.handler = handler;
    }

    @Override
    public final void onStage(WebStage stage) {

        // The token is part of the logged method name, so each consume call is recorded
        // separately.
        manager.logMethodCall("method_call", "consumePurchase:" + purchaseToken, ApiCategory.CATEGORY_SDK_PAYMENT_API);

        BillingContext context = manager.requestContext;

        String url = stage.getPpsUrl() + "/payment/transaction/acknowledge";

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("packageName", context.packageName);
            // The body holds only the package name and the token. Unlike the approved-purchases
            // request, it carries no session, app uid or device data.
            requestJson.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            // The caller gets RESULT_DEVELOPER_ERROR, and the return keeps a half-built body from
            // being sent.
            handler.onResponse(new BillingResult(ResultCode.RESULT_DEVELOPER_ERROR).toBundle());
            context.logError("consumePurchase:" + purchaseToken, "Invalid params: " + e.getMessage());
            return;
        }

        ResponseCallback<ApiResult> responseCallback = new ConsumePurchaseHandler(context, purchaseToken, handler);

        JsonObjectRequest request = new NetworkJsonRequest(url, requestJson, responseCallback, context.networkType);
        // The tag lets pending consume requests be cancelled as a group.
        request.setTag("RequestsManager.Billing.consumePurchaseId");
        RequestManager.getInstance().add(request, 30000, 0);
    }

    @Override
    public final void onFailure() {
        // RESULT_ERROR is wrapped in a ResponseCodeResult so the caller gets the same
        // BillingResult shape that ConsumePurchaseHandler produces.
        ResponseCodeResult codeResult = new ResponseCodeResult(ResultCode.RESULT_ERROR);
        BillingResult result = new BillingResult(codeResult);
        handler.onResponse(result.toBundle());
    }
}
