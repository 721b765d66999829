package com.melravo.pras.sdk.views;

import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.network.segmentation.Segmentation;

/**
 * The purchase page's container: the new widget's page with the new-widget feature, else the old.
 */
public class PurchaseWebViewContainer extends BaseWebViewContainer {

    @Override
    public String getPageUrl(WebStage stage) {
        return Segmentation.getInstance().hasNewWidgetFeature() ? stage.getNewCdnUrl() : stage.getCdnUrl();
    }
}
