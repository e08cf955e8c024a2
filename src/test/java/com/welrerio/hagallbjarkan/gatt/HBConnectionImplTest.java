/*
 * Drives HBConnectionImpl against an LedDevice through AsyncWriteShadowGatt, collecting connection
 * events and notifications in blocking queues that the callbacks fill. The first test connects,
 * checks that notifications are enabled and the MTU, sends a frame in three fragments and decodes
 * the device's reply. It then shows a refused write failing alone within a held queue, and a
 * disconnect failing every pending write. The second test makes the device unreachable and checks
 * that connecting stops after the given number of attempts.
 */
package com.welrerio.hagallbjarkan.gatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerEncoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;
import com.welrerio.standins.AsyncWriteShadowGatt;
import com.welrerio.standins.LedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncWriteShadowGatt.class)
public class HBConnectionImplTest {

    private static final String MAC = "A1:B2:C3:D4:E5:F6";

    /**
     * Callbacks arrive on other threads, so the test reads them through blocking queues with
     * timeouts.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final HBConnectionImpl connection = new HBConnectionImpl();

    private void listen() {
        connection.setConnectCallback(new ConnectCallback() {
            @Override
            public void onConnecting() {
                events.add("connecting");
            }

            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }

            @Override
            public void onClose() {
                events.add("close");
            }
        });
        connection.setReceiveCallback(new ReceiveCallback() {
            @Override
            public void onCharacteristicChanged(UUID uuid, byte[] value) {
                received.add(value);
            }

            @Override
            public void onCharacteristicRead(UUID uuid, byte[] value) {
            }
        });
    }

    private String nextEvent() throws InterruptedException {
        // Gives null after five seconds, so a missing event fails the next assertion instead of
        // hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsWritesInOrderReceivesAndDisconnects() throws Exception {
        LedDevice device = new LedDevice(MAC, new byte[0]);
        BluetoothDevice bluetoothDevice = device.scanResult().getDevice();
        listen();
        // Registered before connect; once connected, the characteristic's first descriptor must
        // hold ENABLE_NOTIFICATION_VALUE.
        connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
        // The 3 is the number of attempts, as the second test's count of 2 shows.
        connection.connect(RuntimeEnvironment.getApplication(), true, 3, bluetoothDevice);
        assertEquals("connecting", nextEvent());
        assertEquals("connected", nextEvent());
        assertTrue(connection.isConnected());
        assertEquals(252, connection.getMtu());
        BluetoothGatt gatt = shadowOf(bluetoothDevice).getBluetoothGatts().get(0);
        BluetoothGattDescriptor configuration = gatt.getService(Service.SERVICE_UUID).getCharacteristic(Service.READ_UUID)
                .getDescriptors().get(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, configuration.getValue());

        // A frame in three fragments: the device joins them only when they arrive in order.
        byte[] frame = UpperTransportLayer.createUpper(false, false, (byte) 7, (byte) 0x10, new byte[30]);
        List<byte[]> fragments = LowerTransportLayerEncoder.generator(frame, 14);
        assertEquals(3, fragments.size());
        List<HBConnection.WriteFuture<Boolean>> futures = new java.util.ArrayList<>();
        for (byte[] fragment : fragments) {
            // write returns a future at once, so all three fragments are queued before any of them
            // is awaited.
            futures.add(connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, fragment));
        }
        for (HBConnection.WriteFuture<Boolean> future : futures) {
            assertEquals(Boolean.TRUE, future.join());
        }
        LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
        byte[] reply = null;
        while (reply == null) {
            // The decoder returns null until the fragments it has been given make a whole frame.
            reply = decoder.append(received.poll(5, TimeUnit.SECONDS));
        }
        UpperTransportLayer answer = UpperTransportLayer.parse(reply);
        // The device answers command 0x10 with 0x11 under the same sequence number 7.
        assertEquals(0x11, answer.getCommand());
        assertEquals(7, answer.getSequence());

        // A queued write that is refused fails alone; the writes behind it still go out in order.
        CountDownLatch radio = new CountDownLatch(1);
        // Holds the device's radio until the latch opens, so the four writes below wait in the
        // queue together.
        device.holdRadio(radio);
        futures.clear();
        futures.add(connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, fragments.get(0)));
        // A random characteristic UUID that the service lacks, so this write is refused and its
        // future yields null.
        HBConnection.WriteFuture<Boolean> refused = connection.write(Service.SERVICE_UUID, UUID.randomUUID(), fragments.get(1));
        futures.add(connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, fragments.get(1)));
        futures.add(connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, fragments.get(2)));
        radio.countDown();
        // The resent fragments bring a new reply, which arrives as notifications once the radio is
        // released.
        byte[] fragment = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(fragment);
        assertNull(refused.join());
        for (HBConnection.WriteFuture<Boolean> future : futures) {
            assertEquals(Boolean.TRUE, future.join());
        }
        // The first notification was taken above to check that one arrived, so it goes into the
        // decoder before the rest.
        reply = decoder.append(fragment);
        while (reply == null) {
            reply = decoder.append(received.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(7, UpperTransportLayer.parse(reply).getSequence());

        CountDownLatch gate = new CountDownLatch(1);
        device.holdRadio(gate);
        HBConnection.WriteFuture<Boolean> inFlight = connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, fragments.get(0));
        HBConnection.WriteFuture<Boolean> queued = connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, fragments.get(1));
        // Disconnect while one write is in flight and one is queued: both futures yield null, and
        // so does any later write.
        connection.disconnect();
        gate.countDown();
        assertNull(inFlight.join());
        assertNull(queued.join());
        assertNull(connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, fragments.get(0)).join());
        // Disconnect ends with the disconnected event and the gatt closed.
        assertEquals("disconnected", nextEvent());
        assertFalse(connection.isConnected());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void connectingGivesUpWhenTheAttemptsRunOut() throws Exception {
        // Disconnect on a connection that never connected must return without error.
        new HBConnectionImpl().disconnect();
        LedDevice device = new LedDevice(MAC, new byte[0]);
        // Every connection attempt to this device fails.
        device.setReachable(false);
        listen();
        connection.connect(RuntimeEnvironment.getApplication(), true, 2, device.scanResult().getDevice());
        // Each of the 2 attempts reports connecting, then disconnected.
        for (int attempt = 0; attempt < 2; attempt++) {
            assertEquals("connecting", nextEvent());
            assertEquals("disconnected", nextEvent());
        }
        // After the last attempt there is one more disconnected, then close.
        assertEquals("disconnected", nextEvent());
        assertEquals("close", nextEvent());
        assertFalse(connection.isConnected());
    }
}
