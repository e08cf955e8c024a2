package com.welrerio.hagallbjarkan.handler.zghb;

import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerEncoder;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

public class ZGHBWriteUtils {

    private static final String TAG = ZGHBWriteUtils.class.getName();

    /**
     * Builds one upper-layer packet and splits it into fragments that fit one write. The fragments
     * are written in order and each write is waited on. The first failed or null result stops the
     * remaining fragments and returns false. isEncryption travels as the frame's flag.
     */
    public static boolean write(byte sequence, byte schemaCode, byte[] payload, HBConnection hbConnection,
                                boolean isEncryption, int writeVersion) {

        byte[] upper = UpperTransportLayer.createUpper(isEncryption, false, sequence,
                schemaCode, payload);

        int mtu = getTransportMaxLength(hbConnection, writeVersion);

        for (byte[] bytes : LowerTransportLayerEncoder.generator(upper, mtu)) {
            Boolean result = hbConnection.write(Service.SERVICE_UUID, Service.WRITE_UUID, bytes).join();
            Log.i(TAG, " write " + result);
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends one unsplit frame to the OTA write characteristic, which is why stepTwo sizes its
     * segments from the MTU. A null result counts as failure.
     */
    public static boolean writeOTA(int id, byte[] payload, HBConnection hbConnection, int version) {

        byte[] data = version > 0 ? OTAProtocol.createV1(id, payload) : OTAProtocol.create(id, payload);

        Boolean result = hbConnection.write(Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, data).join();

        return result != null && result;
    }

    /**
     * The most payload bytes that one OTA frame of this version carries within the connection's
     * MTU: create's header is 2 bytes, createV1's 3.
     */
    public static int getTransportMaxLength(HBConnection hbConnection, int version) {
        return hbConnection.getMtu() - (version > 0 ? 3 : 2);
    }

    /** Devices from BLE version 7 on take frames with two-byte lengths (version 1). */
    public static int getWriteVersion(int bleVersion) {
        return bleVersion >= 7 ? 1 : 0;
    }
}
