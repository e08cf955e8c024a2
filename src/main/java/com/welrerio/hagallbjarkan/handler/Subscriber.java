/*
 * Receives the decoded replies of one command from any device of a handler.
 */
package com.welrerio.hagallbjarkan.handler;

import com.welrerio.hagallbjarkan.device.BaseDevice;

public interface Subscriber {
    void onReceive(byte command, Object data, BaseDevice device);
}
