package com.welrerio.hagallbjarkan.handler.zghb;

import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerEncoder;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

public class ZGHBWriteUtils {

    private static final String TAG = ZGHBWriteUtils.class.getName();

    /**
     * Builds one upper-layer packet and splits it into MTU-sized fragments. The fragments are
     * written in order and each write is waited on. The first failed or null result stops the
     * remaining fragments and returns false.
     */
    public static boolean write(byte sequence, byte schemaCode, byte[] payload, HBConnection hbConnection) {

        byte[] upper = UpperTransportLayer.createUpper(false, false, sequence,
                schemaCode, payload);

        int mtu = hbConnection.getMtu();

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
    public static boolean writeOTA(int id, byte[] payload, HBConnection hbConnection) {

        byte[] data = OTAProtocol.create(id, payload);

        Boolean result = hbConnection.write(Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, data).join();

        return result != null && result;
    }
}
