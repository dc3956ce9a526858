/*
 * Exception holding an HTTP status together with the service's own error code and message;
 * Api.parseResponse builds one from any reply with status 300 or more. The named constants are
 * values for code, in two ranges: 100 to 124, and 999 to 1999.
 */
package com.talderex.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiError extends Exception {

    /**
     * Compare these against code, not status: status is the HTTP status, while code comes from the
     * reply body.
     */
    public static final int NEED_PERMISSION = 1000;
    public static final int URI_NOT_FOUND = 1001;
    public static final int MISSING_ARGS = 1002;
    public static final int IMAGE_TOO_LARGE = 1003;
    public static final int HAS_BAN_WORD = 1004;
    public static final int INPUT_TOO_SHORT = 1005;
    public static final int TARGET_NOT_FOUND = 1006;
    public static final int NEED_CAPTCHA = 1007;
    public static final int IMAGE_UNKNOW = 1008;
    public static final int IMAGE_WRONG_FORMAT = 1009;
    public static final int UNKNOW_V2_ERROR = 1999;
    public static final int UNKNOWN = 999;

    public static final int INVALID_REQUEST_SCHEME = 100;
    public static final int INVALID_REQUEST_METHOD = 101;
    public static final int ACCESS_TOKEN_IS_MISSING = 102;
    public static final int INVALID_ACCESS_TOKEN = 103;
    public static final int INVALID_APIKEY = 104;
    public static final int APIKEY_IS_BLOCKED = 105;
    public static final int ACCESS_TOKEN_HAS_EXPIRED = 106;
    public static final int INVALID_REQUEST_URI = 107;
    public static final int INVALID_CREDENCIAL = 108;
    public static final int INVALID_CREDENCIAL2 = 109;
    public static final int NOT_TRIAL_USER = 110;
    public static final int RATE_LIMIT_EXCEEDED = 111;
    public static final int RATE_LIMIT_EXCEEDED2 = 112;
    public static final int REQUIRED_PARAMETER_IS_MISSING = 113;
    public static final int UNSUPPORTED_GRANT_TYPE = 114;
    public static final int UNSUPPORTED_RESPONSE_TYPE = 115;
    public static final int CLIENT_SECRET_MISMATCH = 116;
    public static final int REDIRECT_URI_MISMATCH = 117;
    public static final int INVALID_AUTHORIZATION_CODE = 118;
    public static final int INVALID_REFRESH_TOKEN = 119;
    public static final int USERNAME_PASSWORD_MISMATCH = 120;
    public static final int INVALID_USER = 121;
    public static final int USER_HAS_BLOCKED = 122;
    public static final int ACCESS_TOKEN_HAS_EXPIRED_SINCE_PASSWORD_CHANGED = 123;
    public static final int ACCESS_TOKEN_HAS_NOT_EXPIRED = 124;

    public int code;
    public String msg;
    public int status;
    /**
     * The parsed reply body, kept so callers can read fields beyond code and msg; null when the
     * body was not JSON.
     */
    public JSONObject json = null;

    public ApiError(int status, int code, String msg) {
        this.status = status;
        this.code = code;
        this.msg = msg;
    }

    /**
     * With status 400 and body {"code":106,"msg":"expired"}, code becomes 106, matching
     * ACCESS_TOKEN_HAS_EXPIRED. A JSON body lacking those keys gives 0 and "". A non-JSON body,
     * such as an HTML error page, leaves json null with the same defaults.
     */
    public ApiError(int status, String body) {

        this.status = status;
        try {
            json = new JSONObject(body);
            this.code = json.optInt("code", 0);
            this.msg = json.optString("msg", "");
        } catch (JSONException e) {
            json = null;
            this.code = 0;
            this.msg = "";
            e.printStackTrace();
        }
    }

    /**
     * No message is passed to Exception, so getMessage returns null; the details appear only in
     * the fields and here.
     */
    @Override
    public String toString() {
        return "[ApiError status=" + status + ", code=" + code + ", msg=" + msg +  "]";
    }
}
