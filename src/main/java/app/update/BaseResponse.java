package app.update;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the parsed service responses. A missing or null string is null; a missing array or
 * object is an empty one, so callers can read it without a null check.
 */
public class BaseResponse {

    public BaseResponse() {
    }

    public BaseResponse(JSONObject json) {
    }

    public String getJsonString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public JSONArray getJsonArray(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    public JSONObject getJsonObject(JSONObject json, String key) {
        JSONObject object = json.optJSONObject(key);
        return object == null ? new JSONObject() : object;
    }
}
