/*
 * Checks how ZGHBDevice.newDevice reads the two advertising layouts that Advertising builds: a
 * name record and a lone 0xff record, or a 0x16 record and a 0xff record followed by the name. The
 * BLE version byte decides which head fields exist, where the state and RFU bytes are cut from and
 * whether an icon flag is read. Buffers that break the layout give null, and a parsed device must
 * survive a Parcel round trip.
 */
package com.welrerio.hagallbjarkan;

import static com.welrerio.hagallbjarkan.Advertising.head;
import static com.welrerio.hagallbjarkan.Advertising.join;
import static com.welrerio.hagallbjarkan.Advertising.record;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.le.ScanResult;
import android.os.Parcel;

import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.standins.LedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZGHBDeviceTest {

    private final ScanResult scan = new LedDevice(Advertising.MAC, Advertising.manufacturerOnly(5)).scanResult();

    /**
     * Expected bytes are slices of the same head that Advertising builds, so from and to are
     * offsets into the 29-byte record value.
     */
    private static byte[] range(int bleVersion, int from, int to) {
        return Arrays.copyOfRange(head(29, bleVersion), from, to);
    }

    @Test
    public void bothLayoutsBecomeDevicesThatSurviveAParcel() {
        ZGHBDevice lone = ZGHBDevice.newDevice(Advertising.manufacturerOnly(5), scan);
        assertEquals("LED", lone.getDeviceName());
        assertEquals(Advertising.MAC, lone.getMacAddress());
        // The mark 0x5A and the byte after it, 0x03, read as one big-endian value.
        assertEquals(0x5A03, lone.getManufacturer());
        assertEquals(0x012A, lone.getProductId());
        assertEquals(0x15, lone.getFirmwareVer());
        // In the lone layout at version 5, bytes 16 to 26 are state and the last two bytes are
        // RFU.
        assertArrayEquals(range(5, 16, 27), lone.getState());
        assertArrayEquals(range(5, 27, 29), lone.getRfu());

        ZGHBDevice paired = ZGHBDevice.newDevice(Advertising.serviceAndManufacturer(7), scan);
        assertEquals(7, paired.getBleVersion());
        assertArrayEquals(range(7, 3, 27), paired.getState());
        // The icon flag 0xFE at byte 28 of the 0xff record reads as a signed byte, -2.
        assertEquals(Integer.valueOf(-2), paired.getIconFlag());

        Parcel parcel = Parcel.obtain();
        paired.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ZGHBDevice copy = ZGHBDevice.CREATOR.createFromParcel(parcel);
        assertEquals(paired.toString(), copy.toString());
        assertEquals(paired.getMacAddress(), copy.getMacAddress());
        assertEquals(paired.getResult().getDevice(), copy.getResult().getDevice());
    }

    @Test
    public void versionsDecideWhatTheHeadCarries() {
        ZGHBDevice lone4 = ZGHBDevice.newDevice(Advertising.manufacturerOnly(4), scan);
        // At version 4 there is no state, and everything from byte 16 on is RFU.
        assertNull(lone4.getState());
        assertArrayEquals(range(4, 16, 29), lone4.getRfu());
        assertEquals(0, lone4.getCheckKeyFlag());

        ZGHBDevice lone5 = ZGHBDevice.newDevice(Advertising.manufacturerOnly(5), scan);
        assertEquals(2, lone5.getCheckKeyFlag());
        assertEquals(5, lone5.getFirmwareFlag());
        assertEquals(0x15, lone5.getFirmwareVer());

        // From version 6 byte 14 (0xA6 >> 2 = 0x29) is the firmware's high byte.
        assertEquals(0x2915, ZGHBDevice.newDevice(Advertising.manufacturerOnly(6), scan).getFirmwareVer());

        ZGHBDevice paired4 = ZGHBDevice.newDevice(Advertising.serviceAndManufacturer(4), scan);
        assertNull(paired4.getState());
        assertNull(paired4.getIconFlag());

        byte[] state6 = Arrays.copyOfRange(head(29, 6), 3, 29);
        // At version 6 the paired state runs to the end of the 0xff record, so its last byte is
        // the 0xFE at offset 28 - 3 = 25, and no icon flag is read.
        state6[25] = (byte) 0xFE;
        ZGHBDevice paired6 = ZGHBDevice.newDevice(Advertising.serviceAndManufacturer(6), scan);
        assertArrayEquals(state6, paired6.getState());
        assertNull(paired6.getIconFlag());

        // A 16-byte 0x16 record and a 27-byte 0xff record: the state is still bytes 3 to 26 of the
        // 0xff record, and with no byte 28 there is no icon flag.
        byte[] shortState = join(record(0x16, head(16, 7)), record(0xff, head(27, 7)), record(0x09, "LED".getBytes()));
        ZGHBDevice paired7 = ZGHBDevice.newDevice(shortState, scan);
        assertArrayEquals(range(7, 3, 27), paired7.getState());
        assertNull(paired7.getIconFlag());
    }

    @Test
    public void buffersThatDoNotMatchGiveNull() {
        // The 36-byte buffer (a 5-byte name record and a 31-byte 0xff record) cut to 31 bytes ends
        // inside the 0xff record.
        assertNull(ZGHBDevice.newDevice(Arrays.copyOf(Advertising.manufacturerOnly(5), 31), scan));
        // Type 0x08, the shortened local name, is refused where the complete name 0x09 is
        // expected.
        assertNull(ZGHBDevice.newDevice(join(record(0xff, head(29, 5)), record(0x08, "LED".getBytes())), scan));
        assertNull(ZGHBDevice.newDevice(join(record(0x16, head(29, 5)), record(0x09, "LED".getBytes())), scan));
        byte[] badMark = head(29, 5);
        badMark[1] = 0x5B;
        assertNull(ZGHBDevice.newDevice(join(record(0x09, "LED".getBytes()), record(0xff, badMark)), scan));
        byte[] pastTheEnd = Advertising.manufacturerOnly(5);
        // Byte 5 is the 0xff record's length byte; 40 claims more bytes than the buffer holds.
        pastTheEnd[5] = 40;
        assertNull(ZGHBDevice.newDevice(pastTheEnd, scan));
    }
}
