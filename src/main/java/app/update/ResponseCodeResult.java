/*
 * A reply model that carries only a ResultCode. It is built either directly from a code or from
 * the integer responseCode of a JSON reply, and that JSON is also passed to BaseResponse. A
 * missing or non-integer responseCode makes the JSON constructor throw JSONException.
 */
package app.update;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseCodeResult extends BaseResponse {

    final private ResultCode responseCode;

    public ResponseCodeResult(ResultCode responseCode) {

        this.responseCode = responseCode;
    }

    public ResponseCodeResult(JSONObject json) throws JSONException {
        super(json);
        responseCode = ResultCode.fromCode(json.getInt("responseCode"));
    }

    public ResultCode getResponseCode() {
        return responseCode;
    }
}
