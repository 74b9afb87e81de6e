/*
 * Stamps every outgoing request with a fixed User-Agent and a fixed SDK version header. The
 * User-Agent is built from the SDK prefix and the device's Android release, manufacturer and
 * model. The map is filled once per interceptor instance. header() replaces any existing value
 * with the same name, so caller-supplied values for these two names are overwritten.
 */
package es.zaltaren.sdk.communication.remote.http;

import android.os.Build;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class DefaultHeadersInterceptor implements Interceptor {

    private final Map<String, String> headers = new HashMap<String, String>() {{
        put("User-Agent", String.format("%s Acme Kit/%s (Android %s; %s %s)",
                ZaltarenSdkInternal.userAgentPrefix(), "2.63.2 (build 20201102_121217)",
                Build.VERSION.RELEASE,
                Build.MANUFACTURER, Build.MODEL));
        put("X-SDK-VERSION", "2.63.2 (build 20201102_121217)");
    }};

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        final Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        final Request request = builder.build();
        return chain.proceed(request);
    }
}
