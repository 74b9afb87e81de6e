/*
 * Records one positioning session into a debug log: start opens a fresh DebugLogger for the
 * session timestamp and the building id, each route overload writes one line prefixed with
 * message, response or filter, and stop closes the logger and drops it. Between sessions the
 * logger is null, and every route call is ignored. The methods that touch the logger are
 * synchronized, so stop cannot null it between a route's null check and its write.
 */
package es.zaltaren.sdk.internal.capture;

import android.content.Context;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.debug.DebugLogger;
import es.zaltaren.sdk.location.internal.utils.PositionFilter;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.utils.internal.FileUtils;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;

import java.io.File;
import java.util.Collection;

/**
 * Captures a positioning session: between start and stop every message, response and position
 * filter that passes through is written to the debug log, which is uploaded when it closes.
 */
public class MessageRouter {
    private DebugLogger logger;

    /** Forgets the positioning state of the previous credentials: their unsent debug logs. */
    public static void reset(Context context) {
        // listFiles returns null when the directory is missing or cannot be read, hence the null
        // check.
        File[] files = FileUtils.getDirectory(ZaltarenSdkInternal.getStorageDir(), "debug_indoor_outdoor").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public synchronized void start(LocationRequest request, long sessionTimestamp, Collection<Floor> floorPlan, BuildingInfo buildingInfo) {
        logger = DebugLogger.DebugLoggerFactory.create();
        logger.open(sessionTimestamp, buildingInfo.getBuilding().getIdentifier());
    }

    public synchronized void stop() {
        if (logger != null) {
            logger.close();
            logger = null;
        }
    }

    public synchronized void route(Messages.ZaltarenMessage message) {
        if (logger != null) {
            // Each run of whitespace collapses into one space, so a multi-line toString still
            // fills a single log line.
            logger.log("message " + message.toString().replaceAll("\\s+", " "));
        }
    }

    public synchronized void route(Responses.Response response) {
        if (logger != null) {
            logger.log("response " + response.toString().replaceAll("\\s+", " "));
        }
    }

    public synchronized void route(PositionFilter filter) {
        if (logger != null) {
            logger.log("filter " + filter);
        }
    }

    /**
     * Not synchronized itself; the lock is taken inside route.
     */
    public void send(Responses.Response response) {
        route(response);
    }
}
