/*
 * Computes positions on the phone. Starting the server asks the communication client for the
 * building's transmitter layout and builds the native engine once it arrives. Ticks begin at once
 * through ServerBase. Until the engine exists, each message still reaches the listener, but
 * process returns null and no response is reported.
 */
package es.zaltaren.sdk.v1.provider.inphone;

import es.zaltaren.sdk.communication.remote.CommunicationClient;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.internal.messaging.MessageGenerator;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.nat.NativePositioning;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;
import es.zaltaren.sdk.v1.provider.common.ServerBase;
import es.zaltaren.sdk.v1.provider.common.ServerListener;

/**
 * Positions computed on the phone by the native engine, from the building's transmitter layout,
 * which is fetched when the server starts.
 */
public final class PhoneServer extends ServerBase {
    private final CommunicationClient communicationClient;
    /**
     * Volatile because the fetch callback sets it while the tick thread reads it.
     */
    private volatile NativePositioning engine;

    public PhoneServer(BuildingLocationInfo buildingLocationInfo, MessageGenerator messageGenerator,
                       CommunicationClient communicationClient, ServerListener listener) {
        super(buildingLocationInfo, messageGenerator, listener);
        this.communicationClient = communicationClient;
    }

    @Override
    public ServerDescriptor getDescriptor() {
        return ServerDescriptor.PHONE;
    }

    @Override
    public synchronized void start(int intervalMillis) {
        // Each start while no engine exists asks for the layout again, even when the ticks are
        // already running.
        if (engine == null) {
            communicationClient.fetchTransmitters(buildingLocationInfo.buildingId, new Handler<String>() {
                @Override
                public void onSuccess(String layout) {
                    engine = new NativePositioning(layout);
                }

                @Override
                public void onFailure(Error error) {
                    // Retried on the next start.
                }
            });
        }
        super.start(intervalMillis);
    }

    @Override
    protected Responses.Response process(Messages.ZaltarenMessage message) throws Exception {
        // Read once into a local so the null check and the call use the same engine.
        NativePositioning current = engine;
        if (current == null) {
            return null;
        }
        // Tagged INPHONE so ConnectionStateHandler ignores it when counting unanswered cloud
        // messages.
        Messages.ZaltarenMessage sent = message.toBuilder().setProvider(ClientInfoMessages.Provider.INPHONE).build();
        return Responses.Response.parseFrom(current.process(sent.toByteArray()));
    }
}
