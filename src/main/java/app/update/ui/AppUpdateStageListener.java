/*
 * Starts the app update check once a web stage arrives, reading device and purchase parameters
 * from the hosting activity's intent and handing the outcome to an UpdateCheckCallback bound to
 * the same dialog. If no stage is available, the dialog goes to state 6 and an error is logged.
 */
package app.update.ui;

import com.melravo.pras.sdk.network.models.DeviceInfo;
import com.melravo.pras.sdk.network.models.PrasSdkRequestParams;
import com.melravo.pras.sdk.network.models.WebStage;
import com.melravo.pras.sdk.views.update.AppUpdateDialog;

import app.config.Logger;
import app.update.UpdateChecker;
import app.update.WebStageListener;

public final class AppUpdateStageListener implements WebStageListener {

  public final AppUpdateDialog dialog;

  @Override
  public final void onStage(WebStage stage) {
    // The checker is created lazily and kept on the dialog, so later stages reuse one instance.
    if (dialog.updateChecker == null) {
      dialog.updateChecker = new UpdateChecker();
    }

    // Both bundle extras and their parcelables must be present on the intent, because the chained
    // calls have no null checks.
    DeviceInfo deviceInfo = dialog.getActivity().getIntent()
        .getBundleExtra("widget_params_device_info_bundle")
        .getParcelable("widget_params_device_info");

    PrasSdkRequestParams requestParams =
        dialog.getActivity().getIntent()
            .getBundleExtra("widget_params_purchase_request_extra_params_bundle")
            .getParcelable("widget_params_purchase_request_extra_params");

    dialog.updateChecker.checkAppUpdate(
        stage.getPrasServiceUrl(),
        requestParams.getPackageName(),
        requestParams.getAppVersionCode(),
        deviceInfo.getSdkAndroidId(),
        requestParams.getAppUserId(),
        new UpdateCheckCallback(dialog));
  }

  @Override
  public final void onFailure() {
    dialog.setState(6);
    Logger.error("Fatal error: WebStage is null");
  }

  public AppUpdateStageListener(AppUpdateDialog appUpdateDialog) {
    this.dialog = appUpdateDialog;
  }
}
