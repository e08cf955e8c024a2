/*
 * Runs one Bluetooth LE GATT client link and passes itself to connectGatt as the callback, so
 * setup moves through connection state, service discovery, an MTU request and an optional
 * notification enable before the link counts as connected. A failure at any step goes to
 * onDisconnected, which fails queued writes, closes the GATT handle and wakes a retry thread that
 * connect may start. Writes are serialized through a deque whose head is the write in flight; each
 * confirmed write sends the next one. Shared state is changed under this object's monitor, which
 * is also what the retry thread waits on.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class HBConnectionImpl extends BluetoothGattCallback implements HBConnection {

    private static final String TAG = HBConnectionImpl.class.getName();

    /**
     * Used in onMtuChanged to find the descriptor on the notify characteristic, which is then
     * written with ENABLE_NOTIFICATION_VALUE.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("0002902-0000-1000-8000-00805f9b34fb");

    /**
     * Filled by onServicesDiscovered and keyed by service UUID; writeValue and onMtuChanged look
     * services up here.
     */
    private final Map<UUID, BluetoothGattService> mServices = new HashMap<>();

    /**
     * Set by connectGatt on each attempt and used for writes; releaseConnection disconnects and
     * closes it.
     */
    private BluetoothGatt mGatt;

    /**
     * The head is the write sent to the stack and awaiting onCharacteristicWrite; the entries
     * behind it wait. An empty deque means nothing is in flight, so write sends at once.
     */
    private final ConcurrentLinkedDeque<Writer> writeMessagesQueue = new ConcurrentLinkedDeque<>();

    private ConnectCallback mConnectCallback;

    private ReceiveCallback mReceiveCallback;

    /**
     * Connect attempts left for the retry thread. A negative count is never decremented, so it
     * never reaches zero and retries go on until disconnect().
     */
    private final AtomicInteger attemptConnect = new AtomicInteger(-1);

    /**
     * Restored into attemptConnect after each full setup, so a later drop gets the whole retry
     * budget again.
     */
    private int initAttemptConnect = -1;

    /**
     * Notifications are enabled only when both this and notifyCharacteristicUuId are set.
     */
    private UUID notifyServiceUuId;

    private UUID notifyCharacteristicUuId;

    /**
     * After onMtuChanged this holds the negotiated value minus 4, e.g. 247 gives 243. Before that
     * it holds the requested size, 256 unless setMtu gave another.
     */
    private int mtu = 256;

    /**
     * Size passed to requestMtu; onServicesDiscovered copies it into mtu before asking.
     */
    private int requestedMtu = 256;

    /**
     * Becomes STATE_CONNECTED only in onMtuChanged, so isConnected stays false until discovery and
     * MTU negotiation finish.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Set by disconnect() and cleared by connect(); while set, callbacks tear down instead of
     * going on, and the retry loop ends.
     */
    private boolean isDisconnected = false;

    /**
     * Cleared by connect() and set again only by disconnect(), so a second connect() is ignored
     * until disconnect() is called.
     */
    private boolean enableConnect = true;

    /**
     * Runs on every failure path. It fails all pending writes, closes mGatt if connectGatt set
     * it, marks the link disconnected, and wakes the retry thread so it can try again before the
     * callback is told.
     */
    private void onDisconnected() {
        synchronized (this) {
            Log.i(TAG, "onDisconnected.");
            // Fails pending futures before the handle is closed, since no write callback will
            // arrive for them afterwards.
            notifyWriteFutureDisconnect();
            releaseConnection();
            state = BluetoothProfile.STATE_DISCONNECTED;
            notify();
            if (mConnectCallback != null) {
                mConnectCallback.onDisconnected();
            }
        }
    }

    /**
     * Fails and removes every queued writer, including the one in flight, leaving the deque empty
     * so the next write is sent directly.
     */
    private void notifyWriteFutureDisconnect() {
        Iterator<Writer> iterator = writeMessagesQueue.iterator();
        while (iterator.hasNext()){
            iterator.next().writeFuture.setThrowable(new RuntimeException("write failed."));
            iterator.remove();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (this) {
            // A connected report is not stored here; state becomes connected only after MTU
            // negotiation.
            if (BluetoothProfile.STATE_CONNECTED != newState) {
                state = newState;
            }
            Log.i(TAG, " connection state  " + state + " status " + status);

            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery that cannot start, or a disconnect() already requested, falls through
                // to onDisconnected, as does any unsuccessful status or non-connected state.
                if (!isDisconnected && gatt.discoverServices()) {
                    Log.i(TAG, " discover services succeed. ");
                    return;
                }
            }
            onDisconnected();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            // Resets mtu to the request, so a value reduced in an earlier session does not carry
            // over into this one.
            mtu = requestedMtu;
            if (status == BluetoothGatt.GATT_SUCCESS && !isDisconnected) {
                Log.i(TAG, " onServicesDiscovered ");
                for (BluetoothGattService service : gatt.getServices()) {
                    mServices.put(service.getUuid(), service);
                    Log.i(TAG, "service " + service.getUuid().toString());
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        Log.i(TAG, " characteristic " + characteristic.getUuid().toString());
                    }
                }
                // A successful request leads to onMtuChanged, which finishes setup.
                if (!gatt.requestMtu(mtu)) {
                    onDisconnected();
                }
                Log.i(TAG, " request mtu succeed. ");
                return;
            }
            onDisconnected();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            if (status == BluetoothGatt.GATT_SUCCESS && !isDisconnected) {
                Log.i(TAG, " onMtuChange " + mtu);
                this.mtu = mtu - 4;
                // If the service or characteristic is not found, setup goes on without
                // notifications.
                if (notifyServiceUuId != null && notifyCharacteristicUuId != null) {
                    BluetoothGattService service = mServices.get(notifyServiceUuId);
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(notifyCharacteristicUuId);
                        if (characteristic != null) {
                            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                                onDisconnected();
                                Log.i(TAG, " enable notification failed.");
                                return;
                            }
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The descriptor write result is only logged; it does not affect
                            // whether setup completes.
                            Log.i(TAG, " enable notification succeed. " + gatt.writeDescriptor(descriptor));
                        }
                    }
                }
                state = BluetoothProfile.STATE_CONNECTED;
                attemptConnect.set(initAttemptConnect);
                if (mConnectCallback != null) {
                    // onConnected runs on its own thread after 250 ms, outside this monitor.
                    new Thread(() -> {
                        try {
                            Thread.sleep(250);
                            mConnectCallback.onConnected();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
                return;
            }
            onDisconnected();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            // A notification arriving after disconnect() runs the teardown again rather than being
            // delivered.
            if (isDisconnected) {
                onDisconnected();
            } else {
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    if (mReceiveCallback != null) {
                        mReceiveCallback.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
                    }
                } else {
                    onDisconnected();
                }
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (this) {
            // A confirmed write advances the queue; a failed one fails every pending write through
            // onDisconnected.
            if (status == BluetoothGatt.GATT_SUCCESS && !isDisconnected) {
                writeNext();
            } else {
                onDisconnected();
            }
        }
    }

    @Override
    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void setEnableNotifyCharacteristic(UUID serviceUuId, UUID characteristicUuId) {
        this.notifyServiceUuId = serviceUuId;
        this.notifyCharacteristicUuId = characteristicUuId;
    }

    @Override
    public void setConnectCallback(ConnectCallback connectCallback) {
        this.mConnectCallback = connectCallback;
    }

    @Override
    public void setReceiveCallback(ReceiveCallback receiveCallback) {
        this.mReceiveCallback = receiveCallback;
    }

    @Override
    public void setMtu(int mtu) {
        this.mtu = mtu;
        this.requestedMtu = mtu;
    }

    @Override
    public int getMtu() {
        return mtu;
    }

    /**
     * autoConnect is false, and from API 23 the LE transport is forced; the result arrives later
     * through the callbacks.
     */
    private void connectGatt(Context context, BluetoothDevice device){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(context, false, this);
        }
    }

    @Override
    public void connect(Context context, boolean isTryAgain, int connectAttempts, BluetoothDevice device) {

        synchronized (this) {
            if (!enableConnect) return;
            this.initAttemptConnect = connectAttempts;
            this.attemptConnect.set(connectAttempts);
            this.enableConnect = false;
            this.isDisconnected = false;

            if (isTryAgain) {
                // Reconnect each time onDisconnected() notifies, until the attempts run out
                new Thread(() -> {
                    // Each pass makes one attempt and then waits until onDisconnected calls
                    // notify(), or until disconnect() has set isDisconnected.
                    while (!isDisconnected) {
                        synchronized (this) {
                            try {
                                if (!isDisconnected) {
                                    // With connectAttempts 3 the count goes 3, 2, 1, 0 across
                                    // three attempts; the fourth pass finds 0, tears down and
                                    // reports onClose.
                                    if (attemptConnect.get() == 0) {
                                        // disconnect() sets isDisconnected, so the loop would also
                                        // stop on its next check.
                                        disconnect();
                                        if (mConnectCallback != null) {
                                            mConnectCallback.onClose();
                                        }
                                        break;
                                    }

                                    if (mConnectCallback != null) {
                                        mConnectCallback.onConnecting();
                                    }
                                    if (attemptConnect.get() > 0) {
                                        attemptConnect.decrementAndGet();
                                    }
                                    Log.i(TAG, "Connecting...");
                                    connectGatt(context, device);
                                    // wait() releases the monitor so GATT callbacks can run; after
                                    // a full setup the thread stays here until the link drops.
                                    wait();
                                } else {
                                    Log.i(TAG, " isDisconnected true");
                                    break;
                                }
                            } catch (InterruptedException e) {
                                Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                            }
                        }
                    }
                }).start();
            } else {
                if (mConnectCallback != null) {
                    mConnectCallback.onConnecting();
                }
                connectGatt(context, device);
            }
        }
    }

    @Override
    public void disconnect() {
        synchronized (this) {
            // Set before teardown, so the retry thread wakes to a set flag and exits instead of
            // reconnecting.
            isDisconnected = true;
            enableConnect = true;
            onDisconnected();
        }
    }

    private void releaseConnection() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
    }

    /**
     * Returns true only when the stack accepts the write; on every false path the writer's future
     * has already been failed.
     */
    private boolean writeValue(Writer writer) {
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            writer.writeFuture.setThrowable(new RuntimeException("write failed."));
            return false;
        }
        BluetoothGattService bluetoothGattService = mServices.get(writer.serviceUuId);
        if (bluetoothGattService == null) {
            writer.writeFuture
                    .setThrowable(new NullPointerException("Not found the service uuid : " + writer.serviceUuId.toString()));
            return false;
        }

        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(writer.characteristicUuId);
        if (bluetoothGattCharacteristic == null) {
            writer.writeFuture
                    .setThrowable(new NullPointerException("Not found the characteristic uuid : " + writer.characteristicUuId.toString()));
            return false;
        }
        bluetoothGattCharacteristic.setValue(writer.bytes);
        boolean result = mGatt.writeCharacteristic(bluetoothGattCharacteristic);
        Log.i(TAG, " writeValue " + result);
        if (!result) {
            writer.writeFuture.setThrowable(new RuntimeException("write failed."));
        }
        return result;
    }

    /**
     * Called after the head write is confirmed: completes its future with true, then sends the
     * next accepted writer and puts it back at the head as the new write in flight. With [A, B, C]
     * and B refused, A succeeds, B fails, and C is sent and becomes the head.
     */
    private void writeNext() {
        Writer current = writeMessagesQueue.pollFirst();
        if (current != null) {
            current.writeFuture.set(true);
            Writer next = writeMessagesQueue.pollFirst();
            // A refused write has already failed its future; the one behind it is sent instead.
            while (next != null && !writeValue(next)) {
                next = writeMessagesQueue.pollFirst();
            }
            if (next != null) {
                writeMessagesQueue.addFirst(next);
            }
        }
    }

    @Override
    public WriteFuture<Boolean> write(UUID serviceUuid, UUID characteristicUuId, byte[] bytes) {
        synchronized (this) {
            WriteFuture<Boolean> writeFuture = new WriteFuture<>();
            if (isDisconnected) {
                writeFuture.setThrowable(new RuntimeException("write failed."));
            } else {
                Writer writer = new Writer(serviceUuid, characteristicUuId, bytes, writeFuture);
                if (writeMessagesQueue.size() == 0) {
                    if (writeValue(writer)) {
                        writeMessagesQueue.addFirst(writer);
                    }
                } else {
                    writeMessagesQueue.add(writer);
                }
            }
            return writeFuture;
        }
    }

    @Override
    public void read(UUID serviceUuId, UUID characteristicUuId, byte[] bytes) {

    }

    /**
     * One queued write, holding the future that writeNext completes once the stack confirms it.
     */
    public static class Writer {

        private final UUID serviceUuId;
        private final UUID characteristicUuId;
        private final byte[] bytes;
        private final WriteFuture<Boolean> writeFuture;

        public Writer(UUID serviceUuId, UUID characteristicUuId, byte[] bytes,
                      WriteFuture<Boolean> writeFuture) {
            this.serviceUuId = serviceUuId;
            this.characteristicUuId = characteristicUuId;
            this.bytes = bytes;
            this.writeFuture = writeFuture;
        }
    }
}
