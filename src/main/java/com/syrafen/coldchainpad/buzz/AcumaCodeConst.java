/*
 * Fixes the serial channel count, four, used to size the key-state table.
 */
package com.syrafen.coldchainpad.buzz;

public class AcumaCodeConst {
    //通道数量
    public final static int SERIAL_COUNT = 4;
}
