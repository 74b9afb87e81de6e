/*
 * Sends each positioning message to the server over HTTP and turns the reply into a response. Both
 * the outgoing message and the parsed reply are tagged with the CLOUD provider. That way
 * ConnectionStateHandler counts them toward its unanswered limit, while in-phone traffic is left
 * out.
 */
package es.zaltaren.sdk.v1.provider.cloud;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.internal.messaging.MessageGenerator;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;
import es.zaltaren.sdk.v1.provider.common.ServerBase;
import es.zaltaren.sdk.v1.provider.common.ServerListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tr.gov.dalrolix.konyasehirhastanesi.R;

/**
 * Positions computed by the positioning server: each message is posted as protobuf to the
 * server's positioning path, and its body is the response.
 */
public final class CloudServer extends ServerBase {

    public CloudServer(BuildingLocationInfo buildingLocationInfo, MessageGenerator messageGenerator, ServerListener listener) {
        super(buildingLocationInfo, messageGenerator, listener);
    }

    @Override
    public ServerDescriptor getDescriptor() {
        return ServerDescriptor.CLOUD;
    }

    @Override
    protected Responses.Response process(Messages.ZaltarenMessage message) throws IOException {
        // The path is appended directly, so the configured base URL must end with a slash.
        String base = ZaltarenSdkInternal.getContext().getString(R.string.zaltaren_positioning_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "v1/positioning").openConnection();
        try {
            // Each call blocks the server's single thread for up to these limits, and with
            // fixed-delay scheduling the next tick waits until it ends.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-protobuf");
            Messages.ZaltarenMessage sent = message.toBuilder().setProvider(ClientInfoMessages.Provider.CLOUD).build();
            try (OutputStream out = connection.getOutputStream()) {
                sent.writeTo(out);
            }
            // Null here is treated by ServerBase.exchange as no answer, so nothing reaches
            // onResponse and the message stays unanswered.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return Responses.Response.parseFrom(in).toBuilder().setProvider(ClientInfoMessages.Provider.CLOUD).build();
            }
        } finally {
            // Runs on every exit, including the early return and an IOException, which exchange
            // swallows.
            connection.disconnect();
        }
    }
}
