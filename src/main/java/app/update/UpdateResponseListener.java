/*
 * Turns a successful JSON response into an AppUpdateDto for the UpdateCallback. When the DTO
 * constructor throws JSONException, the callback gets a null DTO and that exception instead.
 */
package app.update;

import com.android.volley.Response;
import com.melravo.pras.sdk.network.models.AppUpdateDto;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateResponseListener implements Response.Listener {
    public final void onResponse(Object obj) {
        JSONObject json = (JSONObject) obj;
        AppUpdateDto appUpdateDto = null;
        JSONException e;
        try {
            appUpdateDto = new AppUpdateDto(json);
            e = null;
        } catch (JSONException parseError) {
            e = parseError;
        }
        // Exactly one of the two arguments is non-null here, so callers can branch on either.
        this.callback.onResult(appUpdateDto, e);
    }

    public final UpdateCallback callback;

    public UpdateResponseListener(UpdateCallback callback) {
        this.callback = callback;
    }
}
