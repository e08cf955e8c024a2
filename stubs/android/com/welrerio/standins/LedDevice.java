/*
 * Stand-in for the BLE LED device, built on Robolectric's Bluetooth shadows (runs register
 * AsyncWriteShadowGatt). It advertises the advertising bytes it is given; when HBConnectionImpl
 * calls connectGatt it connects from its own radio thread (or refuses, while unreachable), offers
 * the command service and the OTA service, and answers what the library writes:
 * - command frames, joined with the library's framing: for command c it keeps the payload and
 *   answers with command c + 1, carrying the number of frames it has received and the payload it
 *   kept before this one (empty the first time), in 20-byte notifications;
 * - OTA: step 1 starts an image, step 2's segments are kept by index and acknowledged with it,
 *   step 3 compares the image's CRC with the one sent and answers result 0, or 5 for a mismatch.
 * setCorrupting makes it damage each segment it keeps, as a bad radio link would.
 */
package com.welrerio.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBWriteUtils;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerEncoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;
import com.welrerio.hagallbjarkan.utils.CrcUtils;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LedDevice {

    private static final Map<String, LedDevice> DEVICES = new ConcurrentHashMap<>();
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int NOTIFY_LENGTH = 20;
    public static final int CRC_MISMATCH = 5;

    private final byte[] advertising;
    private final BluetoothDevice device;
    private final int otaHeader;
    private final ExecutorService radio = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "led-device-radio");
        thread.setDaemon(true);
        return thread;
    });
    private final LowerTransportLayerDecoder commandDecoder = new LowerTransportLayerDecoder();
    private final Map<Byte, byte[]> kept = new HashMap<>();
    private final TreeMap<Integer, byte[]> segments = new TreeMap<>();
    private volatile boolean reachable = true;
    private volatile boolean corrupting = false;
    private int framesReceived;
    private volatile byte[] firmware;

    /** A device with this address that advertises these bytes (a scan record, hex as given). */
    public LedDevice(String macAddress, byte[] advertising) {
        this.advertising = advertising;
        this.device = ShadowBluetoothDevice.newInstance(macAddress);
        ZGHBDevice parsed = ZGHBDevice.newDevice(advertising, scanResult());
        this.otaHeader = parsed != null && ZGHBWriteUtils.getWriteVersion(parsed.getBleVersion()) > 0 ? 3 : 2;
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        DEVICES.put(macAddress, this);
    }

    static LedDevice of(String macAddress) {
        return DEVICES.get(macAddress);
    }

    /** While unreachable, each connection attempt fails. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** While corrupting, each OTA segment is kept with its first byte flipped. */
    public void setCorrupting(boolean corrupting) {
        this.corrupting = corrupting;
    }

    /** Holds the radio thread, and so every answer, until gate opens. */
    public void holdRadio(CountDownLatch gate) {
        onRadio(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** The last image whose CRC matched. */
    public byte[] getFirmware() {
        return firmware;
    }

    public ScanResult scanResult() {
        return new ScanResult(device, ScanRecord.parseFromBytes(advertising), -50, SystemClock.elapsedRealtimeNanos());
    }

    /** Delivers one advertisement to every running scan. */
    public void advertise() {
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult());
        }
    }

    void onRadio(Runnable runnable) {
        radio.execute(runnable);
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service(shadow, Service.SERVICE_UUID, Service.WRITE_UUID, Service.READ_UUID));
        shadow.addDiscoverableService(service(shadow, Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, Service.OTA_READ_UUID));
        boolean accept = reachable;
        onRadio(() -> shadow.getGattCallback().onConnectionStateChange(gatt,
                accept ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE,
                accept ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
    }

    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID serviceUuid, UUID writeUuid, UUID notifyUuid) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(writeUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(notifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.allowCharacteristicNotification(notify);
        return service;
    }

    /** Sends value as a notification of the characteristic, on the calling (radio) thread. */
    public void notify(BluetoothGatt gatt, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    void onWrite(BluetoothGatt gatt, UUID characteristicUuid, byte[] value) {
        if (Service.WRITE_UUID.equals(characteristicUuid)) {
            UpperTransportLayer frame = UpperTransportLayer.parse(commandDecoder.append(value));
            if (frame != null) {
                answerCommand(gatt, frame);
            }
        } else if (Service.OTA_WRITE_UUID.equals(characteristicUuid)) {
            answerOta(gatt, value);
        }
    }

    private void answerCommand(BluetoothGatt gatt, UpperTransportLayer frame) {
        framesReceived++;
        byte[] before = kept.getOrDefault(frame.getCommand(), new byte[0]);
        kept.put(frame.getCommand(), frame.getPayload());
        byte[] payload = new byte[before.length + 1];
        payload[0] = (byte) framesReceived;
        System.arraycopy(before, 0, payload, 1, before.length);
        byte[] reply = UpperTransportLayer.createUpper(frame.isEncryption(), true, frame.getSequence(),
                (byte) (frame.getCommand() + 1), payload);
        for (byte[] fragment : LowerTransportLayerEncoder.generator(reply, NOTIFY_LENGTH)) {
            notify(gatt, Service.SERVICE_UUID, Service.READ_UUID, fragment);
        }
    }

    private void answerOta(BluetoothGatt gatt, byte[] frame) {
        int opCode = frame[0] & 0xff;
        byte[] content = new byte[frame.length - otaHeader];
        System.arraycopy(frame, otaHeader, content, 0, content.length);
        byte[] reply;
        if (opCode == 1) {
            segments.clear();
            reply = new byte[]{0, 1, 0};
        } else if (opCode == 2) {
            int index = (content[0] & 0xff) << 8 | (content[1] & 0xff);
            byte[] data = new byte[content.length - 2];
            System.arraycopy(content, 2, data, 0, data.length);
            if (corrupting && data.length > 0) {
                data[0] ^= 0xff;
            }
            segments.put(index, data);
            reply = new byte[]{0, 2, 2, content[0], content[1]};
        } else {
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            segments.values().forEach(image::writeBytes);
            int crc = (content[0] & 0xff) << 24 | (content[1] & 0xff) << 16 | (content[2] & 0xff) << 8 | (content[3] & 0xff);
            boolean match = CrcUtils.generateCRC(image.toByteArray(), 0) == crc;
            if (match) {
                firmware = image.toByteArray();
            }
            reply = new byte[]{(byte) (match ? 0 : CRC_MISMATCH), (byte) opCode, 0};
        }
        notify(gatt, Service.OTA_SERVICE_UUID, Service.OTA_READ_UUID, reply);
    }
}
