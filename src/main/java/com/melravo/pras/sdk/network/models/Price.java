/*
 * One price entry, read from JSON as strings and written back with toJson, which toString uses.
 * All six fields stay strings, so numbers are kept exactly as the server sent them.
 */
package com.melravo.pras.sdk.network.models;

import app.update.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class Price extends BaseResponse {
    String totalPrice;
    String price;
    String tax;
    String taxRate;
    String currencyCode;
    String currency;


    public Price(JSONObject jsonObject) throws JSONException {
        this.totalPrice = getJsonString(jsonObject, "totalPrice");
        this.price = getJsonString(jsonObject, "price");
        this.tax = getJsonString(jsonObject, "tax");
        this.taxRate = getJsonString(jsonObject, "taxRate");
        this.currencyCode = getJsonString(jsonObject, "currencyCode");
        this.currency = getJsonString(jsonObject, "currency");
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("totalPrice", totalPrice);
            jsonObject.put("price", price);
            // putOpt does nothing for a null value, so a missing tax or taxRate is left out of the
            // output.
            jsonObject.putOpt("tax", tax);
            jsonObject.putOpt("taxRate", taxRate);
            jsonObject.put("currencyCode", currencyCode);
            jsonObject.put("currency", currency);
            return jsonObject;
        } catch (JSONException e) {
            // On error the caller gets null, and toString turns that into an empty string.
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject jsonObject = toJson();
        if (jsonObject == null) return "";
        return jsonObject.toString();
    }
}
