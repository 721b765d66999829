/*
 * Moves the update dialog to state 5 when its view is clicked; nothing is cancelled or reported
 * here.
 */
package app.update.ui;

import android.view.View;

import com.melravo.pras.sdk.views.update.AppUpdateDialog;

public final class LaterClickListener implements View.OnClickListener {
  public final AppUpdateDialog dialog;

  @Override
  public final void onClick(View view) {
    dialog.setState(5);
  }

  public LaterClickListener(AppUpdateDialog dialog) {
    this.dialog = dialog;
  }
}
