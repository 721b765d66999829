/*
 * Activity hosting the payment-settings web view, with its outcome reported through static fields
 * shared with outside callers. onCreate restores saved state and asks WebStageController for the
 * "payments_settings_widget" stage. On success it inflates the new or old settings layout
 * depending on the segmentation flag and sets currentInstance. On failure it tracks an error,
 * stores an error bundle and finishes. finishWithResult stores a bundle before finishing, and
 * onDestroy passes the stored bundle, or an error bundle, to responseHandler once. It then nulls
 * all three statics.
 */
package com.melravo.pras.sdk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.models.results.BillingResult;
import com.melravo.pras.sdk.network.segmentation.Segmentation;
import com.melravo.pras.sdk.views.BaseWebViewContainer;
import com.melravo.pras.sdk.views.ImeActionWebView;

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

public class PaymentsSettingsWidget extends AppCompatActivity implements BaseWebViewContainer.ContainerListener, NavigationListener {

    /**
     * Called once in onDestroy and then nulled, so a caller must register again for each launch.
     */
    public static PrasSDK.ResponseHandler responseHandler;
    /**
     * startAppUpdate casts this to BillingManager, which any stored value must be when an update
     * is requested.
     */
    public static PrasStateListener updateHandler;
    /**
     * Assigned only after setContentView in onStage; cleared in onDestroy.
     */
    public static PaymentsSettingsWidget currentInstance;
    /**
     * Null at destroy time makes onDestroy send an error result instead.
     */
    public Bundle resultBundle;

    @Override
    public final void onUrlOpened(String input) {
        Logger.debugWithTag("PaymentsSettingsWidget onUrlOpened", input);
        // Looked up as the base container type; null before the layout is set or when the fragment
        // is absent.
        BaseWebViewContainer baseWebViewContainer = (BaseWebViewContainer) getSupportFragmentManager().findFragmentById(R.id.purchaseSettingsWebViewContainerFragment);
        if (baseWebViewContainer != null) {
            baseWebViewContainer.setPaypalWaiting();
        }
    }

    @Override
    public final void onBackPressed() {
        BaseWebViewContainer baseWebViewContainer = (BaseWebViewContainer) getSupportFragmentManager().findFragmentById(R.id.purchaseSettingsWebViewContainerFragment);
        if (baseWebViewContainer != null) {
            baseWebViewContainer.backButtonHandler();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onDestroy() {
        Bundle billingResult;
        // Sends an error when destroyed without finish(), or finishing with no stored result.
        // Example: onFailure stores an error bundle and finishes, so the else branch delivers that
        // bundle.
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
        // Clearing the statics drops references to this activity and to the outside handler.
        updateHandler = null;
        currentInstance = null;
        super.onDestroy();
    }

    @Override
    public final void finishWithResult(Bundle bundle) {
        // Stored before finish() so that onDestroy can deliver it.
        this.resultBundle = bundle;
        finish();
    }

    @Override
    public final void setupWebView(ImeActionWebView imeActionWebView) {
        Logger.debug("PaymentsSettingsWidget setupWebView");
        // Registers this activity as the navigation listener of the controller built for this web
        // view.
        NavigationController.newInstance(this, imeActionWebView).setNavigationListener(this);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Runs before super.onCreate, where saved fragments are recreated.
        StateSaver.restore(bundle);
        super.onCreate(bundle);
        WebStageController.getInstance().load(new WebStageListener() {
            @Override
            public final void onStage(WebStage webStage) {
                // Touches outside the window do not close the activity.
                PaymentsSettingsWidget.this.setFinishOnTouchOutside(false);
                int layoutId;
                if (Segmentation.getInstance().hasNewWidgetFeature()) {
                    layoutId = R.layout.activity_new_payments_settings_widget;
                } else {
                    layoutId = R.layout.activity_payments_settings_widget;
                }
                PaymentsSettingsWidget.this.setContentView(layoutId);
                PaymentsSettingsWidget.currentInstance = PaymentsSettingsWidget.this;
            }

            @Override
            public final void onFailure() {
                Logger.error("Error loading config");
                Analytics reporter;
                // The shared Analytics instance is read under its class lock.
                synchronized (Analytics.class) {
                    reporter = Analytics.instance;
                }
                reporter.trackError("result_config_loading_error", "payments_settings_widget", "WebStage is null", ApiCategory.CATEGORY_PRAS_SDK_WIDGETS_EXCEPTIONS);
                // Gives onDestroy a non-null result, so the caller receives this error rather than
                // the generic one.
                resultBundle = new BillingResult(ResultCode.RESULT_ERROR).toBundle();
                finish();
            }
        }, "payments_settings_widget");
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        StateSaver.save(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void startAppUpdate() {
        // Nothing happens when no update handler is registered.
        if (updateHandler != null) {
            ((BillingManager) updateHandler).performUpdate(new PaymentsSettingsForceUpdateCallback(), true);
        }
    }
}
