/*
 * An object with the time it was last put, updated or refreshed.
 */
package com.welrerio.hagallbjarkan.handler;

public class TimeCapsule<T> {
    private final T obj;
    private volatile long time = System.currentTimeMillis();

    TimeCapsule(T obj) {
        this.obj = obj;
    }

    public T getObj() {
        return obj;
    }

    void refresh() {
        time = System.currentTimeMillis();
    }

    boolean isAlive(long lifetime) {
        return System.currentTimeMillis() - time < lifetime;
    }
}
