/*
 * Update details for one app, built from a server JSON response, from a result code alone, or from
 * a PersistableBundle. constructPersistableBundle and the bundle constructor copy the same five
 * fields back and forth so the update can travel in job extras. updateAvailable is not in the
 * bundle, so a rebuilt object reports 0 there and RESULT_OK as its result code.
 */
package com.melravo.pras.sdk.network.models;

import android.os.PersistableBundle;

import app.update.ResponseCodeResult;
import app.update.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents update information for particular application.
 */

public class AppUpdateDto extends ResponseCodeResult {


    /**
     * Values that getUpdateAvailable is compared with.
     */
    public static final int RESULT_UPDATE_NOT_AVAILABLE = 0;
    public static final int RESULT_UPDATE_AVAILABLE = 1;

    private int updateAvailable;
    private String versionName;
    private int versionCode;
    private String apk;
    private int size;
    private String packageName;

    public AppUpdateDto(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Read from the "responseCode" key, so a response without that key throws JSONException.
        updateAvailable = jsonObject.getInt("responseCode");
        versionCode = jsonObject.getInt("versionCode");
        versionName = getJsonString(jsonObject, "versionName");
        apk = getJsonString(jsonObject, "apk");
        // optInt gives 0 when "size" is missing, unlike versionCode, whose getInt call throws.
        size = jsonObject.optInt("size");
        packageName = getJsonString(jsonObject, "package");
    }

    public AppUpdateDto(ResultCode responseCode) {
        super(responseCode);
    }

    public AppUpdateDto(PersistableBundle persistableBundle) {
        // A bundle always yields RESULT_OK and leaves updateAvailable at 0.
        super(ResultCode.RESULT_OK);
        versionName = persistableBundle.getString("versionName");
        versionCode = persistableBundle.getInt("versionCode");
        // The apk field is stored under "downloadUrl", and this key must match the one used in
        // constructPersistableBundle.
        apk = persistableBundle.getString("downloadUrl");
        size = persistableBundle.getInt("size");
        packageName = persistableBundle.getString("packageName");
    }

    /**
     * The bundle keys here must match those read by the PersistableBundle constructor;
     * ApplicationUpdateJobService expects this bundle nested in its job extras.
     */
    public PersistableBundle constructPersistableBundle() {
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString("versionName", versionName);
        persistableBundle.putString("downloadUrl", apk);
        persistableBundle.putString("packageName", packageName);
        persistableBundle.putInt("size", size);
        persistableBundle.putInt("versionCode", versionCode);
        return persistableBundle;
    }

    public String getApk() {
        return apk;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getSize() {
        return size;
    }

    public int getUpdateAvailable() {
        return updateAvailable;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }
}
