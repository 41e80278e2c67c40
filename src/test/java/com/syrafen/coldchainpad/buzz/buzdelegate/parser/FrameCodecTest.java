package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonCodeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {

    private final AcumaCodeParser parser = new AcumaCodeParser();
    private final ByteBuffer buffer = ByteBuffer.allocate(0xFFFF);

    private List<SerialData> read(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            buffer.put(chunk);
        }
        return parser.parse(buffer);
    }

    private static byte[] frame(String cmd, int msgId, String key, String value) {
        HashMap<String, String> params = new HashMap<>();
        params.put(key, value);
        return new CommonCodeData<>(cmd, msgId, params).combineToBytes(new Gson());
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            all.put(part);
        }
        return all.array();
    }

    @Test
    public void eachCommandIsFramedWithLengthAndChecksumAndParsesBack() {
        AcumaCodeSender sender = new AcumaCodeSender();
        List<byte[]> frames = new ArrayList<>();
        frames.add(sender.sendConnectCmd().parse().clone());
        frames.add(sender.sendGetInfoCmd().parse().clone());
        frames.add(sender.sendSetMsisdnCmd("1440000000001").parse().clone());
        frames.add(sender.sendSetBleCmd("10001", "101", "1").parse().clone());
        frames.add(sender.sendQueryCmd().parse().clone());
        String[] cmds = {"ack", "info", "set", "set", "query"};
        for (int i = 0; i < frames.size(); i++) {
            String text = new String(frames.get(i), StandardCharsets.US_ASCII);
            assertTrue(text, text.startsWith("<STX;") && text.endsWith(";ETX>"));
            assertEquals(text, frames.get(i).length, Integer.parseInt(text.substring(5, 9), 16));
            int sum = 0;
            for (int j = 5; j < text.length() - 9; j++) {
                sum += text.charAt(j);
            }
            assertEquals(text, String.format("%04X", sum & 0xFFFF), text.substring(text.length() - 9, text.length() - 5));
            assertTrue(text, text.contains("\"cmd\":\"" + cmds[i] + "\",\"msgId\":" + i));
        }
        assertTrue(new String(frames.get(4)).contains("[\"GPO_Compressor\",\"GPO_Fan\",\"GPO_Dry\",\"GPO_Beep\",\"msisdn\"]"));

        List<SerialData> datas = read(frames.get(0), frames.get(1), frames.get(2), frames.get(3));
        assertEquals(4, datas.size());
        for (int i = 0; i < datas.size(); i++) {
            CommonCodeData<?> data = (CommonCodeData<?>) datas.get(i);
            assertEquals(cmds[i], data.getCmd());
            assertEquals(i, data.getMsgId());
        }
        assertNull(((CommonCodeData<?>) datas.get(0)).getParams());
        assertEquals("{msisdn=1440000000001}", ((CommonCodeData<?>) datas.get(2)).getParams().toString());
        HashMap<String, String> ble = new HashMap<>();
        ble.put("UID", "10001");
        ble.put("MAJOR", "101");
        ble.put("MINOR", "1");
        assertEquals(ble, ((CommonCodeData<?>) datas.get(3)).getParams());

        byte[] chinese = frame("report", 5, "text", "按键校验");
        assertEquals(chinese.length, Integer.parseInt(new String(chinese, 5, 4), 16));
        assertEquals("{text=按键校验}", ((CommonCodeData<?>) read(chinese).get(0)).getParams().toString());
    }

    @Test
    public void parserSkipsNoiseAndWaitsForTheRestOfASplitFrame() {
        byte[] report = frame("report", 7, "key", "2");
        assertNull(read("\u0000xx<ST".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(report, 20)));
        List<SerialData> datas = read(Arrays.copyOfRange(report, 20, report.length));
        assertEquals(1, datas.size());
        CommonCodeData<?> data = (CommonCodeData<?>) datas.get(0);
        assertEquals("report", data.getCmd());
        assertEquals(Integer.valueOf(2), data.getKeyValue());
        assertEquals(0, buffer.position());
    }

    @Test
    public void parserDropsAShortLengthABadTrailerAndABadChecksumAndKeepsTheFramesAround() {
        byte[] shortLength = frame("syn", 1, "a", "b");
        System.arraycopy("0013".getBytes(), 0, shortLength, 5, 4);
        byte[] badTrailer = frame("syn", 2, "a", "b");
        badTrailer[badTrailer.length - 2] = 'Y';
        byte[] badChecksum = frame("syn", 5, "a", "b");
        badChecksum[badChecksum.length - 14] = 'c';
        List<SerialData> datas = read(concat(shortLength, frame("syn", 3, "a", "b"), badTrailer, badChecksum, frame("nak", 4, "a", "b")));
        assertEquals(2, datas.size());
        assertEquals(3, ((CommonCodeData<?>) datas.get(0)).getMsgId());
        assertEquals(4, ((CommonCodeData<?>) datas.get(1)).getMsgId());
    }

    @Test
    public void parserReturnsRawDataWhenTheJsonDoesNotParse() {
        byte[] broken = frame("info", 1, "Gsm_Imei", "1");
        broken[10] = '"';
        broken[11] = '{';
        List<SerialData> datas = read(broken);
        assertEquals(1, datas.size());
        assertFalse(datas.get(0) instanceof CommonCodeData);
        assertArrayEquals(Arrays.copyOfRange(broken, 10, broken.length - 10), datas.get(0).getRawData());
    }
}
