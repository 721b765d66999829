/*
 * Turns the product-details reply into a Products model and passes it to the caller as a
 * ProductDetailsResult bundle. It follows the same pattern as the other reply handlers: parsed
 * JSON or a Volley error arrives through ApiResult, and every failure becomes an error-coded
 * Products. Errors are logged under getProductDetails.
 */
package app.update;

import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.Products;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.network.models.results.ProductDetailsResult;

public final class ProductDetailsHandler implements ResponseCallback<ApiResult> {

    public final BillingContext context;
    public final PrasSDK.ResponseHandler handler;

    public ProductDetailsHandler(BillingContext context, PrasSDK.ResponseHandler handler) {

        this.context = context;
        this.handler = handler;
    }

    @Override
    public final void onResponse(ApiResult result) {

        Products response;

        if (result.exception == null) {
            try {
                response = new Products(result.json);
                // The check sits inside the try, so only a reply that parsed is logged with its
                // code.
                if (response.getResponseCode() != ResultCode.RESULT_OK) {
                    context.logError("getProductDetails", "response code:" + response.getResponseCode().code);
                }
            } catch (Exception e) {
                // A reply that is not a ServerError, such as a malformed body, resolves to
                // RESULT_ERROR.
                response = new Products(BillingContext.resolveErrorCode(context, e));
                context.logError("getProductDetails", e.getMessage());
            }
        }
        else {
            response = new Products(BillingContext.resolveErrorCode(context, result.exception));
            context.logError("getProductDetails", result.exception.getMessage());
        }

        // Failures also reach the caller as a ProductDetailsResult, so the bundle has the same
        // shape as on success.
        BillingResult requestResult = new ProductDetailsResult(response);
        handler.onResponse(requestResult.toBundle());
    }
}
