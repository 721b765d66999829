/*
 * Lists the feature ids this SDK can ask the segmentation service about; getName gives the id
 * string that is sent and matched.
 */
package com.melravo.pras.sdk.network.segmentation;

/**
 * Segmentation service features
 */

public enum Feature {
    WIDGET_REDESIGN("widget.redesigned-widget");

    private final String featureName;

    Feature(String name) {
        this.featureName = name;
    }

    public String getName() {
        return featureName;
    }
}
