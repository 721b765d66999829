/*
 * Receives the outcome of the app update check. An exception puts the dialog into state 6 and is
 * sent to analytics when present. A result is wrapped and stored on the dialog, followed by state
 * 3 and a success report.
 */
package app.update.ui;

import com.melravo.pras.sdk.network.models.AppUpdateDto;
import com.melravo.pras.sdk.network.models.results.CheckAppUpdateResult;
import com.melravo.pras.sdk.views.update.AppUpdateDialog;

import app.update.UpdateCallback;
import common.result.ApiCategory;

public final class UpdateCheckCallback implements UpdateCallback<AppUpdateDto> {

  public final AppUpdateDialog dialog;

  @Override
  public final void onResult(AppUpdateDto appUpdateDto, Exception e) {
    if (e != null) {
      dialog.setState(6);
      String errorMessage = e.getMessage();
      if (dialog.analytics != null) {
        dialog.analytics.trackError("result_check_update_error", "applicationUpdateDialog", errorMessage, ApiCategory.CATEGORY_APP_UPDATE_DIALOG_EXCEPTIONS);
      }
    } else {
      // DownloadClickListener later reads the update DTO back from this stored result.
      dialog.checkResult = new CheckAppUpdateResult(appUpdateDto);
      dialog.setState(3);
      dialog.reportResult("result_check_update_success");
    }
  }

  public UpdateCheckCallback(AppUpdateDialog dialog) {
    this.dialog = dialog;
  }
}
