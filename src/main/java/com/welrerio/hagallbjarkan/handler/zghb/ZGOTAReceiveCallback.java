/*
 * Turns notifications on the OTA read characteristic into decoded OTA responses and hands each one
 * to the result future set most recently; notifications on other characteristics, and reads, are
 * ignored.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.hagallbjarkan.utils.ResultFuture;

import java.util.UUID;

public class ZGOTAReceiveCallback implements ReceiveCallback {

    private ResultFuture<OTAResponse> resultFuture;

    public void setResultFuture(ResultFuture<OTAResponse> resultFuture) {
        this.resultFuture = resultFuture;
    }

    @Override
    public void onCharacteristicChanged(UUID uuid, byte[] value) {
        if (uuid.equals(Service.OTA_READ_UUID)) {

            OTAResponse response = OTAProtocol.decoder(value);

            // A null decode is dropped without logging or completing the future, so a waiter keeps
            // waiting.
            if (response == null) {
                return;
            }

            Log.i("onCharacteristicChanged", response.toString() + " " + ConvertUtil.byte2HexStr(value, value.length));

            // setResultFuture must have been called before a decodable notification arrives.
            resultFuture.setValue(response);

        }
    }

    @Override
    public void onCharacteristicRead(UUID uuid, byte[] value) {

    }
}
