/*
 * Gives page JavaScript two answers: the prefix that result URLs must begin with, built from the
 * given scheme, and a constant true for Android.
 */
package com.melravo.pras.sdk.views;

import android.webkit.JavascriptInterface;

class RedirectionJSInterface {

    private String mUriScheme;

    public RedirectionJSInterface(String uriScheme) {
        super();

        mUriScheme = uriScheme;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getReturnUrlPrefix() {
        return String.format("%s://%s/", mUriScheme, "resultdatav1");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean isAndroid() {
        return true;
    }
}
