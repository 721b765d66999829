/*
 * Holds the outcome of one request: either an exception or a parsed JSON object.
 */
package app.update;

import org.json.JSONObject;

public final class ApiResult {
    public Exception exception;
    public JSONObject json;

    public ApiResult(Exception e) {
        exception = e;
    }

    public ApiResult(JSONObject json) {
        this.json = json;
    }
}
