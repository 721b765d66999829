/*
 * Exposes the SDK as a facade over one BillingManager; create builds it and hands out the finished
 * SDK only through the callback, never as a return value. Six calls (create, product details,
 * approved purchases, consume, update check and update download) each give the WebStageController
 * singleton a stage object plus a label. performUpdate and the two widget calls skip the stage
 * load and go straight to the manager.
 */
package com.melravo.pras.sdk;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import app.update.ApprovedPurchasesStage;
import app.update.BillingManager;
import app.update.CheckUpdateListener;
import app.update.ConfigLoadCallback;
import app.update.ConsumePurchaseStage;
import app.update.DownloadUpdateListener;
import app.update.ProductDetailsStage;
import app.update.UpdateCheckStage;
import app.update.WebStageController;

/**
 * The SDK's entry: create builds the BillingManager, then loads the stage; the handler gets the
 * SDK once the stage has loaded or failed. Each job hands its stage listener to the
 * WebStageController, or its call to the BillingManager.
 */
public final class PrasSDK implements IPrasSDK {

    public interface ResponseHandler {
        void onResponse(Bundle response);
    }

    public interface CreateHandlerV2 {
        void onCreate(IPrasSDK sdk);
    }

    /**
     * The one manager every job of this instance uses, fixed at construction.
     */
    public final BillingManager manager;

    /**
     * Private, so instances come only from create, which also starts the stage load.
     */
    private PrasSDK(BillingManager manager) {
        this.manager = manager;
    }

    /**
     * Returns nothing, so the caller must wait for handler.onCreate before using the SDK. Most
     * arguments are Strings passed on in the same order, so the compiler does not catch two of
     * them being swapped.
     */
    public static void create(Context context, String stageName, String sessionId, String clientId, String platform,
                              String packageName, String advertisingId, Integer segmentationGroupId,
                              CreateHandlerV2 handler) {
        PrasSDK sdk = new PrasSDK(new BillingManager(context, stageName, sessionId, clientId, platform,
                packageName, advertisingId, segmentationGroupId));
        // The second argument labels this load; each job passes its own method name.
        WebStageController.getInstance().load(new ConfigLoadCallback(new PrasSDKAdapter(handler, sdk)), "createSdk");
    }

    @Override
    public void getProductDetails(ArrayList skus, String locale, ResponseHandler handler) {
        WebStageController.getInstance().load(new ProductDetailsStage(manager, handler, skus, locale), "getProductDetails");
    }

    @Override
    public void getApprovedUnacknowledgedTransactions(String type, ResponseHandler handler) {
        WebStageController.getInstance().load(new ApprovedPurchasesStage(handler, manager, type),
                "getApprovedUnacknowledgedTransactions");
    }

    @Override
    public void consumePurchase(String purchaseToken, ResponseHandler handler) {
        WebStageController.getInstance().load(new ConsumePurchaseStage(handler, manager, purchaseToken), "consumePurchase");
    }

    @Override
    public void checkAppUpdate(ResponseHandler handler) {
        // checkAppUpdate and downloadAppUpdate share UpdateCheckStage and differ only in the
        // listener and label.
        WebStageController.getInstance().load(new UpdateCheckStage(manager, "checkAppUpdate",
                new CheckUpdateListener(manager, handler)), "checkAppUpdate");
    }

    @Override
    public void downloadAppUpdate(ResponseHandler handler) {
        WebStageController.getInstance().load(new UpdateCheckStage(manager, "downloadAppUpdate",
                new DownloadUpdateListener(manager, handler)), "downloadAppUpdate");
    }

    @Override
    public void performUpdate(ResponseHandler handler, boolean isRequiredConfirmation) {
        // No stage load here, unlike the jobs above; the manager handles the call directly.
        manager.performUpdate(handler, isRequiredConfirmation);
    }

    @Override
    public void openPaymentsWidget(ResponseHandler handler, String appUserId) {
        manager.openPaymentsWidget(handler, appUserId);
    }

    @Override
    public void openPaymentWidget(ResponseHandler handler, String appUserId, String sku) {
        manager.openPaymentWidget(handler, appUserId, sku);
    }
}
