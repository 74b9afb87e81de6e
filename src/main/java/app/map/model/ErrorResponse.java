package app.map.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service answer whose status is not "0": {"status": ..., "code": int, "message": ...}.
 */
public class ErrorResponse {
    private final int code;
    private final String message;

    public ErrorResponse(JSONObject jObj) throws JSONException {
        code = jObj.getInt("code");
        message = jObj.optString("message");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
