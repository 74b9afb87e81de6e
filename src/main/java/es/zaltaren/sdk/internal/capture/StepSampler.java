/*
 * Counts steps from the acceleration samples that a PhoneInHandDetector delivers while this
 * sampler is registered as its listener, between start and stop; it ignores every other sample
 * type. A step is the acceleration magnitude rising across PEAK, and it counts only if at least
 * MIN_STEP_MILLIS have passed on StepClock since the last counted step. start resets the count,
 * and the count is volatile, so getSteps sees the latest value from another thread.
 */
package es.zaltaren.sdk.internal.capture;

import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensor.common.PoseSample;
import es.zaltaren.sdk.location.internal.sensor.sample.AccelerationSample;
import es.zaltaren.sdk.location.internal.sensor.sample.GyroscopeSample;
import es.zaltaren.sdk.location.internal.sensor.sample.LightSample;
import es.zaltaren.sdk.location.internal.sensor.sample.MagnetometerSample;
import es.zaltaren.sdk.location.internal.sensor.sample.PressureSample;
import es.zaltaren.sdk.location.internal.sensor.sample.ProximitySample;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;

/**
 * Counts the steps of a session: a step is the acceleration rising above 11 m/s² at least 300 ms
 * after the previous one.
 */
public final class StepSampler extends SamplerBase implements PhoneInHandDetector.Listener {
    private static final float PEAK = 11f;
    private static final long MIN_STEP_MILLIS = 300;

    private final PhoneInHandDetector source;
    private final StepClock clock;
    private long lastStep;
    /**
     * Whether the previous sample was above PEAK. A step needs this to be false, so a magnitude
     * that stays above the threshold counts once.
     */
    private boolean above;
    private volatile int steps;
    long sessionTimestamp;

    public StepSampler(PhoneInHandDetector source, ScanSettings settings, StepClock clock) {
        this.source = source;
        this.clock = clock;
    }

    @Override
    public void start(long sessionTimestamp) {
        this.sessionTimestamp = sessionTimestamp;
        steps = 0;
        source.addListener(this);
    }

    @Override
    public void stop() {
        source.removeListener(this);
    }

    public int getSteps() {
        return steps;
    }

    @Override
    public void onSample(AccelerationSample sample) {
        // Euclidean magnitude: for (3, 4, 10) it is sqrt(125) ≈ 11.18, which is above 11 and so
        // can count as a step.
        float norm = (float) Math.sqrt(sample.getX() * sample.getX() + sample.getY() * sample.getY() + sample.getZ() * sample.getZ());
        long now = clock.now();
        // A rise within 300 ms of the last step is not counted, yet above still becomes true
        // below, so that peak is lost until the magnitude drops and rises again. lastStep starts
        // at 0, so on the elapsed-realtime clock the first rise normally counts.
        if (norm > PEAK && !above && now - lastStep >= MIN_STEP_MILLIS) {
            steps++;
            lastStep = now;
        }
        above = norm > PEAK;
    }

    @Override
    public void onSample(GyroscopeSample sample) {
    }

    @Override
    public void onSample(MagnetometerSample sample) {
    }

    @Override
    public void onSample(PressureSample sample) {
    }

    @Override
    public void onSample(LightSample sample) {
    }

    @Override
    public void onSample(ProximitySample sample) {
    }

    @Override
    public void onSample(PoseSample sample) {
    }

    @Override
    public void onSample(BleScanData sample) {
    }

    @Override
    public void onSample(WifiScanData sample) {
    }
}
