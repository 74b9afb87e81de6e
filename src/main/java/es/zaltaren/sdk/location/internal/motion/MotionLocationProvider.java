/*
 * Switches positioning between an active mode and a saving mode when motion events report that the
 * device has stopped or started moving. onStill() halts positioning and stops the scanners, the AR
 * session and the four motion sensors in the shared SensorHub. It then keeps re-emitting the
 * provider's last location on a timer, with a low-quality bearing. onMovement() reverses each of
 * these steps and sends the held location once before positioning restarts. Both methods route a
 * PositionFilter for the building and deadline, built with true when still and false when moving.
 * The hub's state field tells each call whether the sensors are running, so a switch only restarts
 * what the other one stopped.
 */
package es.zaltaren.sdk.location.internal.motion;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.internal.capture.MessageRouter;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.sensor.SensorHub;
import es.zaltaren.sdk.location.internal.sensors.scan.ScanModes;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.sensor.device.SensorCollector;
import es.zaltaren.sdk.location.internal.utils.PositionFilter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.provider.ServerDispatcher;

public class MotionLocationProvider implements MotionListener {

    private static final String TAG = MotionLocationProvider.class.getSimpleName();

    private SensorHub sensorHub;
    private ServerDispatcher provider;
    private PositionFilter positionFilter;
    private MessageRouter messageRouter;
    private Location lastLocation;
    /**
     * Starts as MOVEMENT, so a first onMovement() is ignored and the first onStill() does the full
     * switch.
     */
    private MotionState state;
    private Building building;
    private long deadline;
    /**
     * A Handler built without arguments uses the looper of the thread that constructs this
     * provider, and the re-emit loop runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The single repeating re-emit task; null before any loop is set up and after
     * cancelScheduled().
     */
    private Runnable pendingEmit;

    public MotionLocationProvider(SensorHub sensorHub, ServerDispatcher provider, MessageRouter messageRouter,
                                  PositionFilter positionFilter, Building building, long deadline) {
        this.sensorHub = sensorHub;
        this.provider = provider;
        this.messageRouter = messageRouter;
        this.positionFilter = positionFilter;
        this.building = building;
        this.state = MotionState.MOVEMENT;
        this.deadline = deadline;
    }

    private enum MotionState {
        STILL,
        MOVEMENT
    }

    private synchronized void scheduleLocation(final Location base) {
        // Any earlier loop is removed first, so each call replaces the loop, and a NEVER interval
        // leaves no loop running.
        if (pendingEmit != null) {
            handler.removeCallbacks(pendingEmit);
        }
        if (provider.locationRequest.getRealtimeUpdateInterval().equals(LocationRequest.RealtimeUpdateInterval.NEVER)) {
            return;
        }

        // Serves as both the first delay and the gap between repeats, in the milliseconds
        // postDelayed expects; with 1000 the location goes out at about 1 s, 2 s, 3 s and so on.
        final int interval = provider.locationRequest.getInterval();

        pendingEmit = new Runnable() {
            @Override
            public final void run() {
                // Each tick copies base with the current time, so subscribers see a fresh
                // timestamp while the position stays fixed.
                Location location = new Location.Builder(base).timestamp(System.currentTimeMillis()).build();
                ZaltarenSdkInternal.getInstance().publishLocation(location);
                provider.sendBroadcastPose(base);
                // By reposting itself, the task keeps the loop going until cancelScheduled() or
                // another scheduleLocation() removes it.
                handler.postDelayed(pendingEmit, interval);
            }
        };

        handler.postDelayed(pendingEmit, interval);
    }

    private synchronized void cancelScheduled() {
        if (pendingEmit != null) {
            handler.removeCallbacks(pendingEmit);
            pendingEmit = null;
        }
    }

