// Stand-in for the SDK's native pedometer controller (a JNI library that is not available): while
// active, every second it walks the pedometer by the steps counted since and sends the pose
// through the dispatcher as the dispatcher sends a server pose.
package es.zaltaren.sdk.v1.nat;

import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.internal.capture.StepClock;
import es.zaltaren.sdk.internal.capture.StepSampler;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.model.location.Angle;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.v1.provider.ServerDispatcher;

public final class PedometerController {
    public Location serverLocation;
    public NativePedometer nativePedometer;
    private final ServerDispatcher dispatcher;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StepSampler stepSampler;
    private int stepsSent;
    private boolean active;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int walked = stepSampler.getSteps();
            if (nativePedometer.hasPose() && serverLocation != null) {
                nativePedometer.walk(walked - stepsSent);
                float[] pose = nativePedometer.getPose();
                CartesianCoordinate position = new CartesianCoordinate(pose[0], pose[1]);
                es.zaltaren.sdk.model.cartography.Point point = new es.zaltaren.sdk.model.cartography.Point(
                        serverLocation.getBuildingIdentifier(), serverLocation.getFloorIdentifier(),
                        dispatcher.coordinateConverter.toCoordinate(position), position);
                Angle yaw = Angle.fromRadians(pose[2]);
                dispatcher.sendBroadcastPose(new Location.Builder(System.currentTimeMillis(), "ZALTAREN_PROVIDER", point,
                        serverLocation.getAccuracy()).cartesianBearing(dispatcher.coordinateConverter.toAngle(yaw), yaw,
                        serverLocation.getBearingQuality()).build());
            }
            stepsSent = walked;
            handler.postDelayed(this, 1000);
        }
    };

    public PedometerController(ServerDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        if (active) {
            return;
        }
        active = true;
        nativePedometer = new NativePedometer();
        stepSampler = new StepSampler(PhoneInHandDetector.getInstance(), ScanSettings.getInstance(), new StepClock());
        stepSampler.start(0);
        stepsSent = 0;
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        if (!active) {
            return;
        }
        active = false;
        handler.removeCallbacks(tick);
        stepSampler.stop();
        serverLocation = null;
    }
}
