package com.melravo.pras.sdk.views;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a page the widget's page opened (openWebPage). When that page goes to a URL under the
 * return prefix, RedirectionWebViewClient sets it as the result and finishes; the widget's
 * NavigationController hands it to the widget's page.
 */
public class RedirectionWebViewActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "redirection_web_view_url";
    public static final String JS_INTERFACE_NAME = "PrasRedirection";

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // The app's package name is the scheme of the return URL the page is told to go to.
        RedirectionJSInterface jsInterface = new RedirectionJSInterface(getPackageName());
        webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
        webView.setWebViewClient(new RedirectionWebViewClient(this, jsInterface.getReturnUrlPrefix()));
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
