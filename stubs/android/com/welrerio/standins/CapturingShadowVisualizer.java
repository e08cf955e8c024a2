/*
 * Part of the Android host under Robolectric: its Visualizer shadow lacks the capture size range
 * and the maximum capture rate, which this one gives (128..1024 bytes, 20000 mHz), and it keeps the
 * visualizer that last got a capture listener, so that a run can feed it with setSource and
 * triggerDataCapture. Runs register it with @Config(shadows = CapturingShadowVisualizer.class).
 */
package com.welrerio.standins;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class CapturingShadowVisualizer extends ShadowVisualizer {

    private static volatile CapturingShadowVisualizer latest;

    /** The visualizer that last got a capture listener, or null. */
    public static CapturingShadowVisualizer latest() {
        return latest;
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Implementation
    @Override
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        latest = listener == null ? null : this;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }
}
