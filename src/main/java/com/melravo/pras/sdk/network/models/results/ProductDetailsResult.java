package com.melravo.pras.sdk.network.models.results;

import android.os.Bundle;

import com.melravo.pras.sdk.network.models.Products;

/**
 * Adds the products to RESPONSE_CODE, each as its JSON string, in response order.
 */
public class ProductDetailsResult extends BillingResult {
    public static final String BUNDLE_DETAILS_LIST = "DETAILS_LIST";

    public ProductDetailsResult(Products products) {
        super(products);
    }

    @Override
    public Bundle getBundle() {
        Bundle bundle = super.getBundle();
        Products products = getResponse();
        bundle.putStringArrayList(BUNDLE_DETAILS_LIST, products.getProducts());
        return bundle;
    }
}
