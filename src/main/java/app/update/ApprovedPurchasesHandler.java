/*
 * Turns the server reply for approved, unacknowledged transactions into a Purchases model and
 * passes it to the caller's handler as a bundle. ApprovedPurchasesStage creates one of these per
 * request and gives it to NetworkJsonRequest, which calls onResponse once, with either the parsed
 * JSON or the Volley error. Every branch ends in the same handler call, and transport or parse
 * failures arrive there as an error-coded Purchases.
 */
package app.update;

import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.Purchases;
import com.melravo.pras.sdk.network.models.results.GetPurchasesResult;

public final class ApprovedPurchasesHandler implements ResponseCallback<ApiResult> {

    public final BillingContext context;
    public final PrasSDK.ResponseHandler handler;
    public final String methodName;

    public ApprovedPurchasesHandler(BillingContext context, PrasSDK.ResponseHandler handler) {

        this.context = context;
        this.methodName = "getApprovedUnacknowledgedTransactions";
        this.handler = handler;
    }

    @Override
    public final void onResponse(ApiResult result) {

        Purchases response;

        if (result.exception == null) {
            try {
                response = new Purchases(result.json);
            } catch (Exception e) {
                // A body that cannot be parsed is not a ServerError, so resolveErrorCode turns it
                // into RESULT_ERROR.
                response = new Purchases(BillingContext.resolveErrorCode(context, e));
                context.logError(methodName,  e.getMessage());
            }
            // The check sits outside the try, so it also sees the error-coded response built in
            // the catch.
            if (response.getResponseCode() != ResultCode.RESULT_OK) {
                context.logError(methodName, "response code:" + response.getResponseCode().code);
            }
        } else {
            // A ServerError with HTTP 503 becomes RESULT_SERVICE_UNAVAILABLE. Every other
            // transport error becomes RESULT_ERROR.
            response = new Purchases(BillingContext.resolveErrorCode(context, result.exception));
            context.logError(methodName, result.exception.getMessage());
        }
        GetPurchasesResult requestResult = new GetPurchasesResult(response);
        handler.onResponse(requestResult.toBundle());
    }
}
