/*
 * Click handler that reports a cancel event, gives the listener the update's package name, then
 * cancels the dialog.
 */
package com.melravo.pras.sdk.views.update;

import android.view.View;

public final class CancelClickListener implements View.OnClickListener {
    public final AppUpdateDialog dialog;

    public CancelClickListener(AppUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.reportResult("result_app_downloading_cancel");
        // Without a check result there is no package name, so `onEvent` is skipped.
        if (dialog.checkResult != null) {
            dialog.listener.onEvent(dialog.checkResult.getResult().getPackageName());
        }
        dialog.cancel();
    }
}
