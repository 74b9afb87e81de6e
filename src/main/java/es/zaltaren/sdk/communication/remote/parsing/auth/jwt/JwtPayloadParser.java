package es.zaltaren.sdk.communication.remote.parsing.auth.jwt;

import es.zaltaren.sdk.model.auth.token.AuthToken;

import org.json.JSONException;
import org.json.JSONObject;

public final class JwtPayloadParser {
    private JwtPayloadParser() {
    }

    /** The claims of a token payload: "sub" (the key), "org" (its organization), "exp" (seconds). */
    public static AuthToken parse(String payload) throws JSONException {
        JSONObject json = new JSONObject(payload);
        return new AuthToken(json.getString("sub"), json.optString("org", null), json.getLong("exp"));
    }
}
