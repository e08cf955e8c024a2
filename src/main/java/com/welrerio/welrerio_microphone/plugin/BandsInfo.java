/*
 * One analysis band of FftFactory: its lower and upper edge in Hz.
 */
package com.welrerio.welrerio_microphone.plugin;

public class BandsInfo {
    double lowerFrequency;
    double upperFrequency;

    public BandsInfo(double lowerFrequency, double upperFrequency) {
        this.lowerFrequency = lowerFrequency;
        this.upperFrequency = upperFrequency;
    }
}
