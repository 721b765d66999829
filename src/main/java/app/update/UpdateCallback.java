/*
 * Receives an update-check outcome: an AppUpdateDto or an exception.
 */
package app.update;

import com.melravo.pras.sdk.network.models.AppUpdateDto;

public interface UpdateCallback<T> {
    public void onResult(AppUpdateDto appUpdateDto, Exception exception);
}
