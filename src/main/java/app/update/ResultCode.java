package app.update;

/**
 * Result codes answered to the caller under RESPONSE_CODE. fromCode maps a service code back to
 * its constant; an unknown code gives RESULT_ERROR.
 */
public enum ResultCode {
    RESULT_OK(0),
    RESULT_UPDATE_AVAILABLE(1),
    RESULT_SERVICE_UNAVAILABLE(2),
    RESULT_DEVELOPER_ERROR(5),
    RESULT_ERROR(6),
    RESULT_WEBVIEW_ERROR(7);

    public final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public static ResultCode fromCode(int code) {
        for (ResultCode resultCode : values()) {
            if (resultCode.code == code) return resultCode;
        }
        return RESULT_ERROR;
    }
}
