/*
 * The course of ZGHBDeviceHandler.startOTA, called on the main thread.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

public interface OTACallback {
    /** Percent of the image that the device acknowledged. */
    void onProgress(int progress);

    void onComplete();

    void onFailed(Exception e);
}
