/*
 * A Volley JSON request that posts a body and sends both outcomes to one ResponseCallback as an
 * ApiResult: the parsed JSON object on success, the VolleyError on failure. The handlers then
 * branch on whether ApiResult.exception is set. It also adds the network type as a header.
 */
package app.update;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class NetworkJsonRequest extends JsonObjectRequest {

    public final String networkType;

    public NetworkJsonRequest(String url, JSONObject requestJson, final ResponseCallback<ApiResult> callback, String networkType) {

        super(url, requestJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Volley delivers both listeners on its delivery thread, which is the main thread
                // by default.
                ApiResult result = new ApiResult(json);
                callback.onResponse(result);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApiResult result = new ApiResult(error);
                callback.onResponse(result);
            }
        });
        this.networkType = networkType;
    }

    @Override
    public final Map<String, String> getHeaders() {
        Map<String, String> networkHeader = new HashMap<>();
        // A new map is built on each call, so X-Network-Type is the only header this request adds.
        networkHeader.put("X-Network-Type", networkType);
        return networkHeader;
    }
}
