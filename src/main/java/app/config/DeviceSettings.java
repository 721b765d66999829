/*
 * Gathers device identifiers, the host package's version code and the network type once, in the
 * constructor, and keeps them in public fields for the getters and toJson. Each load method fills
 * only its own field and leaves it null, 0 or NETWORK_UNKNOWN when a permission is missing, the
 * platform is too old or a lookup throws. toJson combines model, vendor, device type, the
 * advertising ID and whichever identifiers were found into one JSON object, skipping null values.
 */
package app.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.update.NetworkTypes;

import com.melravo.pras.sdk.R;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects device information (identifiers, version code, network type).
 *
 * Data is collected eagerly on construction and exposed through simple getters.
 */
public final class DeviceSettings {
    public final Context context;
    public final String packageName;
    public final String advertisingId;

    /**
     * These stay null unless loadImeis finds READ_PHONE_STATE granted and the lookup succeeds;
     * imei2 is filled only when more than one phone slot is reported.
     */
    public String imei1 = null;
    public String imei2 = null;
    public String macAddress = null;
    public String serialNumber = null;
    public int sdkVersionCode = 0;
    public long versionCode = 0;

    /**
     * Codes held in networkType; WIFI is named locally by getNetworkName, while CELLULAR and
     * UNKNOWN are passed to NetworkTypes.networkTypeName.
     */
    private final static int NETWORK_UNKNOWN = 3;
    private final static int NETWORK_WIFI = 2;
    private final static int NETWORK_CELLULAR = 1;
    public int networkType = NETWORK_UNKNOWN;

    /**
     * Each load step checks or catches its own failures, so one missing permission or service
     * empties only its field; the steps are public and can be re-run to refresh values.
     */
    public DeviceSettings(Context context, String packageName, String advertisingId) {
        this.context = context;
        this.packageName = packageName;
        this.advertisingId = advertisingId;

        loadImeis();
        loadMacAddress();
        loadSerialNumber();
        setDefaultSdkVersionCode();
        loadVersionCode();
        loadNetworkType();
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public int getSdkVersionCode() {
        return sdkVersionCode;
    }

    @SuppressLint("HardwareIds")
    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The answer comes from the boolean resource is_tablet, so it follows whatever resource
     * configuration supplies that value.
     */
    public DeviceType getDeviceType() {
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        return isTablet ? DeviceType.ANDROID_TABLET : DeviceType.ANDROID_PHONE;
    }

    public long getVersionCode() {
        return versionCode;
    }

    /** Returns the network type name; Wi-Fi is reported as "wi-fi". */
    public String getNetworkName() {
        if (networkType == NETWORK_WIFI)
            return "wi-fi";
        return NetworkTypes.networkTypeName(networkType);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            if (Build.MODEL != null)
                json.put("model", Build.MODEL);
            // Type is written unconditionally; JSONObject keeps the enum and serializes it through
            // its toString label, such as "AndroidPhone".
            json.put("type", getDeviceType());
            if (Build.MANUFACTURER != null)
                json.put("vendor", Build.MANUFACTURER);
            if (advertisingId != null)
                json.put("advertisingId", advertisingId);
            if (imei2 != null)
                json.put("imei2", imei2);
            if (imei1 != null)
                json.put("imei1", imei1);
            if (macAddress != null)
                json.put("macAddress", macAddress);
            if (serialNumber != null)
                json.put("serialNumber", serialNumber);
            // The secure settings lookup runs twice, once for the null check and once for the
            // value.
            if (getAndroidId() != null)
                json.put("sdkAndroidId", getAndroidId());
            return json;
        } catch (JSONException e) {
        }
        // Reached only when a put throws JSONException; the caller then gets the object holding
        // the keys added before the failure.
        return json;
    }

    public void loadVersionCode() {
        // If the package is not found, versionCode stays 0.
        PackageManager pm = context.getPackageManager();
        // A null PackageManager also returns early, so on a repeated call versionCode keeps its
        // previous value instead of resetting to 0.
        if (pm == null)
            return;

        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (pi == null)
            return;

        // From API 28 getLongVersionCode gives the full 64-bit code; older releases expose only
        // the int versionCode, widened to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            versionCode = pi.getLongVersionCode();
        else
            versionCode = pi.versionCode;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public void loadImeis() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE on API 23+, no TelephonyManager call is made and both IMEIs
        // stay as they were, null on construction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                return;
        }

