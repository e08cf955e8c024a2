/*
 * The BLE library's example. Under Robolectric, stand-in LED devices (stubs/android) advertise;
 * the library's entry with a ZGHBDeviceHandler over a whitelist tracks them, sends a request and
 * a write to the first whitelisted device and updates its firmware. Input, each with a default:
 *   -Dwhitelist=MAC,MAC  -Ddevices=MAC=HEX,MAC=HEX (advertising bytes)
 *   -Dcommand=10 -Dresponse=11 -Dpayload=HEX (hex bytes)  -Dfirmware=FILE
 * Run: mvn -q test -Dtest=HagallbjarkanExample -Dsurefire.failIfNoSpecifiedTests=false [-D...]
 */
package com.welrerio.hagallbjarkan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.welrerio.hagallbjarkan.handler.zghb.OTACallback;
import com.welrerio.hagallbjarkan.handler.zghb.ZGHBDeviceHandler;
import com.welrerio.standins.AsyncWriteShadowGatt;
import com.welrerio.standins.LedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads its inputs from system properties and builds a scanning Hagallbjarkan with one
 * ZGHBDeviceHandler over the whitelist, then makes each LedDevice advertise so the scan callback
 * can offer it to that handler. The request, write and second request each block on the first item
 * of the returned stream; a RuntimeException from any of them is printed, the remaining steps of
 * that block are skipped, and the OTA still runs. The closing loop idles the main looper so work
 * posted there can run, until a callback sets done or the rounds run out, and only then shuts
 * down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AsyncWriteShadowGatt.class)
public class HagallbjarkanExample {

    /**
     * Comma-separated MAC=hex entries, the same format the devices property is parsed in below.
     */
    private static final String DEVICES = "A1:B2:C3:D4:E5:F6=04094C45441EFF015A0307A1B2C3D4E5F6012A1503A6E50102030405060708090A0B0C0D,"
            + "11:22:33:44:55:66=04094C45441EFF015A0305112233445566012A1401A6E50102030405060708090A0B0C0D";

    /**
     * Two characters per byte, parsed in base 16: "FF8000" gives bytes -1, -128, 0. An odd length
     * drops the last character because length / 2 rounds down, and a non-hex pair throws
     * NumberFormatException.
     */
    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * b & 0xff lifts the signed byte to 0..255, so -1 prints as "FF" rather than a sign-extended
     * value, and %02X pads 0x0A to "0A".
     */
    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> whitelist = Arrays.asList(System.getProperty("whitelist", "A1:B2:C3:D4:E5:F6").split(","));
        // Base 16 and cut to a byte: the default "10" is 0x10, or 16, and "1FF" keeps only its low
        // eight bits, 0xFF.
        byte command = (byte) Integer.parseInt(System.getProperty("command", "10"), 16);
        byte response = (byte) Integer.parseInt(System.getProperty("response", "11"), 16);
        byte[] payload = hex(System.getProperty("payload", "FF8000"));
        String firmwareFile = System.getProperty("firmware");
        // Without a firmware file, 1000 zero bytes are sent.
        byte[] firmware = firmwareFile != null ? Files.readAllBytes(Paths.get(firmwareFile)) : new byte[1000];
        // The first whitelist entry receives every request, write and OTA.
        String target = whitelist.get(0);

        Hagallbjarkan hagallbjarkan = new Hagallbjarkan(app);
        hagallbjarkan.setEventListener(device -> System.out.println("event: " + device.getMacAddress() + " " + device.isStatus()));
        ZGHBDeviceHandler handler = new ZGHBDeviceHandler(whitelist, app);
        hagallbjarkan.addHandler(handler);
        System.out.println("whitelist: " + whitelist);

        for (String device : System.getProperty("devices", DEVICES).split(",")) {
            String[] macAndBytes = device.split("=");
            System.out.println("advertising: " + macAndBytes[0]);
            // Advertising happens after addHandler, so the scan started in the constructor already
            // has a handler to offer each advertisement to.
            new LedDevice(macAndBytes[0], hex(macAndBytes[1])).advertise();
        }

        System.out.println("request to " + target + ": command " + hex(new byte[]{command}) + " payload " + hex(payload)
                + ", reply command " + hex(new byte[]{response}));
        try {
            // blockingFirst waits for the first reply and rethrows a failure as a
            // RuntimeException, which lands in the catch below.
            System.out.println("reply: " + hex(handler.request(target, command, response, payload).blockingFirst()));
            System.out.println("write: " + handler.write(target, command, payload).blockingFirst());
            System.out.println("second reply: " + hex(handler.request(target, command, response, payload).blockingFirst()));
        } catch (RuntimeException e) {
            System.out.println("failed: " + e.getMessage());
        }

        System.out.println("OTA of " + firmware.length + " bytes to " + target);
        // Either onComplete or onFailed sets it, and the wait loop below reads it.
        AtomicBoolean done = new AtomicBoolean();
        handler.startOTA(target, firmware, new OTACallback() {
            @Override
            public void onProgress(int progress) {
                System.out.println("OTA progress: " + progress + "%");
            }

            @Override
            public void onComplete() {
                System.out.println("OTA complete");
                done.set(true);
            }

            @Override
            public void onFailed(Exception e) {
                System.out.println("OTA failed: " + e.getMessage());
                done.set(true);
            }
        });
        // At most 3000 rounds of one looper idle and a 10 ms sleep, so roughly 30 seconds plus
        // idle time; it leaves early once done is set.
        for (int i = 0; i < 3000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Runs whether the OTA finished, failed or timed out, stopping the scan and the handler.
        hagallbjarkan.shutdown();
    }
}
