package com.melravo.pras.sdk.network.models.results;

import android.os.Bundle;

import com.melravo.pras.sdk.network.models.Purchases;

/**
 * Adds the purchases to RESPONSE_CODE: their data and signatures as two string lists of the same
 * order.
 */
public class GetPurchasesResult extends BillingResult {
    public static final String BUNDLE_PURCHASE_DATA_LIST = "PURCHASE_DATA_LIST";
    public static final String BUNDLE_PURCHASE_SIGNATURE_LIST = "PURCHASE_SIGNATURE_LIST";

    public GetPurchasesResult(Purchases purchases) {
        super(purchases);
    }

    @Override
    public Bundle getBundle() {
        Bundle bundle = super.getBundle();
        Purchases purchases = getResponse();
        bundle.putStringArrayList(BUNDLE_PURCHASE_DATA_LIST, purchases.getPurchaseData());
        bundle.putStringArrayList(BUNDLE_PURCHASE_SIGNATURE_LIST, purchases.getSignatures());
        return bundle;
    }
}
