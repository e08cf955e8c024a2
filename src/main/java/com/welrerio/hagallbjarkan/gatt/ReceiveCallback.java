/*
 * What the device sends over an HBConnection.
 */
package com.welrerio.hagallbjarkan.gatt;

import java.util.UUID;

public interface ReceiveCallback {
    void onCharacteristicChanged(UUID uuid, byte[] value);

    void onCharacteristicRead(UUID uuid, byte[] value);
}
