/*
 * Builds one JSON entry per call from the given title, identifiers and params, and hands it to an
 * AsyncHTTPJSONRequest aimed at the static URL. The outcome is only written to the debug log.
 */
package com.melvaren.utils;

import android.util.Log;

import com.melvaren.events.Event;
import com.melvaren.events.EventCallback;

import org.json.JSONObject;

/**
 * Posts log entries (title, appKey, userId, sessionId, params, timestamp) to the data warehouse URL.
 * OneReward.init sets the static values.
 */
public class DataWarehouse {

	private static final String TAG = "DataWarehouse";

	public static String appKey;
	public static String appUserId;
	public static String sessionId;
	public static String URL;

	public static void log(String title, String appKey, String userId, String sessionId, JSONObject params) {
		try {
			JSONObject entry = new JSONObject();
			entry.put("title", title);
			entry.put("appKey", appKey);
			entry.put("userId", userId);
			entry.put("sessionId", sessionId);
			entry.put("params", params);
			// Whole seconds: for example, 3500 ms becomes 3, because the integer division drops
			// the remainder.
			entry.put("timestamp", System.currentTimeMillis() / 1000L);
			// URL is read when log is called. If it is still null, the request ends as an error
			// event with code 0, which is only logged.
			new AsyncHTTPJSONRequest(URL, new EventCallback() {
				@Override
				public void pass(Event event) {
					Log.d(TAG, title + " logged: " + event.getType() + " " + event.getErrorCode());
				}
			}, entry).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
