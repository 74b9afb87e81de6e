/*
 * Maps exceptions and HTTP outcomes to Error objects in the COMMUNICATION domain, all built
 * through one private create. Exceptions are sorted by type: socket timeouts become TIMEOUT, other
 * IOExceptions NETWORK, JSONExceptions PARSING and anything else UNKNOWN. HTTP failures use the
 * status itself as the code.
 */
package es.zaltaren.sdk.communication.remote.errors;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.error.impl.ErrorImpl;

import java.io.IOException;

import org.json.JSONException;

/**
 * Builds the errors of the communication layer. Server answers keep their HTTP status as code;
 * local failures use the codes below.
 */
public final class ErrorFactory {
    /**
     * Local codes sit at 1000 and above, outside the three-digit HTTP status range, so they stay
     * distinct from statuses passed through as codes.
     */
    public static final int UNKNOWN = 1000;
    public static final int NETWORK = 1001;
    public static final int PARSING = 1002;
    /** The server did not answer in time (CalibrationUploader retries on it). */
    public static final int TIMEOUT = 3001;

    private ErrorFactory() {
    }

    private static Error create(int code, String message) {
        return new ErrorImpl.Builder().domain(Error.Domain.COMMUNICATION).code(code).message(message).build();
    }

    public static Error fromMessage(String message) {
        return create(UNKNOWN, message);
    }

    public static Error fromException(Exception e) {
        if (e instanceof IOException) {
            return fromIOException((IOException) e);
        }
        if (e instanceof JSONException) {
            return fromJsonException((JSONException) e);
        }
        // String.valueOf turns a null message into the text "null" instead of failing.
        return create(UNKNOWN, String.valueOf(e.getMessage()));
    }

    public static Error create(Exception e) {
        return fromException(e);
    }

    public static Error fromIOException(IOException e) {
        // SocketTimeoutException is itself an IOException, so it has to be tested before the
        // general NETWORK case.
        if (e instanceof java.net.SocketTimeoutException) {
            return create(TIMEOUT, String.valueOf(e.getMessage()));
        }
        return create(NETWORK, String.valueOf(e.getMessage()));
    }

    public static Error fromJsonException(JSONException e) {
        return create(PARSING, "Invalid server response: " + e.getMessage());
    }

    public static Error fromHttpStatus(int status, String url, String method) {
        // Example: status 404 on a GET gives code 404 and the message "GET <url> failed with
        // status 404".
        return create(status, method + " " + url + " failed with status " + status);
    }

    public static Error fromHttpResponse(int status, String url, String method, String message) {
        return create(status, method + " " + url + " failed with status " + status + " " + message);
    }
}
