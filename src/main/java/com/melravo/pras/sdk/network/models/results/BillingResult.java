/*
 * Wraps a result code, and optionally the full response it came from, and writes the code into a
 * Bundle under RESPONSE_CODE. Subclasses override getBundle to add keys, and the final toBundle is
 * the fixed entry point that calls it.
 */
package com.melravo.pras.sdk.network.models.results;

import android.os.Bundle;

import app.update.ResponseCodeResult;
import app.update.ResultCode;

public class BillingResult {
    public static final String BUNDLE_RESPONSE_CODE = "RESPONSE_CODE";
    private final ResponseCodeResult response;
    private final ResultCode responseCode;

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_RESPONSE_CODE, responseCode.code);
        return bundle;
    }

    public BillingResult(ResponseCodeResult response) {
        this(response.getResponseCode(), response);
    }

    public BillingResult(ResultCode responseCode) {
        this(responseCode, null);
    }

    private BillingResult(ResultCode responseCode, ResponseCodeResult response) {
        this.response = response;
        this.responseCode = responseCode;
    }

    /**
     * Unchecked cast to whatever type the caller assigns it to, so a mismatched type fails with
     * ClassCastException at the call site. The result is null when the object was built from a
     * ResultCode alone.
     */
    @SuppressWarnings("unchecked")
    public <T extends ResponseCodeResult> T getResponse() {
        return (T) response;
    }

    public final Bundle toBundle() {
        return getBundle();
    }
}
