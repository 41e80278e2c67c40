/*
 * Tests SerialDexDelegateImpl end to end. start links each channel to a socat pty pair, runs an
 * AcumaModule thread on the module end and opens the delegate on the pad end, while the callbacks
 * from setUp record each channel's steps, the fake time of each step, its end and every server
 * request. Server calls go on to StationServer, whose listener answers reach the delegate. Each
 * test advances Robolectric's main looper with idleUntil, where the delegate's parse runs, and
 * then checks what was recorded. Channels are numbered 0 to 3, to match the lists and the array
 * sized in setUp.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.syrafen.coldchainpad.station.AcumaModule;
import com.syrafen.coldchainpad.station.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs modules (the module stand-in) on pty pairs against the delegate, opened as a caller opens
 * it, with the server stand-in answering its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFlowTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
    private final StationServer server = new StationServer();
    private final HashMap<String, String> params = new HashMap<>();
    private final List<Process> ptys = new ArrayList<>();
    /** Per channel: each step as "state text", the fake time of each text, and how it ended. */
    private final List<List<String>> steps = new ArrayList<>();
    /**
     * Keyed by step text, so a text shown twice keeps only the time it was last shown.
     */
    private final List<Map<String, Long>> times = new ArrayList<>();
    /**
     * Stays null until the end callback arrives for that channel, so null means the channel has
     * not ended yet.
     */
    private final Boolean[] ends = new Boolean[4];
    /** The requests of the server calls, by "pos method". */
    private final Map<String, HashMap<String, String>> calls = new HashMap<>();

    @Before
    public void setUp() {
        for (int pos = 0; pos < 4; pos++) {
            steps.add(new ArrayList<>());
            times.add(new HashMap<>());
        }
        delegate.setUiValueCallback((value, pos) -> {
            // value.first.second is the state digit (0 failed, 1 done, 2 in progress), so entries
            // read like "1 text", which is the form the tests look for.
            steps.get(pos).add(value.first.second + " " + value.first.first);
            // Under Robolectric, uptimeMillis follows the clock that idleFor advances, so these
            // times count fake milliseconds.
            times.get(pos).put(value.first.first, SystemClock.uptimeMillis());
        });
        delegate.setStatusCallback(new ISerialDexStatusCallback() {
            @Override
            public void start(Integer pos) {
            }

            @Override
            public void end(boolean success, Integer pos) {
                ends[pos] = success;
            }
        });
        delegate.setNetCallback((method, request, pos, listener) -> {
            // Copies the request so that the recorded map does not follow later changes to the
            // delegate's map. A second call of the same method on the same channel replaces the
            // earlier entry.
            calls.put(pos + " " + method, new HashMap<>(request));
            server.net(method, request, pos, listener);
        });
        // TASK_ID is expected to come back in the dtuResultUp2 request.
        params.put("TASK_ID", "task-1");
        params.put("PAD_ID", "pad-1");
    }

    @After
    public void tearDown() throws InterruptedException {
        for (Process pty : ptys) {
            pty.destroy();
            // Waits until each socat has exited before the TemporaryFolder rule removes the folder
            // that holds its links.
            pty.waitFor();
        }
    }

    /** Opens one channel per module, each module given by its stand-in's options. */
    private void start(String[]... modules) throws Exception {
        // init comes before any openChannel, as AbsSerialDexDelegate requires.
        delegate.init(params);
        for (int pos = 0; pos < modules.length; pos++) {
            File module = new File(folder.getRoot(), "module" + pos);
            File pad = new File(folder.getRoot(), "pad" + pos);
            // socat creates two linked ptys with symlinks at the module and pad paths, so bytes
            // written to one end come out of the other.
            ptys.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + module, "pty,raw,echo=0,link=" + pad).start());
            // Polls up to 100 times at 50 ms, about 5 s, for both links. If they never appear, the
            // loop still ends, and openChannel's stty then fails with an IOException.
            for (int i = 0; i < 100 && !(module.exists() && pad.exists()); i++) {
                Thread.sleep(50);
            }
            delegate.openChannel(pos, pad.getPath(), 115200);
            // The module starts only after openChannel, because open() throws away the bytes
            // already waiting on the pad end and would lose whatever the module sent first.
            Thread thread = new Thread(new AcumaModule(module.getPath(), modules[pos]));
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Runs the main looper, a fake second each 50 ms, until done or fakeSeconds have passed. */
    private void idleUntil(BooleanSupplier done, int fakeSeconds) throws InterruptedException {
        // fakeSeconds × 10 passes of 100 fake ms each. The 5 ms sleep gives the reader and module
        // threads time to move bytes. For example, 40 gives up to 400 passes and about 2 s of
        // sleep.
        for (int i = 0; i < fakeSeconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private void idleUntilEnd(int pos) throws InterruptedException {
        // 40 fake seconds is enough to pass the 30 s key wait.
        idleUntil(() -> ends[pos] != null, 40);
    }

    private long between(int pos, String first, String second) {
        // Fake milliseconds between two step texts. If either text was never shown, unboxing the
        // null Long throws.
        return times.get(pos).get(second) - times.get(pos).get(first);
    }

    @Test
    public void aModuleThatPassesIsReportedWithItsData() throws Exception {
        start(new String[]{"imei=860000000000011", "imsi=460000000000011"});
        idleUntilEnd(0);
        assertEquals(Boolean.TRUE, ends[0]);
        assertTrue(steps.get(0).toString(), steps.get(0).contains("1 上报成功"));
        // MAC is expected to carry the module's imei, and msisdn the number the server gives for
        // channel 0.
        HashMap<String, String> report = calls.get("0 dtuResultUp2");
        assertEquals("860000000000011", report.get("MAC"));
        assertEquals("1.0.3", report.get("VERSION"));
        assertEquals("1440000000001", report.get("msisdn"));
        assertEquals("task-1", report.get("TASK_ID"));
        // Without NEED_MAJOR_MINOR in params, no BLE codes are asked for.
        assertNull(calls.get("0 downProperties"));
    }

    @Test
    public void bleCodesAreWrittenWhenMajorIsZero() throws Exception {
        params.put("NEED_MAJOR_MINOR", "true");
        start(new String[]{"major=0"});
        idleUntilEnd(0);
        assertEquals(Boolean.TRUE, ends[0]);
        // 860000000000001 is the imei expected when the module gets no imei option.
        assertEquals("860000000000001", calls.get("0 downProperties").get("imei"));
        assertTrue(steps.get(0).toString(), steps.get(0).contains("1 下发蓝牙码信息成功"));
        HashMap<String, String> report = calls.get("0 dtuResultUp2");
        // The UID, MAJOR and MINOR values the server hands out are expected to appear in the
        // report.
        assertEquals("10001", report.get("UID"));
        assertEquals("101", report.get("MAJOR"));
        assertEquals("1", report.get("MINOR"));
    }

    @Test
    public void noKeysFailTheKeyCheckAfterThirtyTicksWithoutAskingInfo() throws Exception {
        start(new String[]{"keys=0"});
        idleUntil(() -> steps.get(0).contains("0 按键校验失败"), 40);
        // Two more fake seconds with nothing to stop the loop early, so that any later step, call
        // or end would be seen.
        idleUntil(() -> false, 2);
        // The result can be exactly 30,000 because the clock moves only in the 100 ms steps of
        // idleFor.
        assertEquals(30_000, between(0, "正在获取按键信息,请依次按下按键", "按键校验失败"));
        assertFalse(steps.get(0).toString(), steps.get(0).contains("2 正在获取模块信息"));
        assertTrue(calls.isEmpty());
        assertNull(ends[0]);
    }

    @Test
    public void keyCountZeroAsksInfoAtOnce() throws Exception {
        // KEY_COUNT "0" is expected to skip the key prompt entirely.
        params.put("KEY_COUNT", "0");
        start(new String[]{"keys=0"});
        idleUntilEnd(0);
        assertEquals(Boolean.TRUE, ends[0]);
        assertFalse(steps.get(0).toString(), steps.get(0).contains("2 正在获取按键信息,请依次按下按键"));
        // Under 1000 fake ms, that is, fewer than ten idle passes between the two steps.
        assertTrue(between(0, "串口通信正常", "获取服务器sim卡信息") < 1000);
    }

    @Test
    public void anEmptyImeiIsAskedAgainOnceAfterFiveSecondsAndFailsTheServerCheck() throws Exception {
        start(new String[]{"imei="});
        idleUntilEnd(0);
        List<String> channel = steps.get(0);
        // Exactly one retry, which comes at least 5000 fake ms after the info step.
        assertEquals(1, channel.stream().filter("2 Imei号为空，尝试再次获取信息"::equals).count());
        assertTrue(between(0, "正在获取模块信息", "Imei号为空，尝试再次获取信息") >= 5000);
        assertTrue(channel.toString(), channel.contains("0 再次尝试失败"));
        // simcardGetInfo2 is still sent with the empty imei, and the report ends the channel with
        // a failure reason.
        assertEquals("", calls.get("0 simcardGetInfo2").get("imei"));
        assertTrue(channel.toString(), channel.contains("1 失败原因:IMEI  "));
        assertEquals(Boolean.FALSE, ends[0]);
    }

    @Test
    public void anMsisdnEchoThatDiffersStopsBeforeTheQuery() throws Exception {
        // With this option the MSISDN echo differs from what was set. The channel is expected to
        // stay at that step, never start the query, send no report and not end.
        start(new String[]{"readonly"});
        idleUntil(() -> steps.get(0).contains("2 设置MSISDN失败"), 40);
        idleUntil(() -> false, 2);
        assertTrue(steps.get(0).toString(), steps.get(0).contains("2 设置MSISDN失败"));
        assertFalse(steps.get(0).contains("2 开始获取设备信息"));
        assertNull(calls.get("0 dtuResultUp2"));
        assertNull(ends[0]);
    }

    @Test
    public void aServerErrorIsShown() throws Exception {
        // An empty imsi is expected to make the SIM info call fail, with no MSISDN step after it.
        start(new String[]{"imsi="});
        idleUntil(() -> steps.get(0).contains("0 获取服务器sim卡信息失败"), 40);
        assertTrue(steps.get(0).toString(), steps.get(0).contains("0 获取服务器sim卡信息失败"));
        assertFalse(steps.get(0).toString(), steps.get(0).stream().anyMatch(step -> step.contains("开始下发MSISDN")));
    }

    @Test
    public void twoChannelsEndIndependently() throws Exception {
        start(new String[]{"imei=860000000000021", "imsi=460000000000021"}, new String[]{"imei=", "imsi=460000000000022"});
        idleUntil(() -> ends[0] != null && ends[1] != null, 40);
        assertEquals(Boolean.TRUE, ends[0]);
        assertEquals(Boolean.FALSE, ends[1]);
        assertEquals("860000000000021", calls.get("0 dtuResultUp2").get("MAC"));
        assertEquals("1440000000001", calls.get("0 dtuResultUp2").get("msisdn"));
        // The msisdn values differ by pos, so each channel keeps its own server answers.
        assertEquals("1440000000002", calls.get("1 dtuResultUp2").get("msisdn"));
        assertEquals("", calls.get("1 dtuResultUp2").get("MAC"));
        assertTrue(steps.get(1).toString(), steps.get(1).contains("1 失败原因:IMEI  "));
        // Channel 1's retry does not show up on channel 0.
        assertFalse(steps.get(0).toString(), steps.get(0).contains("2 Imei号为空，尝试再次获取信息"));
    }
}
