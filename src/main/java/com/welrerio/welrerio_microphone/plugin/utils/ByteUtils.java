/*
 * Conversions of 16-bit little-endian PCM frames for the spectrum.
 */
package com.welrerio.welrerio_microphone.plugin.utils;

public class ByteUtils {

    /** Two bytes a sample, low byte first; an odd last byte is dropped. */
    public static short[] toShorts(byte[] bytes) {
        short[] out = new short[bytes.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (short) ((bytes[i * 2] & 0xFF) | (bytes[i * 2 + 1] << 8));
        }
        return out;
    }

    /** Samples scaled to -1..1. */
    public static double[] toHardDouble(short[] shorts) {
        double[] out = new double[shorts.length];
        for (int i = 0; i < shorts.length; i++) {
            out[i] = shorts[i] / 32768.0;
        }
        return out;
    }
}
