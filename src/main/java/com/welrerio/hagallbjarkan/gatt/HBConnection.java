/*
 * One GATT link to a device: connect with retries, enable notifications on one characteristic,
 * write in order and hand what the device sends to a ReceiveCallback.
 */
package com.welrerio.hagallbjarkan.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface HBConnection {

    boolean isConnected();

    void setEnableNotifyCharacteristic(UUID serviceUuId, UUID characteristicUuId);

    void setConnectCallback(ConnectCallback connectCallback);

    void setReceiveCallback(ReceiveCallback receiveCallback);

    void setMtu(int mtu);

    /** The usable payload of one write: the negotiated MTU less 4. */
    int getMtu();

    /** connectAttempts below 0 retries without end. */
    void connect(Context context, boolean isTryAgain, int connectAttempts, BluetoothDevice device);

    void disconnect();

    WriteFuture<Boolean> write(UUID serviceUuid, UUID characteristicUuId, byte[] bytes);

    void read(UUID serviceUuId, UUID characteristicUuId, byte[] bytes);

    /**
     * The outcome of one write: set once the device acknowledged it, or failed with a throwable.
     */
    class WriteFuture<T> {
        private final CompletableFuture<T> future = new CompletableFuture<>();

        public void set(T value) {
            future.complete(value);
        }

        public void setThrowable(Throwable throwable) {
            future.completeExceptionally(throwable);
        }

        /** Waits for the outcome; null when the write failed. */
        public T join() {
            try {
                return future.join();
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
