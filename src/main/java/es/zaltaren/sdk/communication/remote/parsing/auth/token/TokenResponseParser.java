package es.zaltaren.sdk.communication.remote.parsing.auth.token;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenResponseParser {
    private TokenResponseParser() {
    }

    /** The raw JSON Web Token of a login answer {"token": "…"}. */
    public static String parse(String body) throws JSONException {
        return new JSONObject(body).getString("token");
    }
}
