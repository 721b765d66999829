/*
 * Declares the SDK's asynchronous jobs; none returns a value, and each reports only through the
 * PrasSDK.ResponseHandler it is given, which PrasSDK implements below.
 */
package com.melravo.pras.sdk;

import java.util.ArrayList;

/**
 * The SDK's jobs; each answers its handler with a Bundle holding RESPONSE_CODE.
 */
public interface IPrasSDK {
    void getProductDetails(ArrayList skus, String locale, PrasSDK.ResponseHandler handler);

    void getApprovedUnacknowledgedTransactions(String type, PrasSDK.ResponseHandler handler);

    void consumePurchase(String purchaseToken, PrasSDK.ResponseHandler handler);

    void checkAppUpdate(PrasSDK.ResponseHandler handler);

    void downloadAppUpdate(PrasSDK.ResponseHandler handler);

    /**
     * PrasSDK passes isRequiredConfirmation unchanged to BillingManager.performUpdate.
     */
    void performUpdate(PrasSDK.ResponseHandler handler, boolean isRequiredConfirmation);

    void openPaymentsWidget(PrasSDK.ResponseHandler handler, String appUserId);

    void openPaymentWidget(PrasSDK.ResponseHandler handler, String appUserId, String sku);
}
