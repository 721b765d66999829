/*
 * Closes the update dialog by cancelling it when the attached view is clicked, with no state
 * change or result report.
 */
package app.update.ui;

import android.view.View;

import com.melravo.pras.sdk.views.update.AppUpdateDialog;

public final class CancelClickListener implements View.OnClickListener {
  public final AppUpdateDialog dialog;

  @Override
  public final void onClick(View view) {
    dialog.cancel();
  }

  public CancelClickListener(AppUpdateDialog dialog) {
    this.dialog = dialog;
  }
}
