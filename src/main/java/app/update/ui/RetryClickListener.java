/*
 * On click, puts the update dialog into state 4, the same state the download button sets after
 * requesting a download.
 */
package app.update.ui;

import android.view.View;

import com.melravo.pras.sdk.views.update.AppUpdateDialog;

public final class RetryClickListener implements View.OnClickListener {
  public final AppUpdateDialog dialog;

  @Override
  public final void onClick(View view) {
    dialog.setState(4);
  }

  public RetryClickListener(AppUpdateDialog dialog) {
    this.dialog = dialog;
  }
}
