/*
 * Maps a value from one range onto another.
 */
package com.welrerio.welrerio_microphone.plugin.utils;

public class NetUtils {

    /**
     * Maps value linearly from fromMin..fromMax onto toMin..toMax. An empty source range gives
     * toMin.
     */
    public static float countValueFromRangeMin(float fromMin, float fromMax, float toMin, float toMax, float value) {
        if (fromMax == fromMin) {
            return toMin;
        }
        return toMin + (value - fromMin) * (toMax - toMin) / (fromMax - fromMin);
    }
}
