/*
 * Activity hosting the payment web view, with its outcome reported through static fields shared
 * with outside callers. onCreate restores saved state and asks WebStageController to load the
 * "payments_widget" stage. On success it picks a layout by the segmentation flag and publishes
 * itself as currentInstance. On failure it tracks an error, stores an error result and finishes.
 * Web view containers return results through finishWithResult, and onDestroy hands either that
 * bundle or an error bundle to responseHandler once. It then clears all three static fields.
 */
package com.melravo.pras.sdk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.network.segmentation.Segmentation;
import com.melravo.pras.sdk.views.BaseWebViewContainer;
import com.melravo.pras.sdk.views.ImeActionWebView;
import com.melravo.pras.sdk.views.PurchaseWebViewContainer;

import common.result.Analytics;
import common.result.ApiCategory;
import app.update.BillingManager;
import app.update.WebStageController;
import app.update.PrasStateListener;
import app.update.ResultCode;
import app.update.WebStageListener;
import app.config.Logger;
import navigation.NavigationController;
import navigation.NavigationListener;
import state.StateSaver;

public class PaymentWidget extends AppCompatActivity implements BaseWebViewContainer.ContainerListener, NavigationListener {

    /**
     * Static and set from outside; onDestroy calls it once and then nulls it, so each registration
     * gets one result.
     */
    public static PrasSDK.ResponseHandler responseHandler;
    /**
     * startAppUpdate casts this to BillingManager, so any value stored here must be one when an
     * update is requested.
     */
    public static PrasStateListener updateHandler;
    /**
     * Set only after the layout is inflated in onStage; cleared in onDestroy.
     */
    public static PaymentWidget currentInstance;
    /**
     * Stays null unless finishWithResult or onFailure sets it, and a null value at destroy time
     * means an error result is sent.
     */
    public Bundle resultBundle;

    @Override
    public final void onUrlOpened(String input) {
        Logger.debugWithTag("onUrlOpened", input);
        // Null while the stage is still loading (no layout yet) or if the layout lacks this
        // fragment.
        PurchaseWebViewContainer purchaseWebViewContainer = (PurchaseWebViewContainer) getSupportFragmentManager().findFragmentById(R.id.purchaseWebViewContainerFragment);
        if (purchaseWebViewContainer != null) {
            purchaseWebViewContainer.setPaypalWaiting();
        }
    }

    @Override
    public final void onBackPressed() {
        PurchaseWebViewContainer purchaseWebViewContainer = (PurchaseWebViewContainer) getSupportFragmentManager().findFragmentById(R.id.purchaseWebViewContainerFragment);
        if (purchaseWebViewContainer != null) {
            purchaseWebViewContainer.backButtonHandler();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        Bundle billingResult;
        // Error result when the activity is destroyed without finish() having been called, or when
        // no result was stored. Example: finishWithResult(b) sets b and finishes, so the else
        // branch delivers b.
        if (!isFinishing() || resultBundle == null) {
            billingResult = new BillingResult(ResultCode.RESULT_ERROR).toBundle();
            if (responseHandler != null) {
                responseHandler.onResponse(billingResult);
                responseHandler = null;
            }
        } else if (responseHandler != null) {
            responseHandler.onResponse(this.resultBundle);
            responseHandler = null;
        }
        // Static references are dropped so the destroyed activity and its listeners are no longer
        // reachable from them.
        currentInstance = null;
        updateHandler = null;
        super.onDestroy();
    }

    @Override
    public final void finishWithResult(Bundle bundle) {
        // Must be stored before finish() so onDestroy finds it.
        this.resultBundle = bundle;
        finish();
    }

    @Override
    public final void setupWebView(ImeActionWebView imeActionWebView) {
        NavigationController.newInstance(this, imeActionWebView).setNavigationListener(this);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Runs before super.onCreate, which is where saved fragments are recreated.
        StateSaver.restore(bundle);
        super.onCreate(bundle);
        WebStageController.getInstance().load(new WebStageListener() {
            @Override
            public final void onStage(WebStage webStage) {
                // Taps outside the window will not finish the activity.
                PaymentWidget.this.setFinishOnTouchOutside(false);
                int layoutId;
                if (Segmentation.getInstance().hasNewWidgetFeature()) {
                    layoutId = R.layout.activity_new_payment_widget;
                } else {
                    layoutId = R.layout.activity_payment_widget;
                }
                PaymentWidget.this.setContentView(layoutId);
                PaymentWidget.currentInstance = PaymentWidget.this;
            }

            @Override
            public final void onFailure() {
                Logger.error("Error loading config");
                Analytics reporter;
                // The shared Analytics instance is read under the class lock.
                synchronized (Analytics.class) {
                    reporter = Analytics.instance;
                }
                reporter.trackError("result_config_loading_error", "payments_widget", "WebStage is null", ApiCategory.CATEGORY_PRAS_SDK_WIDGETS_EXCEPTIONS);
                // With isFinishing true and this bundle non-null, onDestroy passes this error
                // bundle to responseHandler.
                resultBundle = new BillingResult(ResultCode.RESULT_ERROR).toBundle();
                finish();
            }
        }, "payments_widget");
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        StateSaver.save(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void startAppUpdate() {
        // Without a registered handler the request is ignored.
        if (updateHandler != null) {
            ((BillingManager) updateHandler).performUpdate(new ForceUpdateCallback(), true);
        }
    }
}
