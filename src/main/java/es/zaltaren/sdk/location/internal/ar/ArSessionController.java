/*
 * Runs an AR session that turns device poses into samples for the phone-in-hand detector, and only
 * does so when the scan settings ask for a visual-odometry motion mode. start() creates and
 * resumes the session, then queues a FrameLoop on the main looper after 100 ms. handleFrame
 * converts a frame into a PoseSample and uses lastTimestamp to measure the time since the previous
 * frame. stop() cancels queued callbacks, then pauses and closes the session, so each start()
 * works with a fresh session. Failures during start() go to the ErrorListener instead of the
 * caller.
 */
package es.zaltaren.sdk.location.internal.ar;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import es.zaltaren.sdk.internal.ZaltarenSdkInternal;
import es.zaltaren.sdk.location.LocationRequest;
import es.zaltaren.sdk.location.internal.sensor.ErrorListener;
import es.zaltaren.sdk.location.internal.sensor.PhoneInHandDetector;
import es.zaltaren.sdk.location.internal.sensor.SessionException;
import es.zaltaren.sdk.location.internal.sensor.common.PoseSample;
import es.zaltaren.sdk.location.internal.sensors.config.ScanSettings;

public class ArSessionController {

    private static final String TAG = ArSessionController.class.getSimpleName();

    private final ArContextHolder contextHolder;
    private final ScanSettings sensorConfig;
    /**
     * Receives every failure from start(), which reports here rather than throwing.
     */
    ErrorListener listener;
    /**
     * Set only after a session is built without error; null before the first start() and after
     * stop().
     */
    Session arSession;
    /**
     * Bound to the main looper; it carries the delayed frame loop, and stop() clears everything
     * queued on it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Timestamp in nanoseconds of the last frame handled; 0 means no frame has been handled since
     * start().
     */
    long lastTimestamp;

    private ArSessionController(ArContextHolder contextHolder, ScanSettings config, ErrorListener listener) {
        this.contextHolder = contextHolder;
        this.sensorConfig = config;
        this.listener = listener;
    }

    /**
     * Pairs a new context holder with the shared ScanSettings instance.
     */
    public static ArSessionController create(Context context, ErrorListener listener) {
        return new ArSessionController(new ArContextHolder(context), ScanSettings.getInstance(), listener);
    }

    // Turns the frame's sensor pose into a pose sample and hands it to the detector.
    static void handleFrame(ArSessionController controller, Frame frame) {
        TrackingState trackingState = frame.getCamera().getTrackingState();
        new StringBuilder("handleFrame: ").append(trackingState);
        long timestamp = frame.getTimestamp();
        // Nanoseconds to seconds. Frames 33,000,000 ns apart give 0.033 s. The first frame after
        // start() has no previous one (lastTimestamp is 0), so its elapsed time is 0.
        float elapsedSeconds = controller.lastTimestamp == 0 ? 0 : (timestamp - controller.lastTimestamp) * 1e-09F;
        // The Android sensor pose, not the camera pose, supplies both the position and the
        // rotation of the sample.
        Pose sensorPose = frame.getAndroidSensorPose();
        float qw = sensorPose.qw();
        float qx = sensorPose.qx();
        float qz = sensorPose.qz();
        float qy = sensorPose.qy();
        float qzSquared = qz * qz;
        // Euler angles from the quaternion; only the third one is kept.
        double firstAngle = Math.atan2((qw * qx + qz * qy) * 2.0, 1.0 - (qx * qx + qzSquared) * 2.0);
        // Float rounding can push this sine slightly past 1 or -1, where Math.asin returns NaN, so
        // it is clamped on both sides: the top here and the bottom inline below.
        double sinSecondAngle = (qw * qz - qy * qx) * 2.0;
        if (sinSecondAngle > 1.0) {
            sinSecondAngle = 1.0;
        }
        // The third entry, atan2(2(qw·qy + qx·qz), 1 − 2(qz² + qy²)), is the angle passed on; for
        // the identity quaternion (qw 1, the rest 0) it is atan2(0, 1) = 0.
        float thirdAngle = (new float[]{(float) firstAngle,
                (float) Math.asin(sinSecondAngle < -1.0 ? -1.0 : sinSecondAngle),
                (float) Math.atan2((qw * qy + qx * qz) * 2.0, 1.0 - (qzSquared + qy * qy) * 2.0)})[2];
        PoseSample.TrackingStatus status;
        // TRACKING and PAUSED map one to one, and every other ARCore state becomes STOPPED.
        switch (trackingState) {
            case TRACKING:
                status = PoseSample.TrackingStatus.TRACKING;
                break;
            case PAUSED:
                status = PoseSample.TrackingStatus.PAUSED;
                break;
            default:
                status = PoseSample.TrackingStatus.STOPPED;
                break;
        }
        float tx = sensorPose.tx();
        float tz = sensorPose.tz();
        float ty = sensorPose.ty();
        float poseQw = sensorPose.qw();
        float poseQx = sensorPose.qx();
        float poseQz = sensorPose.qz();
        float poseQy = sensorPose.qy();
        // Arguments follow this constructor's order: position as tx, tz, ty, then the kept angle,
        // then the quaternion as qw, qx, qz, qy.
        PoseSample sample = new PoseSample(status, timestamp, elapsedSeconds, tx,
                tz, ty, thirdAngle, poseQw, poseQx, poseQz, poseQy);
        ZaltarenSdkInternal.isDebugEnabled();
        sensorPose.tx();
        sensorPose.ty();
        sensorPose.tz();
        PhoneInHandDetector.getInstance().dispatchPose(sample);
        // Stored last, so the next frame's elapsed time counts from this one.
        controller.lastTimestamp = timestamp;
    }

