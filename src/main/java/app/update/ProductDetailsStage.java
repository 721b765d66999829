/*
 * Requests details for a list of product SKUs once a WebStage is available. onStage logs the call,
 * posts the package name, SKUs, app uid and optional locale to the stage's PPS URL with the
 * details path appended, and lets ProductDetailsHandler answer the caller. If the body cannot be
 * built, the caller gets RESULT_DEVELOPER_ERROR. A failed stage gets an error-coded
 * ProductDetailsResult.
 */
package app.update;

import com.android.volley.toolbox.JsonObjectRequest;
import com.melravo.pras.sdk.PrasSDK;
import com.melravo.pras.sdk.network.models.Products;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.network.models.results.ProductDetailsResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.result.ApiCategory;

public final class ProductDetailsStage implements WebStageListener {

    public final BillingManager manager;
    public final PrasSDK.ResponseHandler handler;
    /**
     * This is a raw list, so elements of any type are accepted and copied into the JSON array.
     */
    public final ArrayList skus;
    public final String locale;

    public ProductDetailsStage(BillingManager manager, PrasSDK.ResponseHandler handler,
                                ArrayList skus, String locale) {
        this.manager = manager;
        this.handler = handler;
        this.skus = skus;
        this.locale = locale;
    }

    @Override
    public final void onStage(WebStage stage) {

        manager.logMethodCall("method_call", "getProductDetails", ApiCategory.CATEGORY_SDK_PAYMENT_API);

        BillingContext context = manager.requestContext;

        String url = stage.getPpsUrl() + "/payment/product/details";

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("packageName", context.packageName);
            // Each element becomes one array entry; for example, a list of "a" and "b" is sent as
            // ["a","b"].
            requestJson.put("skus", new JSONArray(skus));
            requestJson.put("appUid", context.appUid);
            // A null locale leaves the key out of the body.
            if (locale != null) {
                requestJson.put("locale", locale);
            }
        } catch (JSONException e) {
            // Here the error is logged before the caller is answered, without the "Invalid params"
            // prefix used by the other stages.
            context.logError("getProductDetails", e.getMessage());
            handler.onResponse(new BillingResult(ResultCode.RESULT_DEVELOPER_ERROR).toBundle());
            return;
        }

        ResponseCallback<ApiResult> responseCallback = new ProductDetailsHandler(context, handler);

        JsonObjectRequest request = new NetworkJsonRequest(url, requestJson, responseCallback, context.networkType);
        // The tag lets pending product-detail requests be cancelled as a group.
        request.setTag("RequestsManager.Billing.getProductDetailsId");
        RequestManager.getInstance().add(request, 30000, 0);
    }

    @Override
    public final void onFailure() {

        // RESULT_ERROR is wrapped in Products and ProductDetailsResult so the caller gets the same
        // bundle type as from a reply.
        Products products = new Products(ResultCode.RESULT_ERROR);
        BillingResult result = new ProductDetailsResult(products);
        handler.onResponse(result.toBundle());
    }
}
