// Stand-in for the SDK's native motion engine (a JNI library that is not available). It reads the
// hub's latest accelerometer and barometer samples: moving when the acceleration departs from
// gravity, and a floor change up or down when the pressure changes by more than a floor's worth.
package es.zaltaren.sdk.v1.nat;

import es.zaltaren.sdk.location.internal.sensing.data.AccelerometerData;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.sensors.readings.AltimeterData;
import es.zaltaren.sdk.location.internal.sensors.readings.BarometerData;
import es.zaltaren.sdk.location.internal.sensors.readings.MotionData;

public final class DefaultNativeProcessor implements NativeProcessor {
    private static final float GRAVITY = 9.81f;
    private static final float MOVING = 1.0f;     // m/s² away from gravity
    private static final float FLOOR_HPA = 0.4f;  // about 3.5 m of height

    private MotionData last = new MotionData();
    private float referencePressure = 0f;

    public DefaultNativeProcessor(boolean useFileRecognition, ScanSettings settings) {
    }

    @Override
    public MotionData getMotionData() {
        AccelerometerData accelerometer = PhoneInHandDetector.getInstance().getAccelerometerData();
        MotionData result = new MotionData();
        if (accelerometer != null) {
            float norm = (float) Math.sqrt(accelerometer.getX() * accelerometer.getX() + accelerometer.getY() * accelerometer.getY()
                    + accelerometer.getZ() * accelerometer.getZ());
            result.motionState = Math.abs(norm - GRAVITY) > MOVING ? 1 : 0;
            result.motionProbability = result.motionState;
            result.timestamp = accelerometer.timestamp;
        }
        last = result;
        return result;
    }

    @Override
    public MotionData getNativeResult() {
        return last;
    }

    @Override
    public AltimeterData getPressureResult() {
        BarometerData barometer = PhoneInHandDetector.getInstance().getBarometerData();
        AltimeterData result = new AltimeterData();
        if (referencePressure == 0f) {
            referencePressure = barometer.pressure;
        }
        float change = barometer.pressure - referencePressure;
        if (Math.abs(change) > FLOOR_HPA) {
            // pressure falls going up
            result.direction = change < 0 ? 1 : 2;
            result.statusChange = 1;
            result.probability = 1;
            referencePressure = barometer.pressure;
        }
        result.elevation = -change * 8.3f;
        return result;
    }
}
