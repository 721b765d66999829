/*
 * Turns the reply to an acknowledge request into a BillingResult for the caller's handler. Only
 * the reply's responseCode is read, through ResponseCodeResult. Transport and parse errors become
 * RESULT_SERVICE_UNAVAILABLE or RESULT_ERROR through resolveErrorCode. The purchase token from
 * ConsumePurchaseStage is part of every error log name, as consumePurchase:<token>.
 */
package app.update;

import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.results.BillingResult;

public final class ConsumePurchaseHandler implements ResponseCallback<ApiResult> {
    public final BillingContext context;
    public final String purchaseToken;
    public final PrasSDK.ResponseHandler handler;

    public ConsumePurchaseHandler(BillingContext context, String purchaseToken,
                                  PrasSDK.ResponseHandler handler) {

        this.context = context;
        this.purchaseToken = purchaseToken;
        this.handler = handler;
    }

    @Override
    public final void onResponse(ApiResult result) {

        ResponseCodeResult response;

        if (result.exception == null) {
            try {
                response = new ResponseCodeResult(result.json);
                // The check sits inside the try, so only a reply that parsed is logged with its
                // code; failures are logged by the catch.
                if (response.getResponseCode() != ResultCode.RESULT_OK) {
                    context.logError("consumePurchase:" + purchaseToken, "response code: " +
                            response.getResponseCode().code);
                }
            } catch (Exception e) {
                // A body such as {} lands here, because getInt throws when responseCode is missing
                // or not an integer. It resolves to RESULT_ERROR.
                response = new ResponseCodeResult(BillingContext.resolveErrorCode(context, e));
                context.logError("consumePurchase:" + purchaseToken, e.getMessage());
            }
        }
        else {
            response = new ResponseCodeResult(BillingContext.resolveErrorCode(context, result.exception));
            context.logError("consumePurchase:" + purchaseToken, result.exception.getMessage());
        }
        // The caller gets only the code, with no purchase data.
        BillingResult requestResult = new BillingResult(response);
        handler.onResponse(requestResult.toBundle());
    }
}
