/*
 * Turns acceleration samples into still and movement signals for a StepProvider listener. start()
 * subscribes to the phone-in-hand detector and stores the listener. Each acceleration sample is
 * posted to mainHandler, which alone touches the sample list and the window start. When a sample
 * arrives more than a second after the window opened, adjustScale() computes each axis's
 * deviation, shrinks or grows stepScale, and posts onMovement() or onStill() to callbackHandler
 * depending on where the clamped scale falls. stop() drops pending work on both handlers,
 * unsubscribes and clears the listener.
 */
package es.zaltaren.sdk.location.internal.motion;

import android.os.Handler;

import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensor.common.PoseSample;
import es.zaltaren.sdk.location.internal.sensor.sample.AccelerationSample;
import es.zaltaren.sdk.location.internal.sensors.data.BleScanData;
import es.zaltaren.sdk.location.internal.sensor.sample.GyroscopeSample;
import es.zaltaren.sdk.location.internal.sensor.sample.LightSample;
import es.zaltaren.sdk.location.internal.sensor.sample.MagnetometerSample;
import es.zaltaren.sdk.location.internal.sensor.sample.PressureSample;
import es.zaltaren.sdk.location.internal.sensor.sample.ProximitySample;
import es.zaltaren.sdk.location.internal.sensors.data.WifiScanData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects acceleration samples in windows of one second and, from the standard deviation of
 * each axis, updates a scale that tells the listener whether the device looks still or moving.
 */
public class StepLengthAdjuster implements StepProvider, PhoneInHandDetector.Listener {

    private static final String TAG = StepLengthAdjuster.class.getSimpleName();

    /**
     * Samples of the current window, added and cleared only inside runnables on mainHandler.
     */
    private final List<AccelerationSample> samples = new ArrayList<>();
    private final PhoneInHandDetector source;

    private final Handler callbackHandler;
    private final Handler mainHandler;

    /**
     * Wall-clock milliseconds at which the current window opened; 0 means no sample has arrived
     * yet.
     */
    private long windowStart;

    /**
     * Starts at 1. It shrinks by 0.97 per quiet window while above 0.1 and grows by 1.3 per active
     * window while below 1, so it can overshoot 1 (0.9 × 1.3 = 1.17) before the clamp.
     */
    private float stepScale;
    StepProvider.Listener listener;

    private final float minStdDev = 0.1f;           // Lower bound of the standard deviation on every axis.
    private final float growFactor = 1.3f;
    private final float shrinkFactor = 0.97f;
    /**
     * Between lowerRatio and upperRatio no event is posted. Above upperRatio every window posts
     * onMovement(), and below lowerRatio every window posts onStill().
     */
    private final float lowerRatio = 0.3f;
    private final float upperRatio = 0.5f;

    private final int windowMillis = 1000;

    public StepLengthAdjuster(Handler mainHandler, Handler callbackHandler, PhoneInHandDetector source) {
        this.windowStart = 0;
        this.stepScale = 1f;
        this.source = source;

        this.mainHandler = mainHandler;
        this.callbackHandler = callbackHandler;
    }

    /**
     * Population standard deviation: the squared gaps from the mean are divided by the count, not
     * by count − 1. For 1, 2, 3 the mean is 2 and the result is sqrt(2/3) ≈ 0.816. An empty list
     * would give NaN, but adjustScale() only runs after a sample has been added.
     */
    private static Float stdDev(List<Float> arr) {
        float meanSum = 0f;

        Iterator<Float> it = arr.iterator();
        while (it.hasNext()) {
            meanSum += it.next();
        }

        float arrMean = meanSum / arr.size();

        float sum = 0f;

        it = arr.iterator();
        while (it.hasNext()) {
            // Math.pow returns a double, and the compound assignment narrows it back to float.
            sum += Math.pow(it.next() - arrMean, 2);
        }

        return (float) Math.sqrt(sum / arr.size());
    }

    private void adjustScale() {

        List<Float> arrX = new ArrayList<>();
        List<Float> arrY = new ArrayList<>();
        List<Float> arrZ = new ArrayList<>();

        for (int i = 0; i < samples.size(); ++i) {
            arrX.add(samples.get(i).getX());
            arrY.add(samples.get(i).getY());
            arrZ.add(samples.get(i).getZ());
        }

        float stDevX = stdDev(arrX);
        float stDevY = stdDev(arrY);
        float stDevZ = stdDev(arrZ);

        // A window counts as quiet only when all three axes vary by less than 0.1; any one axis at
        // or above that counts as movement.
        if (stDevX < minStdDev && stDevY < minStdDev && stDevZ < minStdDev) {
            // Shrinking stops once the scale is at or below 0.1, so it never drops below 0.097.
            if (stepScale > 0.1) {
                stepScale *= shrinkFactor;
            }
        } else {
            if (stepScale < 1) {
                stepScale *= growFactor;
            }
        }

        // Starting from 1, quiet windows give 0.97^22 ≈ 0.512, still above 0.5, so the first 22
        // keep posting onMovement(); windows 23 to 39 post nothing, and the 40th (about 0.296)
        // starts onStill(). From there, active windows give 0.384, then 0.4997, and only the third
        // (about 0.65) posts onMovement() again.
        float value = Math.max(0, Math.min(stepScale, 1));

        if (value > upperRatio) {
            callbackHandler.post(new Runnable() {
                public final void run() {
                    // The listener is read when the runnable runs, not when it was posted, so a
                    // listener cleared by stop() is skipped.
                    if (listener != null) {
                        listener.onMovement();
                    }
                }
            });
        } else if (value < lowerRatio) {
            callbackHandler.post(new Runnable() {
                public final void run() {
                    if (listener != null) {
                        listener.onStill();
                    }
                }
            });
        }

    }

    @Override
    public final void stop() {
        // Clearing both handlers drops queued samples and unsent events, but the samples already
        // collected and windowStart are kept.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.callbackHandler.removeCallbacksAndMessages(null);
        source.removeListener(this);
        listener = null;
    }

    @Override
    public final void start(StepProvider.Listener listener) {
        source.addListener(this);
        this.listener = listener;
    }

    // Only acceleration samples are used.

    @Override
    public final void onSample(GyroscopeSample sample) {
    }

    @Override
    public final void onSample(PoseSample sample) {
    }

    @Override
    public final void onSample(MagnetometerSample sample) {
    }

    @Override
    public final void onSample(BleScanData sample) {
    }

    @Override
    public final void onSample(WifiScanData sample) {
    }

    @Override
    public final void onSample(PressureSample sample) {
    }

    @Override
    public final void onSample(LightSample sample) {
    }

    @Override
    public final void onSample(ProximitySample sample) {
    }

    @Override
    public final void onSample(final AccelerationSample sample) {
        // Posting moves all window work onto mainHandler's thread, whatever thread the detector
        // calls from.
        this.mainHandler.post(new Runnable() {
            public final void run() {
                samples.add(sample);

                if (windowStart == 0) {
                    windowStart = System.currentTimeMillis();
                }

                long now = System.currentTimeMillis();

                // A window closes on the first sample that arrives more than 1000 ms after it
                // opened, and that sample belongs to it: with samples at 0, 500 and 1001 ms, all
                // three are measured together and the next window opens at 1001.
                if (now - windowStart > windowMillis) {
                    adjustScale();
                    samples.clear();
                    windowStart = now;
                }
            }
        });
    }
}
