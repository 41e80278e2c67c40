/*
 * Stand-in for the outside serial library's message type (no registry serves that library): the
 * members that this project calls, written from its callers.
 */
package com.bugull.okstream.pojo;

/**
 * One message received on a serial port, holding its raw bytes.
 */
public class SerialData {

    private byte[] rawData;

    public SerialData() {
    }

    public SerialData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }
}
