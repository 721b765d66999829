package com.melravo.pras.sdk.network.models;

import app.update.ResponseCodeResult;
import app.update.ResultCode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The approved, unacknowledged purchases of a response: for each, its purchase data and signature
 * (as PurchaseConfirmation holds them), at the same index of the two lists.
 */
public class Purchases extends ResponseCodeResult {
    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public Purchases(ResultCode responseCode) {
        super(responseCode);
    }

    /**
     * The "purchases" array is read only on RESULT_OK; any other code leaves both lists empty.
     */
    public Purchases(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (getResponseCode() == ResultCode.RESULT_OK) {
            JSONArray array = getJsonArray(jsonObject, "purchases");
            for (int i = 0; i < array.length(); i++) {
                JSONObject purchase = array.getJSONObject(i);
                purchaseData.add(getJsonString(purchase, "purchaseData"));
                signatures.add(getJsonString(purchase, "purchaseDataSignature"));
            }
        }
    }

    public ArrayList<String> getPurchaseData() {
        return purchaseData;
    }

    public ArrayList<String> getSignatures() {
        return signatures;
    }
}
