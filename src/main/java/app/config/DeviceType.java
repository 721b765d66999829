package app.config;

import androidx.annotation.NonNull;

/**
 * Device types reported in the device information JSON.
 */
public enum DeviceType {
    ANDROID_PHONE("AndroidPhone"),
    ANDROID_TABLET("AndroidTablet"),
    UNKNOWN("Unknown");

    /**
     * toString returns this label, so JSON and string output read "AndroidPhone", not the constant
     * name.
     */
    public final String label;
    DeviceType(String label) {
        this.label = label;
    }
    @NonNull
    @Override
    public final String toString() {
        return label;
    }
}
