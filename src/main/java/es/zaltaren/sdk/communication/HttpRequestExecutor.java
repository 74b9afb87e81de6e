package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.utils.Handler;

import java.util.Map;

/**
 * Sends an authenticated request to the SDK's server and answers with the response body.
 */
public interface HttpRequestExecutor {
    void request(String method, String url, String body, Map<String, String> headers, Handler<String> handler);
}
