/*
 * Sends a GET request for the update check through the shared RequestManager.
 */
package app.update;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

public final class UpdateChecker {
    public static void checkAppUpdate(String baseUrl, String packageName, long versionCode, String androidId, String uid, UpdateCallback cb) {
        // A null androidId or uid becomes an empty query parameter rather than the text "null".
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                baseUrl + "/app/update/check?versionCode=" + versionCode + "&package=" + packageName + "&sdkAndroidId=" + (androidId == null ? "" : androidId) + "&appUid=" + (uid == null ? "" : uid),
                null, new UpdateResponseListener(cb), new UpdateErrorListener(cb));
        request.setTag("RequestsManager.checkAppUpdateRequestId");
        // Allows a 30-second timeout with one retry.
        RequestManager.getInstance().add(request, 30000, 1);
    }
}
