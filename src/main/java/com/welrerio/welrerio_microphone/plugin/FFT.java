/*
 * Computes an in-place radix-2 FFT over separate real and imaginary arrays. The twiddle factors
 * are precomputed once in the constructor for a fixed power-of-two size, so one instance serves
 * repeated fft calls of that length. The static fft gives a frame's magnitude spectrum.
 */
package com.welrerio.welrerio_microphone.plugin;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FFT {

    /** One instance per length, so the tables are built once rather than for every frame. */
    private static final Map<Integer, FFT> BY_LENGTH = new ConcurrentHashMap<>();

    int n, m;

    // Lookup tables.  Only need to recompute when size of FFT changes.
    double[] cos;
    double[] sin;

    public FFT(int n) {
        this.n = n;
        // m is the base-2 log of n, truncated to an int. For n = 1024 it is 10. For n = 1000 it is
        // 9, which fails the check below because 1 << 9 is 512, not 1000.
        this.m = (int) (Math.log(n) / Math.log(2));

        // Make sure n is a power of 2
        if (n != (1 << m)) {
            throw new RuntimeException("FFT length must be power of 2");
        }
        // precompute tables
        cos = new double[n / 2];
        sin = new double[n / 2];

        for (int i = 0; i < n / 2; i++) {
            // Entries hold the real and imaginary parts of e^(-2πik/n) for k below n/2, which are
            // the only twiddles a radix-2 pass uses.
            cos[i] = Math.cos(-2 * Math.PI * i / n);
            sin[i] = Math.sin(-2 * Math.PI * i / n);
        }
    }

    /**
     * Transforms the largest power-of-two run of samples from offset on and returns the magnitudes
     * of the first half of its spectrum: 2048 samples give 1024 bins.
     */
    public static double[] fft(double[] data, int offset) {
        int n = Integer.highestOneBit(data.length - offset);
        double[] x = Arrays.copyOfRange(data, offset, offset + n);
        double[] y = new double[n];
        BY_LENGTH.computeIfAbsent(n, FFT::new).fft(x, y);
        double[] magnitudes = new double[n / 2];
        for (int i = 0; i < magnitudes.length; i++) {
            magnitudes[i] = Math.hypot(x[i], y[i]);
        }
        return magnitudes;
    }

    /**
     * fft: in-place radix-2 DIT DFT of a complex input
     * <p>
     * input:
     * n: length of FFT: must be a power of two
     * m: n = 2**m
     * input/output
     * x: double array of length n with real part of data
     * y: double array of length n with imag part of data
     */
    public void fft(double[] x, double[] y) {
        int i, j, k, n1, n2, a;
        double c, s, t1, t2;

        // Bit-reverse
        j = 0;
        n2 = n / 2;
        // j tracks the bit-reversed index of i by carrying an increment down from the top bit.
        // Each pair is swapped only once, when i < j.
        for (i = 1; i < n - 1; i++) {
            n1 = n2;
            while (j >= n1) {
                j = j - n1;
                n1 = n1 / 2;
            }
            j = j + n1;

            if (i < j) {
                t1 = x[i];
                x[i] = x[j];
                x[j] = t1;
                t1 = y[i];
                y[i] = y[j];
                y[j] = t1;
            }
        }

        // FFT
        n1 = 0;
        n2 = 1;

        for (i = 0; i < m; i++) {
            n1 = n2;
            n2 = n2 + n2;
            a = 0;

            for (j = 0; j < n1; j++) {
                c = cos[a];
                s = sin[a];
                // The table stride halves at each stage. For n = 8 the first stage steps a by 4
                // and uses only index 0; the last stage steps by 1 over indices 0 to 3.
                a += 1 << (m - i - 1);

                for (k = j; k < n; k = k + n2) {
                    // In this butterfly, t is the twiddled odd element, and the pair becomes even
                    // minus t and even plus t.
                    t1 = c * x[k + n1] - s * y[k + n1];
                    t2 = s * x[k + n1] + c * y[k + n1];
                    x[k + n1] = x[k] - t1;
                    y[k + n1] = y[k] - t2;
                    x[k] = x[k] + t1;
                    y[k] = y[k] + t2;
                }
            }
        }
    }
}
