/*
 * Sends one file to the debug logs endpoint under the server's base URL, with the session tag as
 * the session field and the file under the name file, and reports the outcome to a Handler.
 */
package es.zaltaren.sdk.internal.debug;

import es.zaltaren.sdk.communication.remote.http.ApiCallbacks;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.http.HttpClient;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.util.Collections;

/**
 * Uploads a debug log archive to the SDK's server, tagged with its session.
 */
public final class DebugUploader {
    private final HttpClient httpClient;

    public DebugUploader(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void upload(String sessionTag, File file, final Handler<byte[]> handler) {
        // The URL is built on every call, so it follows whatever Endpoint.getBaseUrl returns at
        // that moment.
        httpClient.uploadFiles(Endpoint.getBaseUrl() + "api/v1/debug/logs", Collections.singletonMap("session", sessionTag),
                "file", Collections.singletonList(file), new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The server's result is discarded; success always reaches the handler as
                        // null.
                        handler.onSuccess(null);
                    }

                    @Override
                    public void onFailure(Error error) {
                        handler.onFailure(error);
                    }
                });
    }
}
