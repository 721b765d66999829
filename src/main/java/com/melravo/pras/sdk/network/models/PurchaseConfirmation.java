/*
 * Outcome of a purchase confirmation request: a result code plus the purchase data and its
 * signature. The two strings are filled from JSON only when the code is RESULT_OK, so callers
 * should check the code before reading them.
 */
package com.melravo.pras.sdk.network.models;

import app.update.ResponseCodeResult;
import app.update.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents response for company approved purchase.
 */
public class PurchaseConfirmation extends ResponseCodeResult {

    /**
     * Final, so every constructor path below must assign it, even if only to null.
     */
    private final String purchaseData;

    private final String purchaseDataSignature;

    public PurchaseConfirmation(ResultCode responseCode) {
        // A result code alone leaves both strings null.
        this(responseCode, null, null);
    }

    public PurchaseConfirmation(ResultCode responseCode, String purchaseData, String purchaseDataSignature) {
        super(responseCode);
        this.purchaseData = purchaseData;
        this.purchaseDataSignature = purchaseDataSignature;
    }

    /**
     * Creates response from JSON.
     *
     * @param jsonObject response JSON
     * @throws JSONException if JSON parsing will throw exception
     */
    public PurchaseConfirmation(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Any code other than RESULT_OK sets both fields to null, even when the JSON contains
        // them.
        if (getResponseCode()==ResultCode.RESULT_OK) {
            purchaseData = getJsonString(jsonObject, "purchaseData");
            purchaseDataSignature = getJsonString(jsonObject, "purchaseDataSignature");
        } else {
            purchaseData = null;
            purchaseDataSignature = null;
        }
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getPurchaseDataSignature() {
        return purchaseDataSignature;
    }
}
