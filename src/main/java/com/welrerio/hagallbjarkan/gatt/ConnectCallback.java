/*
 * Connection events of an HBConnection.
 */
package com.welrerio.hagallbjarkan.gatt;

public interface ConnectCallback {
    void onConnecting();

    void onConnected();

    void onDisconnected();

    /** The attempts ran out, or the link was given up. */
    void onClose();
}
