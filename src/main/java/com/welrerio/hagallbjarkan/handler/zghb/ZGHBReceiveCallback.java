/*
 * Joins the command service's notifications into frames and hands each reply's payload to the
 * handler's subscribers of its command, with the device it came from.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

import java.util.UUID;

public class ZGHBReceiveCallback implements ReceiveCallback {

    private final ZGHBDevice device;
    private final BaseHandler handler;
    private final LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();

    public ZGHBReceiveCallback(ZGHBDevice device, BaseHandler handler) {
        this.device = device;
        this.handler = handler;
    }

    @Override
    public void onCharacteristicChanged(UUID uuid, byte[] value) {
        if (!Service.READ_UUID.equals(uuid)) {
            return;
        }
        UpperTransportLayer upper = UpperTransportLayer.parse(decoder.append(value));
        if (upper != null) {
            handler.dispatch(upper.getCommand(), upper.getPayload(), device);
        }
    }

    @Override
    public void onCharacteristicRead(UUID uuid, byte[] value) {

    }
}
