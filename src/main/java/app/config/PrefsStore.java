/*
 * Keeps SDK state in the private preferences file PRAS_SDK through one shared instance;
 * init(context) must run before getInstance(), which otherwise throws. Writes use apply(), so they
 * are queued asynchronously and return without waiting for disk.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper around {@link SharedPreferences} that persists SDK-internal state
 * such as the last downloaded app version code and unsent tracking events.
 */
public final class PrefsStore {
    public static PrefsStore instance;

    public final SharedPreferences preferences;

    public PrefsStore(Context context) {
        preferences = context.getSharedPreferences("PRAS_SDK", Context.MODE_PRIVATE);
    }

    /**
     * Repeated calls keep the first instance and ignore later contexts.
     */
    public static synchronized void init(Context context) {
        if (instance == null)
            instance = new PrefsStore(context);
    }

    public static synchronized PrefsStore getInstance() {
        if (instance == null)
            throw new IllegalStateException("PrefsStore is not initialized, call init() method first.");

        return instance;
    }

    public void setLastDownloadedVersionCode(long versionCode) {
        preferences.edit().putLong("last_downloaded_app_version_code", versionCode).apply();
    }

    public long getLastDownloadedVersionCode() {
        // Returns 0 when no version code has been stored yet.
        return preferences.getLong("last_downloaded_app_version_code", 0);
    }

    public void setUnsentEvents(String unsentEvents) {
        preferences.edit().putString("unsent_es_events", unsentEvents).apply();
    }

    /**
     * Removes the key entirely rather than storing an empty value.
     */
    public void clearUnsentEvents() {
        preferences.edit().remove("unsent_es_events").apply();
    }

}
