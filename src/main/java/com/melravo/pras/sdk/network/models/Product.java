/*
 * A product parsed from JSON, including its type and a list of Price entries, which toJson writes
 * back so toString can return them as one JSON string. Products.getProducts uses that string for
 * each product.
 */
package com.melravo.pras.sdk.network.models;

import app.config.Logger;
import app.update.BaseResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product extends BaseResponse {
    private String productId;
    private String title;
    private String description;
    private ProductType type;
    private String billingCycle;
    private String trialPeriod;
    private ArrayList<Price> prices;


    public Product(JSONObject jsonObject) throws JSONException {
        this.productId = getJsonString(jsonObject, "productId");
        this.title = getJsonString(jsonObject, "title");
        this.description = getJsonString(jsonObject, "description");
        // toJson leaves the "type" key out when this is null.
        this.type = ProductType.fromString(getJsonString(jsonObject, "type"));
        this.billingCycle = getJsonString(jsonObject, "billingCycle");
        this.trialPeriod = getJsonString(jsonObject, "trialPeriod");

        // The list is sized to the array length, and each element must be a JSON object.
        JSONArray array = getJsonArray(jsonObject, "prices");
        int length = array.length();
        prices = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // A malformed price entry throws JSONException out of this constructor, so no partial
            // Product is returned.
            prices.add(new Price(array.getJSONObject(i)));
        }

    }

    /**
     * Optional fields are left out when null, while "prices" is always written, as an empty array
     * when there are no prices.
     */
    private JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productId", productId);
            jsonObject.put("title", title);
            jsonObject.put("description", description);
            if (type != null) {
                jsonObject.put("type", type.getType());
            }

            if (billingCycle != null) {
                jsonObject.put("billingCycle", billingCycle);
            }

            if (trialPeriod != null) {
                jsonObject.put("trialPeriod", trialPeriod);
            }

            JSONArray array = new JSONArray();
            for (Price price : prices) {
                array.put(price.toJson());
            }
            jsonObject.put("prices", array);
            return jsonObject;
        } catch (JSONException e) {
            // Serialisation errors are logged and turned into a null result instead of being
            // thrown.
            Logger.error(e.getMessage());
        }

        return null;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = toJson();
        if (jsonObject == null) return "";
        return jsonObject.toString();
    }
}
