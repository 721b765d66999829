/*
 * Pairs a package name with the ResultCode of its APK download; both values are set only in the
 * constructor and read through getters.
 */
package com.melravo.pras.sdk.network.models;

import app.update.ResultCode;

public class DownloadApkResult {
    private String packageName;
    private ResultCode responseCode;

    public DownloadApkResult(String packageName, ResultCode responseCode) {
        this.packageName = packageName;
        this.responseCode = responseCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public ResultCode getResponseCode() {
        return responseCode;
    }

}
