/*
 * Intercepts every navigation in the web view. A URL that starts with the return prefix finishes
 * the activity, with that URL as its result, and any other URL is loaded in the same view.
 */
package com.melravo.pras.sdk.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class RedirectionWebViewClient extends WebViewClient {

    public final RedirectionWebViewActivity activity;
    public final String returnUrlPrefix;

    public RedirectionWebViewClient(RedirectionWebViewActivity activity, String returnUrlPrefix) {
        this.activity = activity;
        this.returnUrlPrefix = returnUrlPrefix;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(returnUrlPrefix)) {
            // The whole URL, query included, travels as the Intent data for the caller to read.
            final Intent returnIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        } else {
            view.loadUrl(url);
        }

        // Returning true in both branches tells the WebView that the client handled the load, so
        // the default navigation does not run as well.
        return true;
    }
}
