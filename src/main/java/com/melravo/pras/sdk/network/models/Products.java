/*
 * A product list response. Product entries are parsed from the "details" array only when the
 * result code is RESULT_OK; any other code leaves the list empty. getProducts returns each product
 * as its JSON string.
 */
package com.melravo.pras.sdk.network.models;

import app.update.ResponseCodeResult;
import app.update.ResultCode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Products extends ResponseCodeResult {
    private ArrayList<Product> products;

    public Products(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // A failed response never reads "details", so its product list is empty and never null.
        if (ResultCode.RESULT_OK == getResponseCode()) {
            JSONArray array = getJsonArray(jsonObject, "details");
            int length = array.length();
            products = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                products.add(new Product(array.getJSONObject(i)));
            }
        } else {
            products = new ArrayList<>();
        }

    }

    public Products(ResultCode responseCode) {
        // Passes an empty list so that getProducts also works for responses built from a result
        // code alone.
        this(responseCode, new ArrayList<Product>());
    }

    private Products(ResultCode responseCode, ArrayList<Product> products) {
        super(responseCode);
        this.products = products;
    }

    /**
     * Returns a new list with one JSON string per product, in the parsed order; a product that
     * cannot be serialised shows up as "".
     */
    public ArrayList<String> getProducts() {
        ArrayList<String> items = new ArrayList<>(products.size());
        for (Product product : products) {
            items.add(product.toString());
        }
        return items;
    }
}
