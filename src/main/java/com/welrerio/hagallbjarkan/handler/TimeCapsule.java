/*
 * An object with the time it was last put, updated or refreshed.
 */
package com.welrerio.hagallbjarkan.handler;

import android.os.SystemClock;

public class TimeCapsule<T> {
    private final T obj;
    private volatile long time = SystemClock.elapsedRealtime();

    TimeCapsule(T obj) {
        this.obj = obj;
    }

    public T getObj() {
        return obj;
    }

    void refresh() {
        time = SystemClock.elapsedRealtime();
    }

    boolean isAlive(long lifetime) {
        return SystemClock.elapsedRealtime() - time < lifetime;
    }
}
