/*
 * Cuts frames of the form "<STX;LLLL;{json};CCCC;ETX>" out of a byte stream and turns their JSON
 * into CommonCodeData. parse gets the buffer in write mode, flips it, and keeps the next candidate
 * frame at index 0 so it can use absolute indexes. Leading bytes that cannot start a valid frame
 * are dropped one at a time. A partial frame stops the loop, and the final compact hands the
 * leftover bytes back for the next call. Frames that fail the checksum or trailer check are
 * consumed but not returned.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonCodeData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AcumaCodeParser implements IParser {

    private Gson gson;

    public AcumaCodeParser() {
        gson=new Gson();
        Log.d("yyyy", "in acuma creator");
    }

    /**
     * XORs bytes[begin] up to bytes[end-1]. It returns 0 when begin is not below end.
     */
    public static byte xor(byte bytes[], int begin, int end) {
        byte result = 0;
        for (int i = begin; i < end; i++) {
            result = (byte) (bytes[i]^result);
        }
        return result;
    }

    @Override
    public List<SerialData> parse(ByteBuffer byteBuffer) {

        // This stays null when no frame was decoded, so callers get null rather than an empty
        // list.
        List<SerialData> frames = null;

        //切换为读模式
        byteBuffer.flip();
        while (byteBuffer.hasRemaining() && byteBuffer.remaining() >= 5) {
            //1.校验头部是否符合要求, <STX;
            if (byteBuffer.get(0) != '<' || byteBuffer.get(1) != 'S' || byteBuffer.get(2) != 'T' || byteBuffer.get(3) != 'X' || byteBuffer.get(4) != ';') {
                // The get skips one byte, compact shifts the rest down to index 0, and flip
                // returns to reading. This keeps the invariant that the candidate frame starts at
                // absolute index 0.
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }
            // Ten bytes are needed to see the ';' at index 9 that ends the length field.
            if (byteBuffer.remaining() < 10) {
                break;
            }
            //2.校验长度字段后的分号
            if (byteBuffer.get(9) != ';') {
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }
            if (byteBuffer.remaining() < 9) {
                break;
            }
            //3.获取包长度,组包
            int byteLength = parseHex4(byteBuffer, 5);
            if (byteLength < 20) {
                byteBuffer.get();
                byteBuffer.compact();
                byteBuffer.flip();
                continue;
            }
            // The whole frame is not here yet. The bytes stay in place, and the final compact
            // keeps them for the next call.
            if (byteBuffer.remaining() < byteLength) {
                break;
            }
            // The checksum is the sum of the bytes from the length field through the ';' after the JSON.
            int sum = 0;
            // With a 30-byte JSON (length 50), the JSON sits at indexes 10 to 39 and its ';' at
            // index 40, so the loop sums indexes 5 through 40.
            for (int i = 5; i < byteLength - 9; i++) {
                sum += byteBuffer.get(i) & 0xFF;
            }
            //跳过头部和长度字段,共10字节
            byteBuffer.getLong();
            byteBuffer.getShort();
            //解析数据
            final int dataLength = byteLength - 20;
            byte[] datas = new byte[dataLength];
            byteBuffer.get(datas);
            // Skips the ';' after the JSON. Compact and flip then move the checksum to index 0 for
            // parseHex4.
            byteBuffer.get();
            byteBuffer.compact();
            byteBuffer.flip();
            //校验和
            int checksum = parseHex4(byteBuffer, 0);
            byteBuffer.position(byteBuffer.position() + 4);
            byteBuffer.get();
            // Only a frame with a matching checksum and ending with ";ETX>" is kept. Otherwise the
            // already-read bytes are still dropped.
            if (checksum == (sum & 0xFFFF) && byteBuffer.get() == 'E' && byteBuffer.get() == 'T' && byteBuffer.get() == 'X' && byteBuffer.get() == '>') {
                if (frames == null) {
                    frames = new ArrayList<>();
                }
                frames.add(parseBuzData(datas));
            }
            //已读部分移出,下一帧从下标0开始
            byteBuffer.compact();
            byteBuffer.flip();
        }
        byteBuffer.compact();

        return frames;
    }

    /**
     * 读取从index开始的4位十六进制数,含非十六进制字符时返回-1
     */
    private static int parseHex4(ByteBuffer buffer, int index) {
        int value = 0;
        for (int i = index; i < index + 4; i++) {
            // Character.digit accepts both upper and lower case hex, so "0032" yields 50.
            int digit = Character.digit((char) (buffer.get(i) & 0xFF), 16);
            if (digit < 0) {
                return -1;
            }
            value = value * 16 + digit;
        }
        return value;
    }

    /**
     * 将数据部分解析为CommonCodeData,失败时退回原始SerialData
     */
    private SerialData parseBuzData(byte[] rawDatas) {
        Logger.d(new String(rawDatas));
        SerialData commonCodeData;
        try {
            // If the JSON does not parse, the payload is still returned as a plain SerialData
            // holding the raw bytes.
            commonCodeData = CommonCodeData.getInstance(gson, rawDatas);
        } catch (Exception e) {
            e.printStackTrace();
            commonCodeData = new SerialData(rawDatas);
        }
        return commonCodeData;
    }

}
