package com.melravo.pras.sdk.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melravo.pras.sdk.network.models.DeviceInfo;
import com.melravo.pras.sdk.network.models.PrasSdkRequestParams;

/**
 * Builds the intent of an SDK screen with the extras the screens read back. The screens are
 * started from a non-activity context, hence FLAG_ACTIVITY_NEW_TASK.
 */
public final class IntentFactory {

    public static Intent createIntent(Context context, Class<?> activityClass, PrasSdkRequestParams params,
                                      String stageName, DeviceInfo deviceInfo) {
        Intent intent = new Intent(context, activityClass);
        Bundle paramsBundle = new Bundle();
        paramsBundle.putParcelable("widget_params_purchase_request_extra_params", params);
        intent.putExtra("widget_params_purchase_request_extra_params_bundle", paramsBundle);
        Bundle deviceInfoBundle = new Bundle();
        deviceInfoBundle.putParcelable("widget_params_device_info", deviceInfo);
        intent.putExtra("widget_params_device_info_bundle", deviceInfoBundle);
        intent.putExtra("widget_params_stage_name", stageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
