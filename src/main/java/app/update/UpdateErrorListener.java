/*
 * Forwards a Volley failure to the UpdateCallback as a null update plus the VolleyError.
 */
package app.update;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class UpdateErrorListener implements Response.ErrorListener {
    public final UpdateCallback callback;

    public UpdateErrorListener(UpdateCallback callback) {
        this.callback = callback;
    }

    public final void onErrorResponse(VolleyError error) {
        this.callback.onResult(null, error);
    }
}
