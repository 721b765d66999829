package app.config;

import android.webkit.WebView;

/**
 * Tiny {@link Runnable} that evaluates a JavaScript string on a {@link WebView}
 * and discards the result.
 */
public final class JsEvaluator implements Runnable {
    public final WebView webView;
    public final String script;

    public JsEvaluator(WebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    /**
     * WebView calls must be made on the WebView's own thread, so post this runnable there. The
     * null callback drops the script's result.
     */
    @Override
    public void run() {
        webView.evaluateJavascript(script, null);
    }
}
