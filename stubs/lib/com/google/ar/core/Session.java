// Stand-in for ARCore (the served library needs its host app and a camera): a session whose
// frames carry the poses that a run or a test feeds with Session.feed.
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;

import java.util.ArrayDeque;
import java.util.Deque;

public class Session {
    private static final Deque<Frame> FED = new ArrayDeque<>();
    private Frame current = new Frame(0L, TrackingState.STOPPED, new Pose(new float[3], new float[]{0, 0, 0, 1}));
    private boolean resumed;
    private boolean closed;
    private int cameraTextureName = -1;

    public Session(Context context) throws UnavailableArcoreNotInstalledException, UnavailableApkTooOldException,
            UnavailableSdkTooOldException, UnavailableDeviceNotCompatibleException {
        if (context == null) {
            throw new UnavailableDeviceNotCompatibleException();
        }
    }

    /** The camera's next frame; frames are handed out in the order they were fed. */
    public static synchronized void feed(Frame frame) {
        FED.addLast(frame);
    }

    public void setCameraTextureName(int textureName) {
        cameraTextureName = textureName;
    }

    public void resume() throws CameraNotAvailableException {
        if (closed || cameraTextureName < 0) {
            throw new CameraNotAvailableException();
        }
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
        closed = true;
    }

    /** The newest fed frame, or the last one again while nothing new was fed. */
    public Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new CameraNotAvailableException();
        }
        synchronized (Session.class) {
            if (!FED.isEmpty()) {
                current = FED.removeFirst();
            }
        }
        return current;
    }
}
