/*
 * Why an OTA failed: the result code that the device gave, or one of the steps' own codes.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

public class OTAException extends Exception {

    public static final OTAException DISCONNECT = new OTAException(-1);
    public static final OTAException STEP_ONE_FAILED = new OTAException(-2);
    public static final OTAException STEP_TWO_FAILED = new OTAException(-3);
    public static final OTAException STEP_THREE_FAILED = new OTAException(-4);

    private final int code;

    public OTAException(int code) {
        super("OTA failed, code " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
