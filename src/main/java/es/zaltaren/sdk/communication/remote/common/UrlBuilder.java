package es.zaltaren.sdk.communication.remote.common;

import es.zaltaren.sdk.communication.remote.http.Endpoint;

import android.text.TextUtils;

/**
 * Absolute URLs of a building's resources: the parts joined under the buildings path.
 */
public final class UrlBuilder {
    private UrlBuilder() {
    }

    public static String build(String... parts) {
        return Endpoint.getBaseUrl() + "api/v1/buildings/" + TextUtils.join("/", parts);
    }
}
