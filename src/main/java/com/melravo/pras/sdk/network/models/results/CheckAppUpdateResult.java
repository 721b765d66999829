/*
 * Turns an app-update check response into a Bundle. Response codes 1 and 0 both count as a
 * completed check and are reported as RESULT_OK with the update flag, version name and version
 * code; any other code yields only RESULT_ERROR.
 */
package com.melravo.pras.sdk.network.models.results;

import android.os.Bundle;

import com.melravo.pras.sdk.network.models.AppUpdateDto;

import app.update.ResultCode;

public class CheckAppUpdateResult extends BillingResult {
    private static final String APP_UPDATE_VERSION_NAME_KEY = "APP_UPDATE_VERSION_NAME";
    private static final String APP_UPDATE_VERSION_CODE_KEY = "APP_UPDATE_VERSION_CODE";
    private static final String UPDATE_AVAILABLE_KEY = "UPDATE_AVAILABLE";
    private static final int RESULT_UPDATE_AVAILABLE = 1;
    private static final int RESULT_UPDATE_NOT_AVAILABLE = 0;

    private AppUpdateDto result;

    /**
     * The code is read from the response itself, which is the same object whose code the
     * BillingResult constructor stored. For example, a response with code 0 gives RESPONSE_CODE =
     * RESULT_OK.code plus UPDATE_AVAILABLE taken from getUpdateAvailable().
     */
    @Override
    public Bundle getBundle() {
        int code;
        Bundle bundle = new Bundle();
        code = getResponse().getResponseCode().code;
        switch (code) {
            case RESULT_UPDATE_AVAILABLE:
            case RESULT_UPDATE_NOT_AVAILABLE:
                AppUpdateDto response = getResponse();
                bundle.putInt(BUNDLE_RESPONSE_CODE, ResultCode.RESULT_OK.code);
                bundle.putInt(UPDATE_AVAILABLE_KEY, response.getUpdateAvailable());
                bundle.putString(APP_UPDATE_VERSION_NAME_KEY, response.getVersionName());
                bundle.putInt(APP_UPDATE_VERSION_CODE_KEY, response.getVersionCode());
                break;
            default:
                bundle.putInt(BUNDLE_RESPONSE_CODE, ResultCode.RESULT_ERROR.code);
        }
        return bundle;
    }

    public CheckAppUpdateResult(AppUpdateDto result) {
        super(result);
        this.result = result;
    }

    public AppUpdateDto getResult() {
        return result;
    }
}
