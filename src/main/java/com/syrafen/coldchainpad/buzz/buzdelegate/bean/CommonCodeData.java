/*
 * Represents one message exchanged with the module as a command name, a message id and a generic
 * params payload. combineToBytes serializes the object to JSON with Gson and wraps it in a text
 * frame of header, hex length, JSON, hex checksum and trailer. getInstance works the other way: it
 * turns received JSON bytes into an instance whose params is a string map, and it keeps the raw
 * bytes. getKeyValue reads a number from such a map for "report" messages.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * 用来与模块交互的数据的Model
 */
public class CommonCodeData<T> extends SerialData {

    private String cmd;

    private int msgId;

    private T params;

    public CommonCodeData() {
    }

    public CommonCodeData(byte[] rawData) {
        super(rawData);
    }

    public CommonCodeData(String cmd, int msgId, T params) {
        this.cmd = cmd;
        this.msgId = msgId;
        this.params = params;
    }

    /**
     * Convert the data to byte[] which would be sent to the module
     */
    public byte[] combineToBytes(Gson gson) {
        //<STX;LLLL;{json};CCCC;ETX>
        String dataStr = gson.toJson(this);
        // The frame adds 20 bytes around the JSON: "<STX;" 5, length 4, ';' 1, ';' 1, checksum 4,
        // ";ETX>" 5. A 30-byte JSON gives 50, written as "0032".
        byte[] dataBytes = dataStr.getBytes();
        int totalLength = dataBytes.length + 20;
        ByteBuffer bb = ByteBuffer.allocate(totalLength);

        byte[] header = "<STX;".getBytes();
        bb.put(header);
        // Each of the four puts writes one uppercase hex digit, most significant first. For 50
        // bytes: 50/4096=0, 50/256%16=0, 50/16%16=3, 50%16=2, giving "0032".
        bb.put(Integer.toHexString(totalLength / 16 / 16 / 16).toUpperCase().getBytes()[0]);
        bb.put(Integer.toHexString((totalLength / 16 / 16) % 16).toUpperCase().getBytes()[0]);
        bb.put(Integer.toHexString((totalLength / 16) % 16).toUpperCase().getBytes()[0]);
        bb.put(Integer.toHexString(totalLength % 16).toUpperCase().getBytes()[0]);

        bb.put((byte) ';');
        bb.put(dataBytes);
        bb.put((byte) ';');
        // After flip the limit marks the end of the bytes written so far, so the checksum loop
        // below stops at the ';' after the JSON.
        bb.flip();

        int checksum = 0;
        for (int i = 5; i < bb.remaining(); i++) {
            checksum += bb.get(i) & 0xFF;//to UInt Int
        }
        // The sum is cut to 16 bits and left-padded with zeros, so 0x3A7 becomes "03A7".
        String checksumStr = Integer.toHexString(checksum & 0xFFFF);
        while (checksumStr.length() < 4) {
            checksumStr = "0" + checksumStr;
        }
        checksumStr = checksumStr.toUpperCase();

        // Here position is 0, so compact moves nothing; it sets position back to the old limit and
        // the limit to capacity, so the next puts append. A second flip would set the limit to 0
        // and the puts would overflow.
        bb.compact();//要的是压缩,不是flip
        bb.put(checksumStr.getBytes());

        bb.put(";ETX>".getBytes());

        Logger.d(new String(bb.array()));
        // Capacity equals totalLength, so the backing array is exactly the finished frame.
        return bb.array();
    }

    /**
     * The whole byte array must be the JSON object alone, because it is decoded as one string.
     * Gson parse errors propagate to the caller.
     */
    public static CommonCodeData<HashMap<String, String>> getInstance(Gson gson, byte[] rawDatas) throws Exception {
        // The anonymous subclass keeps the full generic type, so Gson builds params as a
        // HashMap<String, String>.
        TypeToken<CommonCodeData<HashMap<String, String>>> typeToken = new TypeToken<CommonCodeData<HashMap<String, String>>>() {
        };
        CommonCodeData<HashMap<String, String>> commonData = gson.fromJson(new String(rawDatas), typeToken.getType());
        commonData.setRawData(rawDatas);
        return commonData;
    }

    /**
     * Takes the value of whichever entry the HashMap iterates first and parses it as an int. Any
     * other cmd gives null. Null or empty params, a non-map payload or a non-numeric value also
     * give null, after the caught exception is printed.
     */
    public Integer getKeyValue() {
        if ("report".equals(cmd)) {
            try {
                return Integer.parseInt(((HashMap<String, String>) params).entrySet().iterator().next().getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public T getParams() {
        return params;
    }

    public void setParams(T params) {
        this.params = params;
    }
}