        try {
            // API 26+ reads getImei per slot, API 23 to 25 getDeviceId per slot; older releases
            // read a single getDeviceId, so imei2 stays null there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei1 = manager.getImei(0);
                if (manager.getPhoneCount() > 1)
                    imei2 = manager.getImei(1);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imei1 = manager.getDeviceId(0);
                if (manager.getPhoneCount() > 1)
                    imei2 = manager.getDeviceId(1);
            } else
                imei1 = manager.getDeviceId();
        } catch (SecurityException e) {
            // A SecurityException on either slot clears both, so a half-read pair is not kept.
            imei1 = null;
            imei2 = null;
        }

    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public void loadSerialNumber() {
        // Once a serial is stored, later calls do nothing.
        if (serialNumber == null) {
            // Since && binds tighter than ||, this reads SDK < 26 || (SDK >= 23 && permission
            // granted). Below API 26 the inner branch reads Build.SERIAL; on 26+ with the
            // permission it calls Build.getSerial(); on 26+ without it the else branch reads
            // Build.SERIAL.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        serialNumber = Build.getSerial();
                    else
                        serialNumber = Build.SERIAL;
                } catch (SecurityException e) {
                    serialNumber = null;
                }
            } else {
                serialNumber = Build.SERIAL;
            }
            // Insurance
            if (serialNumber != null && serialNumber.equals("unknown"))
                serialNumber = null;
        }
    }

    public void setDefaultSdkVersionCode() {
        // Fixed value set on construction and returned by getSdkVersionCode.
        sdkVersionCode = 5004;
    }

    public void loadNetworkType() {
        // Reset first so a repeated call with no Wi-Fi or cellular transport reports UNKNOWN
        // rather than a stale value; any exception below is swallowed and also leaves UNKNOWN.
        networkType = NETWORK_UNKNOWN;
        try {
            // Below API 23 no detection is tried; API 29+ checks the active network's transports,
            // while 23 to 28 use the active NetworkInfo type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
                if (connectivityManager != null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        NetworkCapabilities networkCapabilities = connectivityManager.
                                getNetworkCapabilities(connectivityManager.getActiveNetwork());
                        // Wi-Fi is tested before cellular, so a network with both transports
                        // reports NETWORK_WIFI; other transports leave UNKNOWN.
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            networkType = NETWORK_WIFI;
                        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            networkType = NETWORK_CELLULAR;
                        }
                    } else {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            networkType = NETWORK_WIFI;
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            networkType = NETWORK_CELLULAR;
                        }
                    }
                }
            }

        } catch (Exception ignore) {
        }
    }

    /**
     * Reads the MAC address; on API 23+ it is taken from the wlan0 interface
     * and formatted as colon-separated hex.
     */
    @SuppressLint("HardwareIds")
    public void loadMacAddress() {
        // Before API 23 the address comes from WifiManager's connection info; from 23 on, the
        // network interfaces are scanned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            macAddress = info.getMacAddress();
        } else {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only the interface named wlan0, compared case-insensitively, is used.
                    if (!nif.getName().equalsIgnoreCase("wlan0"))
                        continue;
                    byte[] macBytes = nif.getHardwareAddress();
                    // A wlan0 without a hardware address ends the scan with macAddress unchanged,
                    // null on construction.
                    if (macBytes == null) {
                        return;
                    }
                    StringBuilder address = new StringBuilder();
                    // Each byte is masked to 0 to 255 and printed as two lowercase hex digits plus
                    // a colon, then the trailing colon is dropped. Example: bytes 0x0A and 0xFF
                    // (-1 as a Java byte) give "0a:ff:" and then "0a:ff".
                    for (byte b : macBytes)
                        address.append(String.format("%02x:", b & 0xFF));
                    if (address.length() > 0)
                        address.deleteCharAt(address.length() - 1);
                    this.macAddress = address.toString();
                }
            } catch (Exception ignored) {
                // Enumeration or formatting failures clear the address rather than keeping a
                // partial value.
                macAddress = null;
            }
        }
    }
}