    public final void start() {
        // Below API level 24 (Android N), start() does nothing and reports no error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        LocationRequest.MotionMode mode = ScanSettings.getMotionMode();
        // Only the two visual-odometry modes use the camera; any other mode returns without
        // creating a session.
        if (mode != LocationRequest.MotionMode.BY_FOOT_VISUAL_ODOMETRY
                && mode != LocationRequest.MotionMode.VEHICLE_VISUAL_ODOMETRY) {
            return;
        }

        try {
            // Reset so that the first frame of this run reports an elapsed time of 0 rather than
            // the gap since an earlier run.
            lastTimestamp = 0;
            String errorMessage = null;
            Exception exception = null;
            try {
                ArContextHolder holder = contextHolder;
                // The setup is queued on the main looper, not run inline, and the session on the
                // next line is built without waiting for it.
                new Handler(Looper.getMainLooper()).post(new ArContextHolder.Setup(holder));
                Session session = new Session(holder.context);
                // The session renders the camera image into the first texture name created here.
                session.setCameraTextureName(TextureUtils.createTextureNames()[0]);
                arSession = session;
            } catch (UnavailableArcoreNotInstalledException unavailableException) {
                errorMessage = "Please install ARCore";
                exception = unavailableException;
            } catch (UnavailableApkTooOldException unavailableException) {
                errorMessage = "Please update ARCore";
                exception = unavailableException;
            } catch (UnavailableSdkTooOldException unavailableException) {
                errorMessage = "Please update this app";
                exception = unavailableException;
            } catch (UnavailableDeviceNotCompatibleException unavailableException) {
                errorMessage = "This device does not support AR";
                exception = unavailableException;
            } catch (Exception unavailableException) {
                errorMessage = "Failed to create AR session";
                exception = unavailableException;
            }
            // The user message is joined to the cause, for example "Please update ARCore: "
            // followed by the exception's message.
            if (errorMessage != null) {
                throw new SessionException(errorMessage + ": " + exception.getMessage());
            }
            // Non-null whenever creation succeeded, because any failure has already thrown.
            Session session = arSession;
            if (session != null) {
                try {
                    session.resume();
                    // The first frame callback runs 100 ms after resume, and stop() removes it if
                    // it has not run yet.
                    handler.postDelayed(new FrameLoop(this), 100L);
                } catch (CameraNotAvailableException e) {
                    throw new SessionException(e.getMessage());
                }
            }
        } catch (SessionException e) {
            // Every failure ends here and reaches the listener as a new SessionException with the
            // same message.
            listener.onError(new SessionException(e.getMessage()));
        }
    }

    public final void stop() {
        // Matches start(): below API 24 no session was ever created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        // Drops pending frame callbacks before pausing. The session is closed too, because
        // start() creates a new one.
        handler.removeCallbacksAndMessages(null);
        Session session = arSession;
        if (session != null) {
            session.pause();
            session.close();
            // Clearing the field makes a second stop() leave the session alone.
            arSession = null;
        }
    }
}
