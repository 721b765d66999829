/*
 * Stand-in for the Mono for Android host runtime, which loads this app's peer classes and can't be had here.
 * It keeps the context the Application peer hands it. See README.md.
 */
package mono;

import android.content.Context;

public final class MonoPackageManager {
    public static Context context;

    public static synchronized void setContext(Context context) {
        MonoPackageManager.context = context;
    }
}
