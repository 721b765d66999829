package com.melvaren.one.reward.popup;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The One Reward popup: a dialog over the activity, inset by the margins, whose WebView shows the
 * config's cdnWebsiteUrl with the config's values as query parameters. The page sends messages with
 * OneRewardApp.postMessage(string); they reach the callback on the main thread. One popup is open
 * at a time.
 */
public class OneRewardPopup {

	/** Name of the JavaScript object the page posts its messages to. */
	public static final String JS_INTERFACE_NAME = "OneRewardApp";

	private static Dialog _dialog;

	public static void open(Activity activity, PopupConfig config, final StringCallback callback) {
		close();

		String url = Uri.parse(config.cdnWebsiteUrl).buildUpon()
				.appendQueryParameter("oneRewardUrl", config.oneRewardUrl)
				.appendQueryParameter("appKey", config.appKey)
				.appendQueryParameter("userId", config.userId)
				.appendQueryParameter("sessionId", config.sessionId)
				.appendQueryParameter("currency", config.currency)
				.appendQueryParameter("platform", config.platform)
				.appendQueryParameter("action", config.action)
				.appendQueryParameter("versionCode", String.valueOf(config.versionCode))
				.appendQueryParameter("statusId", String.valueOf(config.statusId))
				.appendQueryParameter("sdkId", String.valueOf(config.sdkId))
				.appendQueryParameter("lang", config.lang)
				.build().toString();

		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void postMessage(final String message) {
				// called on a WebView thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.pass(message);
					}
				});
			}
		}, JS_INTERFACE_NAME);
		webView.loadUrl(url);

		FrameLayout frame = new FrameLayout(activity);
		int margin = (int) (config.margins * activity.getResources().getDisplayMetrics().density);
		frame.setPadding(margin, margin, margin, margin);
		frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		_dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		_dialog.setContentView(frame);
		_dialog.show();
	}

	public static void close() {
		if (_dialog != null) {
			_dialog.dismiss();
			_dialog = null;
		}
	}
}
