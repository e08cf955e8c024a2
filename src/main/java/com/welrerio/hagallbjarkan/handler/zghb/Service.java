/*
 * The LED device's GATT services: commands, and firmware updates (OTA). Each has a write
 * characteristic and a notify characteristic.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import java.util.UUID;

public class Service {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID READ_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_WRITE_UUID = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_READ_UUID = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
}
