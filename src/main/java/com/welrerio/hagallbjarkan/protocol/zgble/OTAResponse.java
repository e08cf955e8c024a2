/*
 * Holds one decoded OTA reply: the result code, the opcode it answers, the declared length and the
 * payload bytes. These are filled in by OTAProtocol.decoder or through the setters.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.util.Arrays;

public class OTAResponse {

    private int resultCode;
    private int opCode;
    private int length;
    private byte[] payload;

    public OTAResponse(int resultCode, int opCode, int length, byte[] payload) {
        this.resultCode = resultCode;
        this.opCode = opCode;
        this.length = length;
        this.payload = payload;
    }

    public OTAResponse() {
    }

    /**
     * A result code of zero means success. There is no setter for resultCode, so an instance made
     * with the no-argument constructor keeps 0 and always reports success.
     */
    public boolean isOk() {
        return resultCode == 0;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "OTAResponse{" +
                "resultCode=" + resultCode +
                ", opCode=" + opCode +
                ", length=" + length +
                ", payload=" + Arrays.toString(payload) +
                '}';
    }
}
