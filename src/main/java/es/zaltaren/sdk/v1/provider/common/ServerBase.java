package es.zaltaren.sdk.v1.provider.common;

import es.zaltaren.sdk.location.internal.messaging.MessageGenerator;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.internal.BuildingLocationInfo;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A positioning server: while active, every interval it builds a message from the latest
 * readings, tells the listener, and hands it to the engine, whose response goes to the listener
 * as well. Work runs on the server's own thread.
 */
public abstract class ServerBase {

    public enum ServerDescriptor {
        CLOUD,
        PHONE
    }

    protected final BuildingLocationInfo buildingLocationInfo;
    protected final MessageGenerator messageGenerator;
    protected final ServerListener listener;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> ticks;

    protected ServerBase(BuildingLocationInfo buildingLocationInfo, MessageGenerator messageGenerator, ServerListener listener) {
        this.buildingLocationInfo = buildingLocationInfo;
        this.messageGenerator = messageGenerator;
        this.listener = listener;
    }

    public abstract ServerDescriptor getDescriptor();

    /**
     * Computes the engine's answer to one message; null when there is none (yet).
     */
    protected abstract Responses.Response process(Messages.ZaltarenMessage message) throws Exception;

    public synchronized void start(int intervalMillis) {
        if (ticks != null) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        ticks = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                exchange(messageGenerator.buildMessage(null));
            }
        }, 0, intervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the ticks; start() resumes them.
     */
    public synchronized void pause() {
        if (ticks != null) {
            ticks.cancel(false);
            ticks = null;
        }
    }

    public void stop() {
        pause();
    }

    /**
     * Frees the thread, which ends the ticks; a later start() makes a new one. The server counts
     * as active until pause(), so that ServerDispatcher.stopPositioning, which releases every
     * server first, still tears the session down.
     */
    public synchronized void release() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public synchronized boolean isActive() {
        return ticks != null;
    }

    /**
     * Places the engine at a known position, for example the last one of a previous session.
     */
    public synchronized void pushLocation(Location location) {
        if (location == null || executor == null) {
            return;
        }
        final Messages.ZaltarenMessage init = messageGenerator.buildInitMessage(location);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                exchange(init);
            }
        });
    }

    private void exchange(Messages.ZaltarenMessage message) {
        listener.onMessage(message);
        try {
            Responses.Response response = process(message);
            if (response != null) {
                listener.onResponse(response);
            }
        } catch (Exception e) {
            // No answer this tick; the next message tries again.
        }
    }
}
