/*
 * Handles the update dialog's download button. A complete APK already in the app's files directory
 * is installed directly; otherwise the dialog switches to its update frame and asks its listener
 * to download.
 */
package app.update.ui;

import android.view.View;

import com.melravo.pras.sdk.network.models.AppUpdateDto;
import com.melravo.pras.sdk.views.update.AppUpdateDialog;

import java.io.File;

import app.config.ApkInstaller;
import app.config.Logger;
import app.config.PrefsStore;

public final class DownloadClickListener implements View.OnClickListener {
  public final AppUpdateDialog dialog;

  @Override
  public final void onClick(View view) {
    AppUpdateDto dto = dialog.checkResult.getResult();
    // The name joins the package and version code, so package "a.b" at version 7 maps to
    // "a.b_7.apk" and a file from another version never matches.
    File apk = new File(dialog.getContext().getFilesDir(),
        dto.getPackageName() + "_" + dto.getVersionCode() + ".apk");
    if (apk.exists()) {
      // An already downloaded APK is installed only if it is complete
      boolean complete = false;
      try {
        long apkSize = apk.length();
        // Any exception while reading the length leaves complete false, so the code falls through
        // to a fresh download.
        complete = apkSize == dto.getSize();
      } catch (Exception e) {
        if (Logger.getInstance().enabled) {
          e.printStackTrace();
        }
      }
      if (complete) {
        ApkInstaller.installApk(apk, dialog.getActivity().getApplication());
        int versionCode = dto.getVersionCode();
        // A failure to record the version code is only logged, and the success report and cancel
        // still follow.
        try {
          PrefsStore.getInstance().setLastDownloadedVersionCode(versionCode);
        } catch (IllegalStateException e) {
          Logger.error(e.getMessage());
        }
        dialog.reportResult("result_app_downloading_success");
        dialog.cancel();
        return;
      }
    }
    dialog.waitingView.setWaitingMessage(0);
    dialog.waitingView.setVisibility(View.GONE);
    dialog.updateFrame.setVisibility(View.VISIBLE);
    // Without a listener nothing is requested or reported, yet the dialog still moves to state 4
    // below.
    if (dialog.listener != null) {
      dialog.reportResult("result_app_downloading_start");
      dialog.listener.onDownloadRequested(dialog.checkResult.getResult());
    }
    dialog.setState(4);
  }

  public DownloadClickListener(AppUpdateDialog dialog) {
    this.dialog = dialog;
  }
}
