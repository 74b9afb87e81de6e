/*
 * Accepts an HTTP status as success only from 200 through 299.
 */
package es.zaltaren.sdk.communication.remote.http;

public final class HttpStatus {
    private HttpStatus() {
    }

    public static boolean isSuccessful(int code) {
        return code >= 200 && code < 300;
    }
}
