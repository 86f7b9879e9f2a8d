/*
 * Turns accelerometer readings into shake events for a ShakeListener. Each reading's strength in g
 * is compared with the threshold, and strong readings count as peaks in a window that restarts
 * once it grows too old. The third peak in a window calls the listener and starts a pause.
 */
package com.lanviza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hears the accelerometer: SHAKE_PEAKS readings well beyond gravity within SHAKE_WINDOW_MILLIS
 * make one shake; for SHAKE_PAUSE_MILLIS after it, readings are ignored.
 */
public class ShakeDetector implements SensorEventListener {
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    private static final int SHAKE_PEAKS = 3;
    private static final long SHAKE_WINDOW_MILLIS = 1000;
    private static final long SHAKE_PAUSE_MILLIS = 2000;

    private ShakeListener listener;
    private long firstPeakMillis;
    /**
     * Starts one pause before zero, so the very first readings are not ignored.
     */
    private long lastShakeMillis = -SHAKE_PAUSE_MILLIS;
    private int peaks = 0;

    public void setShakeListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Strength in g: (20,15,10) gives about 26.9 / 9.81 = 2.74, a peak, while a device at rest
        // reads about 1.
        double gravities = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (gravities < SHAKE_THRESHOLD_GRAVITY || listener == null) {
            return;
        }
        // Sensor timestamps are in nanoseconds; this turns them into milliseconds.
        long now = event.timestamp / 1000000L;
        if (now - lastShakeMillis < SHAKE_PAUSE_MILLIS) {
            return;
        }
        // Peaks at 0, 400 and 900 ms fire at 900, with readings ignored until 2900. A peak at 1100
        // after one at 0 starts a new window instead.
        if (peaks == 0 || now - firstPeakMillis > SHAKE_WINDOW_MILLIS) {
            firstPeakMillis = now;
            peaks = 0;
        }
        if (++peaks >= SHAKE_PEAKS) {
            peaks = 0;
            lastShakeMillis = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface ShakeListener {
        void onShake();
    }
}
