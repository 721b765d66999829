/*
 * Immutable holder for everything one init/evaluate round needs, built fresh in Segmentation.init
 * from the stage and the stored SegmentationParameters. The fields are boxed, so a value can be
 * null. A null clientType is left out of the init body, and defaultNewWidget decides the error
 * fallback.
 */
package com.melravo.pras.sdk.network.segmentation;

public class SegmentationInitParams {
    private final String url;
    private final String packageName;
    private final String userId;
    /**
     * Already converted to a number from the String kept in SegmentationParameters.
     */
    private final Integer clientType;
    private final Integer sdkVersionCode;
    private final Long appVersionCode;
    private final Boolean defaultNewWidget;

    public SegmentationInitParams(String url,
                                  String packageName,
                                  String userId,
                                  Integer clientType,
                                  Integer sdkVersionCode,
                                  Long appVersionCode,
                                  Boolean defaultNewWidget) {
        this.url = url;
        this.packageName = packageName;
        this.userId = userId;
        this.clientType = clientType;
        this.sdkVersionCode = sdkVersionCode;
        this.appVersionCode = appVersionCode;
        this.defaultNewWidget = defaultNewWidget;
    }

    public Long getAppVersionCode() {
        return appVersionCode;
    }

    public Integer getClientType() {
        return clientType;
    }

    public Boolean getDefaultNewWidget() {
        return defaultNewWidget;
    }

    public String getPackageName() {
        return packageName;
    }

    public Integer getSdkVersionCode() {
        return sdkVersionCode;
    }

    /**
     * Base URL of the segmentation proxy, taken from the stage; request paths are appended to it
     * directly.
     */
    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }
}
