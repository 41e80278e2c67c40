/*
 * Stand-in for an Acuma module (a device, not rebuilt here): a small JDK-only program that plays
 * one module on a serial port or pty, so that the delegate has a module to test. It sends syn each
 * second until it gets ack, answers ack with nak and presses its keys (one report frame each),
 * answers info with its values, echoes each set with the values it then holds, and answers query
 * with the keys asked. Run it as
 *   java stubs/station/com/syrafen/coldchainpad/station/AcumaModule.java PORT [OPTION...]
 * OPTION: keys=N (keys pressed, default 4), imei=X, imsi=X (either may be empty), major=N (default
 * 0: no BLE codes yet), readonly (a module whose writes fail: it echoes its old values).
 */
package com.syrafen.coldchainpad.station;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AcumaModule implements Runnable {

    private static final Pattern CMD = Pattern.compile("\"cmd\":\"(\\w+)\"");
    private static final Pattern MSG_ID = Pattern.compile("\"msgId\":(\\d+)");
    private static final Pattern TEXT = Pattern.compile("\"([^\"]*)\"");

    private final String port;
    private final Map<String, String> values = new LinkedHashMap<>();
    private int keys = 4;
    private boolean readonly;
    private OutputStream out;
    private volatile boolean connected;
    private int msgId;

    public AcumaModule(String port, String... options) {
        this.port = port;
        values.put("Gsm_Imei", "860000000000001");
        values.put("Gsm_Imsi", "460000000000001");
        values.put("Mcu_VER", "1.0.3");
        values.put("UID", "0");
        values.put("MAJOR", "0");
        values.put("MINOR", "0");
        for (String key : new String[]{"GPO_Compressor", "GPO_Fan", "GPO_Dry", "GPO_Beep"}) {
            values.put(key, "0");
        }
        values.put("msisdn", "");
        for (String option : options) {
            String[] pair = option.split("=", 2);
            switch (pair[0]) {
                case "keys": keys = Integer.parseInt(pair[1]); break;
                case "imei": values.put("Gsm_Imei", pair[1]); break;
                case "imsi": values.put("Gsm_Imsi", pair[1]); break;
                case "major": values.put("MAJOR", pair[1]); break;
                case "readonly": readonly = true; break;
                default: throw new IllegalArgumentException("unknown option " + option);
            }
        }
    }

    public static void main(String[] args) {
        new AcumaModule(args[0], Arrays.copyOfRange(args, 1, args.length)).run();
    }

    @Override
    public void run() {
        try (InputStream in = new FileInputStream(port); OutputStream o = new FileOutputStream(port)) {
            out = o;
            Thread syn = new Thread(() -> {
                while (!connected) {
                    send("syn", msgId++, new LinkedHashMap<>());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            syn.setDaemon(true);
            syn.start();
            StringBuilder received = new StringBuilder();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                received.append(new String(chunk, 0, n, StandardCharsets.ISO_8859_1));
                int start;
                while ((start = received.indexOf("<STX;")) >= 0 && received.length() >= start + 10) {
                    int size = Integer.parseInt(received.substring(start + 5, start + 9), 16);
                    if (received.length() < start + size) {
                        break;
                    }
                    answer(received.substring(start + 10, start + size - 10));
                    received.delete(0, start + size);
                }
            }
        } catch (IOException | UncheckedIOException e) {
            // The port went away: the module is switched off.
        }
    }

    private void answer(String json) {
        Matcher cmd = CMD.matcher(json);
        Matcher id = MSG_ID.matcher(json);
        int msgId = id.find() ? Integer.parseInt(id.group(1)) : 0;
        int params = json.indexOf("\"params\":");
        List<String> texts = new ArrayList<>();
        for (Matcher text = TEXT.matcher(params < 0 ? "" : json.substring(params + 9)); text.find(); ) {
            texts.add(text.group(1));
        }
        switch (cmd.find() ? cmd.group(1) : "") {
            case "ack":
                if (!connected) {
                    connected = true;
                    send("nak", msgId, new LinkedHashMap<>());
                    for (int key = 1; key <= keys; key++) {
                        send("report", this.msgId++, pick(List.of("key"), String.valueOf(key)));
                    }
                }
                break;
            case "info":
                send("info", msgId, pick(List.of("Gsm_Imei", "Gsm_Imsi", "Mcu_VER", "UID", "MAJOR", "MINOR"), null));
                break;
            case "set":
                List<String> setKeys = new ArrayList<>();
                for (int i = 0; i + 1 < texts.size(); i += 2) {
                    setKeys.add(texts.get(i));
                    if (!readonly) {
                        values.put(texts.get(i), texts.get(i + 1));
                    }
                }
                send("set", msgId, pick(setKeys, null));
                break;
            case "query":
                send("query", msgId, pick(texts, null));
                break;
        }
    }

    /**
     * The values of these keys, or the given value for each key when it is not null.
     */
    private Map<String, String> pick(List<String> keys, String value) {
        Map<String, String> picked = new LinkedHashMap<>();
        for (String key : keys) {
            picked.put(key, value != null ? value : values.getOrDefault(key, ""));
        }
        return picked;
    }

    /**
     * Writes one frame: {@code <STX;LLLL;{json};CCCC;ETX>}, LLLL the frame's length and CCCC the
     * sum of the bytes from LLLL to the ';' after the JSON, both in hex.
     */
    private synchronized void send(String cmd, int msgId, Map<String, String> params) {
        StringBuilder json = new StringBuilder("{\"cmd\":\"" + cmd + "\",\"msgId\":" + msgId + ",\"params\":{");
        params.forEach((key, value) -> json.append(json.charAt(json.length() - 1) == '{' ? "" : ",")
                .append('"').append(key).append("\":\"").append(value).append('"'));
        json.append("}}");
        String body = String.format("%04X;%s;", json.length() + 20, json);
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum += c;
        }
        try {
            out.write(("<STX;" + body + String.format("%04X", sum & 0xFFFF) + ";ETX>").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
