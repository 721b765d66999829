package com.melvaren.utils;

import android.os.Handler;
import android.os.Looper;

import com.melvaren.events.Event;
import com.melvaren.events.EventCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * POSTs a JSON object to a URL off the main thread. The callback gets, on the main thread, an event
 * of type "complete" whose data is the response body (String), or one of type "error" whose error
 * code is the HTTP status (0 when no answer came).
 */
public class AsyncHTTPJSONRequest {

	private final String _url;
	private final EventCallback _callback;
	private final JSONObject _params;

	public AsyncHTTPJSONRequest(String url, EventCallback callback, JSONObject params) {
		_url = url;
		_callback = callback;
		_params = params;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				deliver(post());
			}
		}).start();
	}

	private Event post() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(_url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(String.valueOf(_params).getBytes(StandardCharsets.UTF_8));
			out.close();

			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				return new Event("error", null, status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new Event("complete", new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new Event("error", null, 0);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void deliver(final Event event) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (_callback != null) {
					_callback.pass(event);
				}
			}
		});
	}
}
