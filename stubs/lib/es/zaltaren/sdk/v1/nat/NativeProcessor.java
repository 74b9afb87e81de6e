// Stand-in for the SDK's native motion engine (a JNI library that is not available): the calls
// the sensor listener makes, answered in Java from the hub's latest readings.
package es.zaltaren.sdk.v1.nat;

import es.zaltaren.sdk.location.internal.sensors.readings.AltimeterData;
import es.zaltaren.sdk.location.internal.sensors.readings.MotionData;

public interface NativeProcessor {
    MotionData getMotionData();

    MotionData getNativeResult();

    AltimeterData getPressureResult();
}
