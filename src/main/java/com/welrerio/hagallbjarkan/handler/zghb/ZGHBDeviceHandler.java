/*
 * Tracks a whitelist of BLE devices seen in scans, keeps up to CACHE_SIZE live GATT connections to
 * them, and runs every command, OTA transfer, pause and shutdown under one write lock so they
 * never overlap. Scan results enter through onFilter, which turns whitelisted advertisements into
 * ZGHBDevice entries in devices and posts status events. request and write look a device up, reuse
 * or open its connection through fetch, and send a frame carrying a per-MAC sequence number;
 * request then blocks until the matching response command arrives. startOTA drops all cached
 * connections and runs a three-step firmware transfer on its own connection. deviceStatusCheck
 * periodically marks devices without a cached connection offline.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.core.LRUCache;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsule;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ByteUtil;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.hagallbjarkan.utils.CrcUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaObserver;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZGHBDeviceHandler extends BaseHandler {

    private static final String TAG = ZGHBDeviceHandler.class.getName();

    /**
     * Known devices keyed by MAC address. Entries are created or merged in onFilter and looked up
     * by request, write and startOTA.
     */
    private final TimeCapsuleUtils<String, ZGHBDevice> devices = new TimeCapsuleUtils<>(10000);

    /**
     * Whitelist of MAC addresses; onFilter ignores any device not in it. Changed only inside
     * writeLock.
     */
    private final Set<String> macAddresses = new HashSet<>();

    private final static int CACHE_SIZE = 8;

    /**
     * Open command connections keyed by MAC. A MAC being present here is what onFilter and
     * deviceStatusCheck treat as "connected".
     */
    private final LRUCache<String, HBConnection> lruCache = new LRUCache<>(CACHE_SIZE);

    /**
     * Per-MAC frame sequence counters; an entry is dropped when that MAC's connection is evicted
     * from lruCache.
     */
    private final SequenceUtils<String> sequenceUtils = new SequenceUtils<>();

    private final LockUtils lockUtils = new LockUtils();

    /**
     * Set by pause() and cleared by start(); while true, onFilter, request and write all refuse to
     * work.
     */
    private boolean isPause = false;

    /**
     * Posts OTA results onto the main looper so OTACallback always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Context context;

    private boolean isOTA = false;

    /**
     * The list is copied into a set, so duplicate MACs collapse into one entry.
     */
    public ZGHBDeviceHandler(List<String> macList, Context context) {
        macAddresses.addAll(macList);
        this.context = context;
    }

    @Override
    public void onAdd() {
        Log.i(TAG, this.toString() + " onAdd ");
    }

    @Override
    public void onRemove() {
        Log.i(TAG, this.toString() + " onRemove ");
    }

    @Override
    public void onShutdown() {

        // Disconnects every cached connection, reports every known device as OFFLINE, then clears
        // devices and sequence counters. All of this runs under the write lock, so it cannot
        // interleave with a request.
        writeLock(objectObservableEmitter -> {
            lruCache.removeAll((key, value) -> value.disconnect());
            devices.forEachAll((key, capsule) -> {
                ZGHBDevice zghbDevice = capsule.getObj();
                zghbDevice.setStatus(Status.OFFLINE);
                postEvent(zghbDevice);
            });
            devices.clear();
            sequenceUtils.clear();
            objectObservableEmitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object o) {
                Log.i(TAG, toString() + " shutdown. ");
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage());
            }
        });
    }

    public void updateMacList(List<String> macList) {
        this.<Boolean>writeLock(objectObservableEmitter -> {
            List<String> oldList = new ArrayList<>(macAddresses.size());
            oldList.addAll(macAddresses);
            // Diffs the current whitelist against the new one by string equality. MACs only in the
            // new list are added; MACs only in the old list are removed along with their device
            // entry and any cached connection, which is disconnected first.
            CompareUtils.compareList(oldList, macList)
                    .filter((s, s2) -> s.equals(s2))
                    .newList(s -> {
                        macAddresses.add(s);
                        Log.i("updateMacList", this.toString() + " new mac " + s);

                    })
                    .remove(s -> {
                                macAddresses.remove(s);
                                devices.remove(s);
                                HBConnection hbConnection;
                                if ((hbConnection = lruCache.fetch(s)) != null) {
                                    hbConnection.disconnect();
                                    lruCache.remove(s);
                                }
                                Log.i("updateMacList", this.toString() + " remove mac " + s);
                            }
                    )
                    .execute();
            objectObservableEmitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + macList.toString());
            }
        });
    }

    public void addMacAddress(String macAddress) {
        this.<Boolean>writeLock(objectObservableEmitter -> {
            macAddresses.add(macAddress);
            objectObservableEmitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + macAddress);
            }
        });
    }

    public void removeMacAddress(String macAddress) {
        this.<Boolean>writeLock(objectObservableEmitter -> {
            // Besides leaving the whitelist, the device entry is dropped and an open connection is
            // closed, so later requests to this MAC fail with "Not found device.".
            macAddresses.remove(macAddress);
            devices.remove(macAddress);
            HBConnection hbConnection;
            if ((hbConnection = lruCache.fetch(macAddress)) != null) {
                hbConnection.disconnect();
                lruCache.remove(macAddress);
            }
            objectObservableEmitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "remove mac address succeed : " + macAddress);
            }
        });
    }

    @Override
    public boolean onFilter(byte[] bytes, ScanResult result) {
        // Paused handlers claim no scan results. Results whose bytes do not parse into a
        // ZGHBDevice are rejected as well.
        if (isPause())
            return false;
        ZGHBDevice device = ZGHBDevice.newDevice(bytes, result);
        if (device == null) {
            return false;
        } else {
            return lockUtils.writeTryLock(() -> {
                Log.i(TAG, " device " + device.toString() + " mac " + device.getMacAddress());
                // Returning false lets a non-whitelisted advertisement pass to other handlers;
                // true claims it.
                if (!macAddresses.contains(device.getMacAddress())) {
                    return false;
                }
                // Devices with a cached connection are skipped so the CONNECTED or DISCONNECT
                // status set by ConnectCallbackImpl is not overwritten with ONLINE. putAndUpdate
                // uses get() to insert the new device when the MAC is absent, and accept() to
                // merge the fresh scan into the existing entry. The posted object is whichever one
                // ends up stored.
                if (!lruCache.contain(device.getMacAddress())) {
                    device.setStatus(Status.ONLINE);
                    ZGHBDevice stored = devices.putAndUpdate(device.getMacAddress(), new CapsuleConsumer<ZGHBDevice>() {
                        @Override
                        public ZGHBDevice get() {
                            return device;
                        }

                        @Override
                        public void accept(ZGHBDevice zghbDevice) {
                            zghbDevice.setZGHBDevice(device);
                        }
                    });
                    postEvent(stored);
                }
                return true;
            }, true);
        }
    }

    /**
     * Returns the cached connection for the device, or opens one. A new connection enables
     * notifications on the command read characteristic, then blocks up to 15000 ms in syncConnect.
     * On failure it disconnects, calls onClose to release the waiter and drop any cache entry,
     * detaches the callback and returns null. Callers are request and write, which already hold
     * the write lock.
     */
    private HBConnection fetch(ZGHBDevice device, ReceiveCallback receiveCallback) {
        HBConnection hbConnection = lruCache.fetch(device.getMacAddress());
        if (hbConnection == null) {
            hbConnection = new HBConnectionImpl();
            hbConnection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
            hbConnection.setReceiveCallback(receiveCallback);
            ConnectCallbackImpl connectCallback = new ConnectCallbackImpl(device, this, lruCache);
            hbConnection.setConnectCallback(connectCallback);
            hbConnection.connect(context, true, 1, device.getResult().getDevice());
            if (!connectCallback.syncConnect()) {
                hbConnection.disconnect();
                connectCallback.onClose();
                hbConnection.setConnectCallback(null);
                return null;
            } else {
                try {
                    // A 50 ms pause after a successful connect, before the first frame is written.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Caching the connection may push out the least recently used one. The eviction
            // listener refreshes that device's entry in devices if its connection is still up,
            // disconnects it, and forgets its sequence counter, so the next connection to it
            // starts a new sequence.
            lruCache.cache(device.getMacAddress(), hbConnection, (key, value) -> {
                if (value.isConnected())
                    devices.refresh(key);
                value.disconnect();
                sequenceUtils.removeByteSeq(key);
            });
        }
        return hbConnection;
    }

    public Observable<byte[]> request(String macAddress,
                                      final byte cmd, final byte responseCmd,
                                      byte[] payload) {
        return request(macAddress, cmd, responseCmd, payload, false);
    }

    /**
     * Sends cmd and waits for the reply tagged responseCmd. Shutdown, pause, an unknown MAC or a
     * failed connection are reported through onError. writeLock completes the emitter afterwards,
     * so a success yields one byte array and then completion.
     */
    public Observable<byte[]> request(String macAddress,
                                      final byte cmd, final byte responseCmd,
                                      byte[] payload,
                                      boolean isEncryption) {
        return writeLock(emitter -> {
            if (handlerStatus == HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown."));
                return;
            }
            if (isPause()) {
                emitter.onError(new RuntimeException("The handler has paused."));
                return;
            }

            ZGHBDevice device = devices.fetch(macAddress);

            if (device == null) {
                emitter.onError(new RuntimeException("Not found device."));
                return;
            }
            HBConnection hbConnection = fetch(device, new ZGHBReceiveCallback(device, this));
            if (hbConnection == null) {
                emitter.onError(new RuntimeException("write failed."));
            } else {
                Subscriber receiveCall = null;
                try {
                    ResultFuture<byte[]> resultFuture = new ResultFuture<>();
                    // Subscribers receive responseCmd notifications from any device, so only
                    // replies from this device fill the future.
                    receiveCall = (type, o, device1) -> {
                        Log.i(TAG, ConvertUtil.byte2HexStr((byte[]) o, ((byte[]) o).length));

                        // 找正确的设备
                        if (device1.equals(device)) {
                            resultFuture.setValue((byte[]) o);
                        }
                    };
                    // The subscription is made before writing, so a reply that arrives before
                    // getValue starts waiting is still captured.
                    subscribe(responseCmd, receiveCall);
                    if (!ZGHBWriteUtils.write(
                            sequenceUtils.nextByteSeq(macAddress),
                            cmd,
                            payload,
                            hbConnection,
                            isEncryption,
                            ZGHBWriteUtils.getWriteVersion(device.getBleVersion()))) {
                        // A failed write is stored as the future's throwable, so getValue below
                        // throws it right away instead of waiting out the timeout.
                        resultFuture.setThrowable(new RuntimeException("write failed."));
                    }
                    // Blocks up to 5000 ms. A timeout or stored failure throws and is emitted as
                    // an error by the catch; the finally always removes the subscriber.
                    byte[] response = resultFuture.getValue(5000);
                    emitter.onNext(response);
                } catch (Throwable e) {
                    emitter.onError(e);
                } finally {
                    if (receiveCall != null)
                        unSubscribe(receiveCall);
                }
            }
        });
    }

    public Observable<Boolean> write(String macAddress, final byte cmd, byte[] payload) {
        return write(macAddress, cmd, payload, false);
    }

    /**
     * Same checks as request, but emits only whether the frame was written, without waiting for
     * any reply.
     */
    public Observable<Boolean> write(String macAddress, final byte cmd, byte[] payload, boolean isEncryption) {
        return writeLock(emitter -> {
            if (handlerStatus == HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown."));
                return;
            }
            if (isPause()) {
                emitter.onError(new RuntimeException("The handler has paused."));
                return;
            }
            ZGHBDevice device = devices.fetch(macAddress);
            if (device == null) {
                emitter.onError(new RuntimeException("Not found device."));
                return;
            }
            HBConnection hbConnection = fetch(device, new ZGHBReceiveCallback(device, this));
            if (hbConnection == null) {
                emitter.onError(new RuntimeException("write failed."));
            } else {
                emitter.onNext(ZGHBWriteUtils.write(
                        sequenceUtils.nextByteSeq(macAddress),
                        cmd, payload,
                        hbConnection,
                        isEncryption,
                        ZGHBWriteUtils.getWriteVersion(device.getBleVersion())));
            }
        });
    }

    /**
     * Ends an OTA run: the OTA connection is closed and the callback is posted to the main thread.
     */
    private void onFailed(HBConnection connection, OTACallback callback, OTAException t) {
        connection.disconnect();
        mHandler.post(() -> callback.onFailed(t));
        isOTA = false;
    }

    private void onComplete(HBConnection connection, OTACallback callback) {
        connection.disconnect();
        mHandler.post(callback::onComplete);
        isOTA = false;
    }

    /**
     * Opens a separate, uncached connection with notifications on the OTA characteristic.
     * getValue() has no timeout here, so this blocks until onConnected yields true or onClose
     * yields false; any throwable yields null.
     */
    private HBConnection connect(ZGHBDevice device) {
        ResultFuture<Boolean> resultFuture = new ResultFuture<>();
        HBConnection hbConnection = new HBConnectionImpl();
        hbConnection.setEnableNotifyCharacteristic(
                Service.OTA_SERVICE_UUID,
                Service.OTA_READ_UUID);
        hbConnection.setConnectCallback(new ConnectCallback() {
            @Override
            public void onConnecting() {
                Log.i(TAG, "onConnecting");
            }

            @Override
            public void onConnected() {
                Log.i(TAG, "onConnected");
                resultFuture.setValue(true);
            }

            @Override
            public void onDisconnected() {
                Log.i(TAG, "onDisconnected");
            }

            @Override
            public void onClose() {
                Log.i(TAG, "onClose");
                resultFuture.setValue(false);
            }
        });
        try {
            hbConnection.connect(
                    context,
                    true,
                    2,
                    device.getResult().getDevice());
            return !resultFuture.getValue() ? null : hbConnection;
        } catch (Throwable throwable) {
            Log.e(TAG, throwable.getMessage());
            return null;
        }
    }

    /**
     * OTA step 1 sends command 1. The payload is one byte holding version when version is
     * positive, otherwise none. Waits 5000 ms for the reply and passes on its ok flag.
     */
    private boolean stepOne(ZGOTAReceiveCallback callback, HBConnection connection, int version) throws Throwable {
        ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
        callback.setResultFuture(resultFuture);
        if (!ZGHBWriteUtils.writeOTA(1, version > 0 ? new byte[]{(byte) version} : null, connection, version)) {
            return false;
        }
        OTAResponse response = resultFuture.getValue(5000);
        return response.isOk();
    }

    /**
     * Streams the image in chunks of transport max length minus 4 bytes, each preceded by a 2-byte
     * big-endian segment index. Example: 1000 bytes with maxData 236 gives 1000/236 = 4 remainder
     * 56, so maxSeg is 5, factor is 20, and the last chunk carries 56 data bytes in a 58-byte
     * packet. Returns true once the device acknowledges the last segment. A false write, exhausted
     * retries or a malformed ack return false; a non-ok ack throws OTAException.
     */
    private boolean stepTwo(ZGOTAReceiveCallback callback, HBConnection connection, OTACallback otaCallback, byte[] fullBytes, int version) throws Throwable {
        int maxData = ZGHBWriteUtils.getTransportMaxLength(connection, version) - 4;
        int maxSeg;
        if (fullBytes.length % maxData == 0) {
            maxSeg = fullBytes.length / maxData;
        } else {
            maxSeg = fullBytes.length / maxData + 1;
        }
        float factor = 100 / (float) maxSeg;
        Log.i(TAG, "maxSeg " + maxSeg + " factor " + factor);

        int packageIndex = 0;
        try {
            do {
                byte[] packet;
                // Only the final segment is shorter, holding the remaining bytes after
                // packageIndex * maxData.
                if (packageIndex == maxSeg - 1) {
                    packet = new byte[fullBytes.length - (packageIndex * maxData) + 2];
                    Log.i(TAG, "last length " + (fullBytes.length - (packageIndex * maxData)));
                    System.arraycopy(fullBytes, packageIndex * maxData, packet, 2, fullBytes.length - (packageIndex * maxData));
                } else {
                    packet = new byte[maxData + 2];
                    System.arraycopy(fullBytes, packageIndex * maxData, packet, 2, maxData);
                }
                packet[0] = (byte) ((packageIndex & 0xff00) >> 8 & 0xff);
                packet[1] = (byte) (packageIndex & 0x00ff);
                OTAResponse stepTwoResponse = null;
                int timeOutRetry = 0;
                int maxRetry = 10;
                // Each segment gets up to 10 attempts with a fresh future and a 3000 ms wait. On
                // success timeOutRetry jumps to the limit to leave the loop. A RuntimeException,
                // such as a timeout, counts as one retry. After 10 failures stepTwoResponse stays
                // null and the method returns false.
                while (timeOutRetry < maxRetry) {
                    try {
                        ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
                        callback.setResultFuture(resultFuture);
                        Log.i(TAG, " b " + ConvertUtil.byte2HexStr(packet, packet.length));
                        if (!ZGHBWriteUtils.writeOTA(2, packet, connection, version)) {
                            return false;
                        }

                        stepTwoResponse = resultFuture.getValue(3000);
                        timeOutRetry = maxRetry;
                    } catch (RuntimeException throwable) {
                        timeOutRetry++;
                        Log.e(TAG, "time out retry");
                    }
                }


                if (stepTwoResponse == null)
                    return false;
                Log.i(TAG, "stepTwoResponse: " + stepTwoResponse);
                if (!stepTwoResponse.isOk()) {
                    // Carries the device's result code; startOTA passes it to the callback
                    // unchanged.
                    throw new OTAException(stepTwoResponse.getResultCode());
                }
                byte[] payload = stepTwoResponse.getPayload();
                if (payload == null || payload.length < 2)
                    return false;

                // The ack payload's first two bytes are the big-endian index of the segment the
                // device accepted. An index at or beyond maxSeg is treated as failure.
                int recSeq = (payload[0] & 0xff) << 8 | ((payload[1] & 0xff));
                if (recSeq >= maxSeg)
                    return false;
                // Progress is recSeq times factor, so with 5 segments the last ack reports 80.
                // Completion is signalled separately by onComplete.
                otaCallback.onProgress((int) (recSeq * factor));
                Log.i(TAG, "recSeq " + recSeq);
                if (recSeq == maxSeg - 1) {
                    return true;
                }
                // continue after the last segment the device acknowledged
                packageIndex = recSeq + 1;
            } while (true);
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
            throw e;
        }
    }

    /**
     * OTA step 3 sends command 3 with the CRC of the whole image from CrcUtils.generateCRC,
     * converted by ByteUtil.toBytes. Returns null if the write fails, otherwise the device's
     * response after waiting up to 5000 ms.
     */
    private OTAResponse stepThree(ZGOTAReceiveCallback callback, HBConnection connection, byte[] fullBytes, int version) throws Throwable {
        ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
        callback.setResultFuture(resultFuture);
        int crc = CrcUtils.generateCRC(fullBytes, 0);
        byte[] toBytes = ByteUtil.toBytes(crc);
        Log.i(TAG, " crc " + crc + " crc hex " + ConvertUtil.byte2HexStr(toBytes, toBytes.length));
        if (!ZGHBWriteUtils.writeOTA(3, toBytes, connection, version)) {
            return null;
        }
        OTAResponse value = resultFuture.getValue(5000);
        Log.i(TAG, " response " + value.toString());
        return value;
    }

    /**
     * Runs the whole update on a new thread while holding the write lock, so no request, write or
     * scan filtering through writeLock runs meanwhile. Every outcome reaches otaCallback on the
     * main thread.
     */
    public void startOTA(String macAddress, byte[] fullBytes, OTACallback otaCallback) {
        Thread thread = new Thread(() -> {
            lockUtils.writeLock(() -> {
                ZGHBDevice device = devices.fetch(macAddress);
                if (device == null) {
                    mHandler.post(() -> otaCallback.onFailed(new RuntimeException("Not found device.")));
                    return;
                }
                isOTA = true;
                // Every cached command connection is removed and disconnected before the OTA
                // connection is opened.
                lruCache.removeAll((key, value) -> value.disconnect());
                HBConnection hbConnection = connect(device);
                // No connection was opened, so there is nothing to close and the failure is posted
                // directly.
                if (hbConnection == null) {
                    Log.i(TAG, "hbConnection");
                    mHandler.post(() -> otaCallback.onFailed(OTAException.DISCONNECT));
                    return;
                }

                try {
                    // The write version comes from the device's BLE version and is used for every
                    // OTA frame and the step 1 payload.
                    int version = ZGHBWriteUtils.getWriteVersion(device.getBleVersion());
                    ZGOTAReceiveCallback callback = new ZGOTAReceiveCallback();
                    hbConnection.setReceiveCallback(callback);
                    Log.i(TAG, " start step one ");
                    if (!stepOne(callback, hbConnection, version)) {
                        onFailed(hbConnection, otaCallback, OTAException.STEP_ONE_FAILED);
                        Log.i(TAG, "step one failed");
                        return;
                    }

                    Log.i(TAG, " start step two ");
                    try {
                        // OTAException from a non-ok ack keeps its own code; any other exception
                        // from step two is reported as STEP_TWO_FAILED.
                        if (!stepTwo(callback, hbConnection, otaCallback, fullBytes, version)) {
                            Log.i(TAG, "step two failed");
                            onFailed(hbConnection, otaCallback, OTAException.STEP_TWO_FAILED);
                            return;
                        }
                    } catch (Exception stepTwoFailed) {
                        Log.i(TAG, "step two failed");
                        if (stepTwoFailed instanceof OTAException) {
                            onFailed(hbConnection, otaCallback, (OTAException) stepTwoFailed);
                        } else {
                            onFailed(hbConnection, otaCallback, OTAException.STEP_TWO_FAILED);
                        }
                        return;
                    }

                    Log.i(TAG, " start step three ");
                    OTAResponse response = stepThree(callback, hbConnection, fullBytes, version);
                    if (response == null || !response.isOk()) {
                        onFailed(hbConnection, otaCallback, response == null ? OTAException.STEP_THREE_FAILED : new OTAException(response.getResultCode()));
                        Log.i(TAG, "step three failed");
                        return;
                    }
                    onComplete(hbConnection, otaCallback);
                } catch (Throwable throwable) {
                    Log.i(TAG, throwable.getMessage());
                    onFailed(hbConnection, otaCallback, OTAException.DISCONNECT);
                }
            });
        });
        thread.start();
    }


    /**
     * Runs every 10000 ms as declared by the annotation. Any device without a cached connection is
     * set OFFLINE, and every device's status is posted. A device still advertising is set back to
     * ONLINE by its next scan in onFilter.
     */
    @PeriodCheck(milliseconds = 10000)
    public void deviceStatusCheck() {
        devices.forEach(new TimeCapsuleUtils.Forcible<String, ZGHBDevice>() {
            @Override
            public void forEach(String s, TimeCapsule<ZGHBDevice> capsule) {
                if (!lruCache.contain(s)) {
                    capsule.getObj().setStatus(Status.OFFLINE);
                }
                postEvent(capsule.getObj());
            }
        });
    }

    /**
     * Wraps a block in an Observable that, when subscribed, runs it under lockUtils' write lock.
     * The emitter is completed in finally, even if the block emitted nothing or threw.
     */
    private <T> Observable<T> writeLock(final Consumer<ObservableEmitter<T>> emitterConsumer) {
        return RxJavaUtils.create(emitter -> {
            lockUtils.writeLock(() -> {
                try {
                    emitterConsumer.accept(emitter);
                } finally {
                    emitter.onComplete();
                }
            });
        });
    }

    public boolean isPause() {
        return isPause;
    }

    /**
     * Sets the pause flag and closes all cached connections. Known devices and the whitelist are
     * kept, so start() resumes without rescanning setup.
     */
    public void pause() {
        writeLock(objectObservableEmitter -> {
            isPause = true;
            lruCache.removeAll((key, value) -> value.disconnect());
            objectObservableEmitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object o) {
                Log.i(TAG, "ZGHBDeviceHandler pause.");
            }
        });
    }

    /**
     * Only clears the pause flag; connections are reopened lazily by the next request or write.
     */
    public void start() {
        writeLock(objectObservableEmitter -> {
            isPause = false;
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object o) {
                Log.i(TAG, "ZGHBDeviceHandler start.");
            }
        });
    }


    /**
     * Turns asynchronous connection events into a blocking result for fetch through a one-shot
     * future. onConnected completes it with true and posts CONNECTED; onClose completes it with
     * false. onClose also removes the MAC from the shared cache so the next request opens a new
     * connection.
     */
    public static class ConnectCallbackImpl implements ConnectCallback {

        private final ResultFuture<Boolean> future = new ResultFuture<>();

        private final ZGHBDevice device;

        private final BaseHandler baseHandler;

        private final LRUCache<String, HBConnection> lruCache;

        public ConnectCallbackImpl(ZGHBDevice device, BaseHandler baseHandler, LRUCache<String, HBConnection> lruCache) {
            this.device = device;
            this.baseHandler = baseHandler;
            this.lruCache = lruCache;
        }

        @Override
        public void onConnecting() {
            Log.i(TAG, "onConnecting..." + device.getMacAddress());
        }

        @Override
        public void onConnected() {
            future.setValue(true);
            device.setStatus(Status.CONNECTED);
            baseHandler.postEvent(device);
            Log.i(TAG, "onConnected." + device.getMacAddress());
        }

        @Override
        public void onDisconnected() {
            device.setStatus(Status.DISCONNECT);
            baseHandler.postEvent(device);
            Log.i(TAG, "onDisconnected." + device.getMacAddress());
        }

        @Override
        public void onClose() {
            future.setValue(false);
            lruCache.remove(device.getMacAddress());
            Log.i(TAG, "onClose");
        }

        /**
         * A timeOut of 0 waits with no limit. Any throwable, including a timeout, is reported as
         * false.
         */
        public boolean syncConnect(int timeOut) {
            try {
                if (timeOut == 0)
                    return future.getValue();
                return future.getValue(timeOut);
            } catch (Throwable throwable) {
                Log.i(TAG, " throwable " + throwable.getMessage());
                return false;
            }
        }

        /**
         * Defaults to a 15000 ms wait, the limit fetch relies on.
         */
        public boolean syncConnect() {
            return syncConnect(15000);
        }
    }

}
