package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.remote.handling.RequestPolicy;
import es.zaltaren.sdk.communication.remote.http.Endpoint;
import es.zaltaren.sdk.communication.remote.json.JsonParser;

import java.util.Map;

/**
 * A GET of the server: where, with which headers, how its body is parsed, and its name (the
 * cache key together with the parameters).
 */
class ApiRequest<T> {
    final CartographyFetcher.Session session;
    final Endpoint.Route endpoint;
    final String url;
    final Map<String, String> headers;
    final RequestPolicy policy;
    final JsonParser<T> parser;
    final String name;

    ApiRequest(CartographyFetcher.Session session, Endpoint.Route endpoint, String url, Map<String, String> headers,
            RequestPolicy policy, JsonParser<T> parser, String name) {
        this.session = session;
        this.endpoint = endpoint;
        this.url = url;
        this.headers = headers;
        this.policy = policy;
        this.parser = parser;
        this.name = name;
    }
}
