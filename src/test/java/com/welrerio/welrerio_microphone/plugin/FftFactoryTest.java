/*
 * Unit tests for the microphone plugin's signal helpers: little-endian byte-to-short conversion,
 * the FFT's magnitude output, range mapping, and how FftFactory scales a spectrum into a given
 * number of values.
 */
package com.welrerio.welrerio_microphone.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrerio.standins.Microphone;
import com.welrerio.welrerio_microphone.plugin.utils.ByteUtils;
import com.welrerio.welrerio_microphone.plugin.utils.NetUtils;

import org.junit.Test;

import java.util.List;

public class FftFactoryTest {

    @Test
    public void transformAndConversionsKeepTheSignal() {
        // Bytes pair little-endian: 0x34, 0x12 gives 0x1234 and 0xFF, 0xFF gives -1. The odd
        // trailing byte 7 is dropped.
        assertArrayEquals(new short[]{0x1234, -1}, ByteUtils.toShorts(new byte[]{0x34, 0x12, (byte) 0xFF, (byte) 0xFF, 7}));
        double[] samples = new double[2048];
        for (int i = 0; i < samples.length; i++) {
            // Exactly 64 cycles over 2048 samples puts all the energy in bin 64, with magnitude
            // 0.5 × 2048 / 2 = 512 and zero in the bins next to it.
            samples[i] = 0.5 * Math.sin(2 * Math.PI * 64 * i / 2048);
        }
        double[] magnitudes = FFT.fft(samples, 0);
        // The transform returns half as many magnitudes as samples.
        assertEquals(1024, magnitudes.length);
        assertEquals(512, magnitudes[64], 1e-6);
        assertEquals(0, magnitudes[63], 1e-6);
        // (0.825 + 0.3) / (1.2 + 0.3) = 0.75 maps into the 0 to 1 target range.
        assertEquals(0.75f, NetUtils.countValueFromRangeMin(-0.3f, 1.2f, 0, 1, 0.825f), 1e-6);
        // An empty source range maps to 0 rather than dividing by zero.
        assertEquals(0f, NetUtils.countValueFromRangeMin(0.4f, 0.4f, 0, 1, 0.4f), 0);
    }

    @Test
    public void spectrumIsScaledAgainstAtLeast255() {
        FftFactory factory = new FftFactory(6);
        // A 1000-byte buffer yields null rather than a spectrum.
        assertNull(factory.makeFftData(new byte[1000]));
        List<?> loud = factory.makeFftData(Microphone.tone(1000, 20000, 2048));
        assertEquals(6, loud.size());
        // The loud tone's largest value scales to 1.0.
        assertEquals(1.0f, loud.stream().mapToDouble(value -> (Float) value).max().getAsDouble(), 1e-6);
        List<?> quiet = new FftFactory(6).makeFftData(Microphone.tone(1000, 20, 2048));
        double peak = quiet.stream().mapToDouble(value -> (Float) value).max().getAsDouble();
        // The quiet tone stays above zero but below 0.1, so it is not stretched to its own peak.
        assertTrue(peak > 0 && peak < 0.1);
    }
}
