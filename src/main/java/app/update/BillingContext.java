package app.update;

import com.android.volley.ServerError;

import common.result.Analytics;
import common.result.ApiCategory;

/**
 * Per-manager values shared by every billing request: request body fields, the network-type header
 * and error logging.
 */
public final class BillingContext {

    public final Analytics analytics;
    public final String packageName;
    public final String appUid;
    public final String sessionId;
    public final String userToken;
    public final String networkType;

    /**
     * Only a ServerError (Volley hands it to the error listener itself) with HTTP status 503 gives
     * RESULT_SERVICE_UNAVAILABLE; a missing network response or any other failure gives
     * RESULT_ERROR. The context argument is not read.
     */
    public static ResultCode resolveErrorCode(BillingContext context, Exception exception) {

        if (exception instanceof ServerError) {
            ServerError serverError = (ServerError) exception;
            if (serverError.networkResponse != null) {
                if (serverError.networkResponse.statusCode == 503) {
                    return ResultCode.RESULT_SERVICE_UNAVAILABLE;
                }
            }
        }
        return ResultCode.RESULT_ERROR;
    }

    public BillingContext(String packageName, String appUid, String sessionId,
                          String userToken, Analytics analytics, String networkType) {
        this.appUid = appUid;
        this.packageName = packageName;
        this.sessionId = sessionId;
        this.userToken = userToken;
        this.analytics = analytics;
        this.networkType = networkType;
    }

    public final void logError(String requestName, String errorMessage) {

        // Without analytics, errors are silently dropped.
        if (analytics != null) {
            analytics.trackError("request_error", requestName, errorMessage, ApiCategory.CATEGORY_SDK_PAYMENT_API);
        }
    }
}
