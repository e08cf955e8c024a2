/*
 * A device's link state as the handlers report it.
 */
package com.welrerio.hagallbjarkan.device;

public enum Status {
    DISCONNECT, ONLINE, OFFLINE, CONNECTED
}