    @Override
    public final void onStill() {
        // Repeated still events are ignored until a movement event flips the state back.
        if (state.equals(MotionState.STILL)) {
            return;
        }
        state = MotionState.STILL;
        provider.stopPositioning(true);
        SensorHub hub = sensorHub;
        // Sensors are stopped only when the hub reports them running; the SAVING state then tells
        // onMovement() to restart them.
        if (hub.state.equals(SensorHub.State.STARTED)) {
            hub.scanner.stop();
            hub.arController.stop();
            hub.gpsScanner.stop();
            SensorCollector collector = hub.sensorCollector;
            // Each of the four sensors may be null, so each one is unregistered only if it is
            // present.
            Sensor slowSensor = collector.slowSensor;
            if (slowSensor != null) {
                collector.sensorManager.unregisterListener(collector.sensorListener, slowSensor);
            }
            Sensor fastSensor = collector.fastSensor;
            if (fastSensor != null) {
                collector.sensorManager.unregisterListener(collector.sensorListener, fastSensor);
            }
            Sensor normalSensor = collector.normalSensor;
            if (normalSensor != null) {
                collector.sensorManager.unregisterListener(collector.sensorListener, normalSensor);
            }
            Sensor secondFastSensor = collector.secondFastSensor;
            if (secondFastSensor != null) {
                collector.sensorManager.unregisterListener(collector.sensorListener, secondFastSensor);
            }
            hub.state = SensorHub.State.SAVING;
        }
        // While still, keep emitting the last location with a low quality bearing.
        Location providerLocation = provider.lastLocation;
        if (providerLocation != null) {
            // Copied with the same bearing values but LOW bearing quality; if the provider has no
            // location yet, nothing is held or scheduled.
            lastLocation = new Location.Builder(providerLocation)
                    .cartesianBearing(providerLocation.getBearing(), providerLocation.getCartesianBearing(),
                            Location.Quality.LOW).build();
            scheduleLocation(lastLocation);
            // Only a request whose interval is shorter than SLOW is switched to SLOW; a request
            // already at SLOW or longer keeps its own interval.
            int currentInterval = provider.locationRequest.getRealtimeUpdateInterval().getInterval();
            LocationRequest.RealtimeUpdateInterval slowInterval = LocationRequest.RealtimeUpdateInterval.SLOW;
            if (currentInterval < slowInterval.getInterval()) {
                ZaltarenSdkInternal.getInstance().setRealtimeUpdateInterval(slowInterval);
            }
        }
        // Routed whether or not a location was held.
        messageRouter.route(PositionFilter.create(building, true, deadline));
    }

    @Override
    public final void onMovement() {
        // As in onStill(), duplicate movement events do nothing.
        if (state.equals(MotionState.MOVEMENT)) {
            return;
        }
        state = MotionState.MOVEMENT;
        SensorHub hub = sensorHub;
        // Restarts only what onStill() stopped: if the hub was not STARTED at the still event, it
        // is not SAVING now, and nothing is started.
        if (hub.state.equals(SensorHub.State.SAVING)) {
            // registerListener takes a period in microseconds: 100000 is 10 Hz and 5000 is 200 Hz.
            hub.scanner.start(ScanModes.DEFAULT, ScanSettings.getScanPeriod(),
                    ScanSettings.getScanInterval(), ScanSettings.getScanTimeout());
            hub.arController.start();
            hub.gpsScanner.start();
            SensorCollector collector = hub.sensorCollector;
            Sensor slowSensor = collector.slowSensor;
            if (slowSensor != null) {
                collector.sensorManager.registerListener(collector.sensorListener, slowSensor, 100000);
            }
            Sensor fastSensor = collector.fastSensor;
            if (fastSensor != null) {
                collector.sensorManager.registerListener(collector.sensorListener, fastSensor, 5000);
            }
            Sensor normalSensor = collector.normalSensor;
            if (normalSensor != null) {
                // SENSOR_DELAY_NORMAL is one of the rate constants that registerListener also
                // accepts in place of a microsecond period.
                collector.sensorManager.registerListener(collector.sensorListener, normalSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            Sensor secondFastSensor = collector.secondFastSensor;
            if (secondFastSensor != null) {
                collector.sensorManager.registerListener(collector.sensorListener, secondFastSensor, 5000);
            }
            // Marks the sensors as running so the next onStill() can stop them again.
            hub.state = SensorHub.State.STARTED;
        }
        // This undoes what onStill() did when it stored a still location: it ends the repeat
        // loop, restores the interval, and sends that location once.
        if (lastLocation != null) {
            cancelScheduled();
            ZaltarenSdkInternal.getInstance().setRealtimeUpdateInterval(provider.locationRequest.getRealtimeUpdateInterval());
            provider.sendLocation(lastLocation);
            lastLocation = null;
        }
        // Positioning restarts whether or not a location was held.
        provider.startPositioning(provider.locationRequest, true);
        messageRouter.route(PositionFilter.create(building, false, deadline));
    }

    @Override
    public final void stop() {
        // Only ends the re-emit loop; the hub's sensors, the motion state and the update interval
        // stay as they are.
        cancelScheduled();
    }

}
