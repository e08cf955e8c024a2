/*
 * Part of the BLE LED device stand-in (see LedDevice): replaces Robolectric's BluetoothGatt shadow
 * in runs that register it with @Config(shadows = AsyncWriteShadowGatt.class). A characteristic
 * write returns at once; the device's radio thread acknowledges it later, as a real stack does,
 * and then hands the written bytes to the device.
 */
package com.welrerio.standins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class AsyncWriteShadowGatt extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt realGatt;

    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return enqueueWrite(characteristic, characteristic.getValue());
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        characteristic.setValue(value);
        return enqueueWrite(characteristic, value) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
    }

    private boolean enqueueWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattCallback callback = getGattCallback();
        LedDevice device = LedDevice.of(realGatt.getDevice().getAddress());
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (callback == null || device == null || value == null || characteristic.getService() == null
                || (characteristic.getProperties() & writable) == 0) {
            return false;
        }
        byte[] written = value.clone();
        device.onRadio(() -> {
            callback.onCharacteristicWrite(realGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            device.onWrite(realGatt, characteristic.getUuid(), written);
        });
        return true;
    }
}
