/*
 * Robolectric tests drive ZGHBDeviceHandler through a Hagallbjarkan instance while LedDevice
 * objects advertise over the shadowed Bluetooth stack. Every status event is queued as "MAC
 * STATUS", and nextEvent waits for the next one. A second handler claims every scan result it is
 * offered, so its list shows which addresses the ZGHB handler let through. The tests cover online
 * and offline tracking, request and write over one GATT connection, pause and start, whitelist
 * changes, and OTA progress and failure reports.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.welrerio.hagallbjarkan.Advertising;
import com.welrerio.hagallbjarkan.Hagallbjarkan;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.standins.AsyncWriteShadowGatt;
import com.welrerio.standins.LedDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * With AsyncWriteShadowGatt, a characteristic write returns at once and is acknowledged later on
 * the device's radio thread, so the handler sees the same asynchronous order as on real hardware.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncWriteShadowGatt.class)
public class ZGHBDeviceHandlerTest {

    private static final String MAC = "A1:B2:C3:D4:E5:F6";
    private static final String OTHER_MAC = "11:22:33:44:55:66";

    /**
     * Filled by the event listener and drained by nextEvent, so tests read events in arrival
     * order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Synchronized because the filter callback may run on another thread than the test's
     * assertions.
     */
    private final List<String> claimedByOthers = Collections.synchronizedList(new ArrayList<>());
    private Hagallbjarkan hagallbjarkan;
    private ZGHBDeviceHandler handler;
    private LedDevice device;

    @Before
    public void setUp() {
        hagallbjarkan = new Hagallbjarkan(RuntimeEnvironment.getApplication());
        hagallbjarkan.setEventListener(event -> events.add(event.getMacAddress() + " " + event.isStatus()));
        handler = new ZGHBDeviceHandler(Collections.singletonList(MAC), RuntimeEnvironment.getApplication());
        hagallbjarkan.addHandler(handler);
        hagallbjarkan.addHandler(new BaseHandler() {
            @Override
            public void onAdd() {
            }

            @Override
            public void onRemove() {
            }

            @Override
            public void onShutdown() {
            }

            @Override
            public boolean onFilter(byte[] bytes, ScanResult result) {
                // List.add always returns true, so this handler claims every result it receives,
                // and the list records each address the ZGHB handler did not take.
                return claimedByOthers.add(result.getDevice().getAddress());
            }
        });
        device = new LedDevice(MAC, Advertising.manufacturerOnly(MAC, 5));
    }

    @After
    public void tearDown() {
        hagallbjarkan.shutdown();
    }

    /**
     * Returns null after 15 seconds with no event, so a missing event fails the assertion instead
     * of hanging the test.
     */
    private String nextEvent() throws InterruptedException {
        return events.poll(15, TimeUnit.SECONDS);
    }

    /**
     * blockingFirst surfaces the observable's error as a RuntimeException; its message is compared
     * with the handler's error text.
     */
    private static String failure(io.reactivex.rxjava3.core.Observable<?> observable) {
        return assertThrows(RuntimeException.class, observable::blockingFirst).getMessage();
    }

    @Test
    public void tracksWhitelistedDevicesUntilShutdown() throws Exception {
        device.advertise();
        assertEquals(MAC + " ONLINE", nextEvent());
        // OTHER_MAC is not whitelisted, so only the catch-all handler should see it.
        new LedDevice(OTHER_MAC, Advertising.manufacturerOnly(OTHER_MAC, 5)).advertise();
        assertEquals(Collections.singletonList(OTHER_MAC), claimedByOthers);

        // MAC stops advertising, so this relies on the handler's offline timeout falling within
        // the 15-second wait.
        assertEquals(MAC + " OFFLINE", nextEvent());
        device.advertise();
        assertEquals(MAC + " ONLINE", nextEvent());
        // Shutdown reports each tracked device OFFLINE and makes later requests fail; tearDown
        // then calls shutdown a second time.
        hagallbjarkan.shutdown();
        assertEquals(MAC + " OFFLINE", nextEvent());
        assertEquals("handler shutdown.", failure(handler.request(MAC, (byte) 0x10, (byte) 0x11, new byte[0])));
    }

    @Test
    public void requestReturnsTheReplyAndWriteSendsOverOneConnection() throws Exception {
        device.advertise();
        assertEquals(MAC + " ONLINE", nextEvent());
        byte[] first = handler.request(MAC, (byte) 0x10, (byte) 0x11, new byte[]{7, 8, 9}).blockingFirst();
        // CONNECTED arrives only after the first request, so the connection is opened on demand
        // rather than when the device is discovered.
        assertEquals(MAC + " CONNECTED", nextEvent());
        assertArrayEquals(new byte[]{1}, first);
        byte[] second = handler.request(MAC, (byte) 0x10, (byte) 0x11, new byte[40]).blockingFirst();
        // The second reply differs from the first, so the device answered both requests within one
        // session.
        assertArrayEquals(new byte[]{2, 7, 8, 9}, second);
        assertTrue(handler.write(MAC, (byte) 0x20, new byte[]{1}).blockingFirst());
        // A single BluetoothGatt for the device shows that both requests and the write reused one
        // connection.
        assertEquals(1, shadowOf(device.scanResult().getDevice()).getBluetoothGatts().size());
        // No CONNECTED, OFFLINE or other event was sent for the later calls.
        assertNull(events.poll());
    }

    @Test
    public void requestRefusesUnknownDevicesAndWorkWhilePaused() throws Exception {
        // Before any advertisement, the handler has no entry for MAC.
        assertEquals("Not found device.", failure(handler.request(MAC, (byte) 0x10, (byte) 0x11, new byte[0])));
        device.advertise();
        assertEquals(MAC + " ONLINE", nextEvent());
        handler.pause();
        assertEquals("The handler has paused.", failure(handler.request(MAC, (byte) 0x10, (byte) 0x11, new byte[0])));
        assertEquals("The handler has paused.", failure(handler.write(MAC, (byte) 0x20, new byte[0])));
        // While paused the handler does not claim MAC, so the scan result falls through to the
        // catch-all handler.
        device.advertise();
        assertEquals(Collections.singletonList(MAC), claimedByOthers);
        handler.start();
        // After start, the device learned before the pause is still known without a new
        // advertisement.
        assertArrayEquals(new byte[]{1}, handler.request(MAC, (byte) 0x10, (byte) 0x11, new byte[0]).blockingFirst());
    }

    @Test
    public void updateMacListAddsAndDropsDevices() throws Exception {
        device.advertise();
        assertEquals(MAC + " ONLINE", nextEvent());
        // The list is replaced, and MAC is dropped at once even though it was online.
        handler.updateMacList(Collections.singletonList(OTHER_MAC));
        assertEquals("Not found device.", failure(handler.request(MAC, (byte) 0x10, (byte) 0x11, new byte[0])));
        new LedDevice(OTHER_MAC, Advertising.manufacturerOnly(OTHER_MAC, 5)).advertise();
        assertEquals(OTHER_MAC + " ONLINE", nextEvent());
        handler.removeMacAddress(OTHER_MAC);
        // Adding MAC back makes its next advertisement report ONLINE again.
        handler.addMacAddress(MAC);
        device.advertise();
        assertEquals(MAC + " ONLINE", nextEvent());
    }

    /**
     * Records each progress value, then "complete", a failure code or a failure message. The loop
     * idles the main looper so callbacks posted there can run, and it stops when the last entry is
     * not all digits or after 20 seconds.
     */
    private List<String> runOta(String mac, byte[] image) throws InterruptedException {
        List<String> course = new ArrayList<>();
        handler.startOTA(mac, image, new OTACallback() {
            @Override
            public void onProgress(int progress) {
                course.add(String.valueOf(progress));
            }

            @Override
            public void onComplete() {
                course.add("complete");
            }

            @Override
            public void onFailed(Exception e) {
                // An OTAException is shown by its code; any other exception is shown by its
                // message.
                course.add(e instanceof OTAException ? "code " + ((OTAException) e).getCode() : e.getMessage());
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (course.isEmpty() || course.get(course.size() - 1).matches("\\d+"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return course;
    }

    @Test
    public void otaSendsTheImageInThreeSteps() throws Exception {
        device = new LedDevice(MAC, Advertising.manufacturerOnly(MAC, 7));
        device.advertise();
        assertEquals(MAC + " ONLINE", nextEvent());
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            // Varied bytes make a lost, repeated or reordered segment show up in the stored
            // firmware.
            image[i] = (byte) (i * 7);
        }
        // 1000 bytes in segments of 252 - 3 - 4 = 245 bytes: five segments of 20 points each.
        assertEquals(List.of("0", "20", "40", "60", "80", "complete"), runOta(MAC, image));
        // The device stored exactly the image that was sent.
        assertArrayEquals(image, device.getFirmware());
    }

    @Test
    public void otaReportsAWrongCrcAndAnUnknownDevice() throws Exception {
        // An unknown device fails before any progress is reported.
        assertEquals(List.of("Not found device."), runOta(MAC, new byte[10]));
        device.advertise();
        assertEquals(MAC + " ONLINE", nextEvent());
        device.setCorrupting(true);
        // Progress 0 is reported first, then the failure carries the device's CRC_MISMATCH code.
        assertEquals(List.of("0", "code " + LedDevice.CRC_MISMATCH), runOta(MAC, new byte[10]));
        // After a CRC failure the device keeps no firmware.
        assertNull(device.getFirmware());
    }
}
