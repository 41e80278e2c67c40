/*
 * Runs the pad side against real serial ports outside unit tests. Each port in STATION_PORTS
 * becomes a channel at its index. The callbacks print each step, start, end and server call, and
 * record which channels ended. The test thread then advances the main looper until every channel
 * has ended or 40 s have passed, and names any channel that did not end.
 */
package com.syrafen.coldchainpad.station;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexStatusCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The library's example: plays the pad screen that tests the modules on the ports in
 * STATION_PORTS (comma-separated), with KEY_COUNT and NEED_MAJOR_MINOR from the environment when
 * they are set, and the server stand-in answering its calls. stubs/station.sh runs it with
 * {@code mvn -B test -Dtest=StationExample}; Robolectric is its Android.
 */
@RunWith(RobolectricTestRunner.class)
public class StationExample {

    private static final long TIME_LIMIT_MS = 40_000;

    @Test
    public void runStation() throws Exception {
        // STATION_PORTS must be set; if it is missing, getenv returns null and split throws.
        String[] ports = System.getenv("STATION_PORTS").split(",");
        StationServer server = new StationServer();
        // Holds the positions of channels that reached end, whether they passed or failed. Its
        // size is compared with the port count.
        Set<Integer> ended = ConcurrentHashMap.newKeySet();

        SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
        delegate.setUiValueCallback((value, pos) ->
                System.out.println("channel " + pos + " [" + value.first.second + "] " + value.first.first));
        delegate.setStatusCallback(new ISerialDexStatusCallback() {
            @Override
            public void start(Integer pos) {
                System.out.println("channel " + pos + " start");
            }

            @Override
            public void end(boolean success, Integer pos) {
                System.out.println("channel " + pos + " end: " + (success ? "passed" : "failed"));
                ended.add(pos);
            }
        });
        delegate.setNetCallback((method, request, pos, listener) -> {
            System.out.println("channel " + pos + " server call " + method + " " + request);
            server.net(method, request, pos, listener);
        });

        HashMap<String, String> params = new HashMap<>();
        params.put("TASK_ID", "task-1");
        params.put("PAD_ID", "pad-1");
        // KEY_COUNT and NEED_MAJOR_MINOR go into params only when they are set, so the delegate
        // otherwise sees them as absent.
        for (String name : new String[]{"KEY_COUNT", "NEED_MAJOR_MINOR"}) {
            if (System.getenv(name) != null) {
                params.put(name, System.getenv(name));
            }
        }
        params.put("Gsm_Imei", "IMEI");
        params.put("Gsm_Imsi", "IMSI");
        params.put("Mcu_VER", "MCU version");
        params.put("msisdn", "MSISDN");
        delegate.init(params);

        for (int pos = 0; pos < ports.length; pos++) {
            delegate.openChannel(pos, ports[pos], 115200);
        }
        // Each pass advances the looper by 100 fake ms and also sleeps 100 real ms, so fake time
        // keeps roughly to the 40 s real limit.
        long deadline = System.currentTimeMillis() + TIME_LIMIT_MS;
        while (ended.size() < ports.length && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        for (int pos = 0; pos < ports.length; pos++) {
            // Names each channel still missing from ended when the wait stopped.
            if (!ended.contains(pos)) {
                System.out.println("channel " + pos + " did not end within " + TIME_LIMIT_MS / 1000 + " s");
            }
        }
    }
}
