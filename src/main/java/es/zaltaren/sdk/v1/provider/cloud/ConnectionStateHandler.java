package es.zaltaren.sdk.v1.provider.cloud;

import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.common.ClientInfoMessages;

/**
 * Watches whether the cloud answers (used with the HYBRID provider): after a few cloud messages
 * without a cloud response it falls back to the phone, and the first cloud response brings it
 * back.
 */
public final class ConnectionStateHandler {

    public enum ConnectionState {
        CONNECTED,
        NOT_CONNECTED
    }

    public interface ConnectionStateListener {
        void fallbackToCloud();

        void fallbackToPhone();
    }

    static final int UNANSWERED_LIMIT = 3;

    public ConnectionStateListener listener;
    private ConnectionState state = ConnectionState.CONNECTED;
    private int unanswered = 0;

    public synchronized void setState(ConnectionState state) {
        this.state = state;
        unanswered = 0;
    }

    public synchronized void trackMessage(Messages.ZaltarenMessage message) {
        if (message.getProvider() == ClientInfoMessages.Provider.INPHONE) {
            return;
        }
        unanswered++;
        if (state == ConnectionState.CONNECTED && unanswered > UNANSWERED_LIMIT) {
            state = ConnectionState.NOT_CONNECTED;
            if (listener != null) {
                listener.fallbackToPhone();
            }
        }
    }

    public synchronized void trackResponse(Responses.Response response) {
        if (response.getProvider() == ClientInfoMessages.Provider.INPHONE) {
            return;
        }
        unanswered = 0;
        if (state == ConnectionState.NOT_CONNECTED) {
            state = ConnectionState.CONNECTED;
            if (listener != null) {
                listener.fallbackToCloud();
            }
        }
    }
}
