/*
 * Forwards debug and error messages to logcat only while the shared instance's enabled flag is
 * true; the flag starts false, so nothing is logged until a caller sets it.
 */
package app.config;

import android.util.Log;

/**
 * Singleton logger that only forwards messages to logcat when {@code enabled}
 * is true.
 */
public final class Logger {
    private static final String PRAS_TAG = "PrasSDK";
    public static volatile Logger instance;
    public volatile boolean enabled;

    public static void debug(String message) {
        if (getInstance().enabled)
            Log.d(PRAS_TAG, message);
    }

    public static void error(String message) {
        if (getInstance().enabled)
            Log.e(PRAS_TAG, message);
    }

    public static void debugWithTag(String tag, String message) {
        if (getInstance().enabled)
            Log.d(tag, message);
    }

    /**
     * Creates the instance lazily on the first static log call.
     */
    public static Logger getInstance() {
        if (instance == null)
            instance = new Logger();
        return instance;
    }
}
