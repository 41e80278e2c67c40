/*
 * Runs a per-channel test sequence over four serial channels, with parse reacting to each decoded
 * frame by its command name. A "syn" resets that channel and sends a connect command; "nak"
 * confirms the link and then either requests module info at once or polls once a second through
 * KeyCheckTask until every reported key is pressed or 30 ticks pass. The "info" reply leads to a
 * server SIM lookup whose MSISDN is written back with a "set"; its confirmation sends a "query".
 * The query data is reported to the server, or is first completed with major/minor values fetched
 * from the server and written with a second "set". Per-channel state lives in parallel arrays
 * indexed by pos, and datasMap collects what the final report sends.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.AcumaCodeConst;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonCodeData;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.AcumaCodeParser;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.AcumaCodeSender;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;
import com.syrafen.coldchainpad.model.po.MajorMinorPo;
import com.syrafen.coldchainpad.model.po.MajorMinorValue;
import com.syrafen.coldchainpad.model.po.SimcardInfo;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SerialDexDelegateImpl extends AbsSerialDexDelegate {
    /**
     * Pressed flags per channel and key, indexed [pos][keyNumber - 1]; null until init sizes it,
     * so init must run before any frame is parsed.
     */
    private boolean[][] keys;
    /**
     * Collects every field parsed from the device and the server for one channel; cleared on syn
     * and sent whole as the report payload.
     */
    private HashMap<String, String>[] datasMap = new HashMap[]{
            new HashMap<String, String>(),
            new HashMap<String, String>(),
            new HashMap<String, String>(),
            new HashMap<String, String>()
    };
    /**
     * Whether the single delayed info retry for an empty IMEI has already fired on this channel;
     * cleared on syn.
     */
    private boolean[] hasRetrys = new boolean[]{false, false, false, false};
    /**
     * One main-looper handler per channel, so removeCallbacksAndMessages on one channel cancels
     * only that channel's pending ticks and retries.
     */
    private final Handler[] handlers = {
            new Handler(Looper.getMainLooper()),
            new Handler(Looper.getMainLooper()),
            new Handler(Looper.getMainLooper()),
            new Handler(Looper.getMainLooper())};
    /**
     * One reused task per channel; reusing the same instance lets removeCallbacks find and replace
     * a pending tick.
     */
    private final KeyCheckTask[] keyTasks = new KeyCheckTask[]{new KeyCheckTask(0), new KeyCheckTask(1), new KeyCheckTask(2), new KeyCheckTask(3)};
    /**
     * Key-check ticks elapsed per channel, compared against ALLCOUNT and reset to 0 when a check
     * ends.
     */
    private final int[] currentIndexes = new int[]{0, 0, 0, 0};

    /**
     * Tick limit for the key check; with one-second reposts this is about 30 seconds.
     */
    private final int ALLCOUNT = 30;

    @Override
    public IParser provideParser() {
        return new AcumaCodeParser();
    }

    @Override
    public ISendable provideSender() {
        return new AcumaCodeSender();
    }

    /**
     * Keys expected per channel; zero skips the key check entirely.
     */
    private int keyCount = 0;

    /**
     * Reads KEY_COUNT from the params stored by super.init, defaulting to 4; a non-numeric value
     * makes parseInt throw. For example "3" gives a 4x3 key table.
     */
    @Override
    public void init(HashMap<String, String> params) {
        Logger.d("acuma init");
        super.init(params);
        String keyCountStr = params.get("KEY_COUNT");
        keyCount = keyCountStr == null ? 4 : Integer.parseInt(keyCountStr);
        keys = new boolean[AcumaCodeConst.SERIAL_COUNT][keyCount];
    }

    @Override
    public void manualResult(Pair<String, String> value, Integer pos) {

    }

    /**
     * Loops to keyCount, which matches the row length allocated in init.
     */
    private void resetKeys(int pos) {
        for (int i = 0; i < keyCount; i++) {
            keys[pos][i] = false;
        }
    }

    /**
     * True only when every flag in the row is set; with zero keys the row is empty and the result
     * is true.
     */
    private boolean allKeysPressed(int pos) {
        boolean flag = true;
        for (boolean key : keys[pos]) {
            if (!key) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Each run counts one tick. It starts the info request once all keys are pressed, reports
     * failure at the 30th tick, or otherwise reposts itself one second later. Trace with a key
     * never pressed: ticks 1 to 29 repost, tick 30 shows failure and stops.
     */
    public class KeyCheckTask implements Runnable {
        private final int pos;

        public KeyCheckTask(int pos) {
            this.pos = pos;
        }

        @Override
        public void run() {
            currentIndexes[pos]++;
            boolean allPressed = allKeysPressed(pos);
            // On the last tick the outcome is final either way and no repost follows, so the
            // counter is cleared for the next nak.
            if (currentIndexes[pos] == ALLCOUNT) {
                if (allPressed) {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过", 1), ""), pos);
                    // The module's answer comes back later as an "info" frame, handled by
                    // handleInfoCmd.
                    managers[pos].send(((AcumaCodeSender) senders[pos]).sendGetInfoCmd());
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息", 2), ""), pos);
                } else {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验失败", 0), ""), pos);
                }
                currentIndexes[pos] = 0;
            } else {
                // Passing before the limit ends polling simply by not reposting.
                if (allPressed) {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("按键校验通过", 1), ""), pos);
                    managers[pos].send(((AcumaCodeSender) senders[pos]).sendGetInfoCmd());
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取模块信息", 2), ""), pos);
                    currentIndexes[pos] = 0;
                } else {
                    handlers[pos].postDelayed(this, 1000);
                }
            }
        }
    }

    /**
     * The blocks below are separate ifs on the command name. The sender is told of each received
     * command before the query and set branches consult its indexes.
     */
    @Override
    protected void parse(SerialData data, int pos, SerialConnectionManager scm, ISendable sender) {
        Logger.d(data);
        AcumaCodeSender acumaSender = (AcumaCodeSender) sender;
        if (data instanceof CommonCodeData) {
            CommonCodeData<HashMap<String, String>> commonData = (CommonCodeData) data;
            acumaSender.increaseIndex(commonData.getCmd());
            // Cancels everything pending on this channel, clears collected data and the sender
            // state, then restarts the sequence with a connect command.
            if (commonData.getCmd().equals("syn")) {
                //重置按键状态
                currentIndexes[pos] = 0;
                resetKeys(pos);
                // A null token removes all callbacks and messages of this handler, including a
                // pending KeyCheckTask and the IMEI retry.
                handlers[pos].removeCallbacksAndMessages(null);
                hasRetrys[pos] = false;
                datasMap[pos].clear();
                acumaSender.resetSendStatus();
                if (statusCallback != null)
                    statusCallback.start(pos);
                scm.send(acumaSender.sendConnectCmd());
            }
            // Shown as a working serial link. With keyCount 0 the key check is skipped and info is
            // requested at once.
            if (commonData.getCmd().equals("nak")) {
                if (uiValueCallback != null)
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("串口通信正常", 1), ""), pos);
                if (keyCount == 0) {
                    managers[pos].send(((AcumaCodeSender) senders[pos]).sendGetInfoCmd());
                } else {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("正在获取按键信息,请依次按下按键", 2), ""), pos);
                    // Starts key polling with a one-second delay. A repeated nak replaces the
                    // pending task, so the ticks keep their pace.
                    handlers[pos].removeCallbacks(keyTasks[pos]);
                    handlers[pos].postDelayed(keyTasks[pos], 1000);
                }
            }
            if (commonData.getCmd().equals("info")) {
                handleInfoCmd(acumaSender, commonData, scm, pos);
            }
            // The key value is 1-based, so value 2 sets keys[pos][1]; numbers above keyCount are
            // ignored.
            if (commonData.getCmd().equals("report")) {
                if (commonData.getKeyValue() != null) {
                    if (commonData.getKeyValue() - 1 < keys[pos].length) {
                        keys[pos][commonData.getKeyValue() - 1] = true;
                    }
                }
            }
            // Only the query reply seen at query index 0 is handled. Unless NEED_MAJOR_MINOR is
            // "true", the data is reported directly. Otherwise MAJOR is read from data collected
            // before this frame is merged. A missing, unparsable or zero MAJOR leads to fetching
            // values from the server first.
            if (commonData.getCmd().equals("query") && acumaSender.getQueryIndex() == 0) {
                Logger.d(params.get("NEED_MAJOR_MINOR"));
                if (params.get("NEED_MAJOR_MINOR") == null || !"true".equals(params.get("NEED_MAJOR_MINOR"))) {
                    handleQueryCmdAndReport(acumaSender, commonData, scm, pos);
                } else {
                    Integer major = null;
                    try {
                        major = Integer.parseInt(datasMap[pos].get("MAJOR"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // In this branch the frame is shown and merged here, because
                    // handleQueryCmdAndReport is not called.
                    if (major == null || major == 0) {
                        parseDataAndDelieveUiValue(commonData.getParams(), pos);
                        getMajorMinor(pos, acumaSender, scm);
                    } else {
                        handleQueryCmdAndReport(acumaSender, commonData, scm, pos);
                    }
                }
            }
            // Set index 0 is the MSISDN confirmation and index 1 the BLE code confirmation; other
            // indexes are ignored.
            if (commonData.getCmd().equals("set")) {
                if (acumaSender.getSetIndex() == 0) {
                    handleSetCmd(acumaSender, commonData, scm, pos);
                } else {
                    if (acumaSender.getSetIndex() == 1)
                        handleSetBleCmd(acumaSender, commonData, scm, pos);
                }
            }
        }
    }

    /**
     * Merges the query fields into datasMap before reporting, so the report includes them.
     */
    private void handleQueryCmdAndReport(AcumaCodeSender acumaSender, CommonCodeData<HashMap<String, String>> commonData, SerialConnectionManager scm, int pos) {
        parseDataAndDelieveUiValue(commonData.getParams(), pos);
        reportToServer(pos);
    }

    /**
     * 上报服务器
     */
    private void reportToServer(int pos) {
        // The result arrives asynchronously through the listener; both outcomes finish the channel
        // run through statusCallback.end.
        if (uiValueCallback != null)
            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始上报服务器", 2), ""), pos);
        // Zero-valued UID, MAJOR and MINOR are replaced by null before sending. For example "0"
        // and "00" become null, while a non-numeric value fails to parse, is logged and is kept as
        // is.
        datasMap[pos].put("TASK_ID", params.get("TASK_ID"));
        String uid = datasMap[pos].get("UID");
        String major = datasMap[pos].get("MAJOR");
        String minor = datasMap[pos].get("MINOR");
        try {
            if (uid != null && Long.parseLong(uid) == 0) datasMap[pos].put("UID", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (major != null && Long.parseLong(major) == 0) datasMap[pos].put("MAJOR", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (minor != null && Long.parseLong(minor) == 0) datasMap[pos].put("MINOR", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        netCallback.net("dtuResultUp2", datasMap[pos], pos, new ISerialDexNetListener() {
            @Override
            public void netSuccess(Object obj, Integer pos) {
                DtuResult result = (DtuResult) obj;
                // When the result is negative, the names of the failed checks are joined with two
                // spaces. For example, A failed, B passed and C failed gives "A  C  ".
                if (result.getResult()) {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报成功", 1), ""), pos);
                    if (statusCallback != null)
                        statusCallback.end(true, pos);
                } else {
                    StringBuilder failReason = new StringBuilder();
                    List<CheckList> lists = result.getCheckList();
                    for (CheckList checkList : lists) {
                        if (!checkList.getCheckResult()) failReason.append(checkList.getName()).append("  ");
                    }
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败", 1), ""), pos);
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("失败原因:" + failReason.toString(), 1), ""), pos);
                    if (statusCallback != null)
                        statusCallback.end(false, pos);
                }
            }

            @Override
            public void netError(Throwable throwable, Integer pos) {
                // An unresolvable host is shown as a network fault; any other error shows its own
                // message.
                if (throwable instanceof UnknownHostException) {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败,网络连接故障", 2), ""), pos);
                } else {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("上报失败 " + throwable.getMessage(), 2), ""), pos);
                }
                if (statusCallback != null)
                    statusCallback.end(false, pos);
            }
        });
    }


    /**
     * Copies IMEI into MAC and Mcu_VER into VERSION for the later report. It then asks the server
     * for BLE properties by IMEI, sent as an empty string when missing, plus task id and pad id.
     * With no netCallback nothing further is sent.
     */
    private void getMajorMinor(int pos, AcumaCodeSender acumaSender, SerialConnectionManager scm) {
        if (datasMap[pos].get("Gsm_Imei") != null)
            datasMap[pos].put("MAC", datasMap[pos].get("Gsm_Imei"));
        if (datasMap[pos].get("Mcu_VER") != null)
            datasMap[pos].put("VERSION", datasMap[pos].get("Mcu_VER"));
        if (uiValueCallback != null)
            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器蓝牙码信息", 2), ""), pos);
        if (netCallback != null) {
            HashMap<String, String> maps = new HashMap<>();
            maps.put("imei", datasMap[pos].get("Gsm_Imei") == null ? "" : datasMap[pos].get("Gsm_Imei"));
            maps.put("taskId", params.get("TASK_ID"));
            maps.put("padId", params.get("PAD_ID"));
            netCallback.net("downProperties", maps, pos, new ISerialDexNetListener() {
                @Override
                public void netSuccess(Object obj, Integer pos) {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器蓝牙码信息成功", 1), ""), pos);
                    MajorMinorPo bleInfo = (MajorMinorPo) obj;
                    String uuid = null, major = null, minor = null;
                    // Later duplicates of a property code overwrite earlier ones, and unknown
                    // codes are ignored. Only major is required, so uuid and minor may be sent as
                    // null.
                    for (MajorMinorValue value : bleInfo.getValues()) {
                        switch (value.getPropertyCode()) {
                            case "major":
                                major = value.getPropertyValue();
                                break;
                            case "minor":
                                minor = value.getPropertyValue();
                                break;
                            case "uid":
                                uuid = value.getPropertyValue();
                                break;
                        }
                    }
                    if (major == null) {
                        if (uiValueCallback != null)
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("服务器蓝牙码信息格式错误", 0), ""), pos);
                        return;
                    }
                    // The device's echo comes back as a "set" frame at set index 1, handled by
                    // handleSetBleCmd.
                    scm.send(acumaSender.sendSetBleCmd(uuid, major, minor));
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始下发蓝牙码\n uuid:" + uuid + "\n  major:" + major + "\n  minor:" + minor, 1), ""), pos);
                }

                @Override
                public void netError(Throwable throwable, Integer pos) {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器蓝牙码信息失败", 0), ""), pos);
                }
            });
        }
    }


    /**
     * An empty or missing IMEI schedules one info retry after five seconds, and the retried reply
     * re-enters here. On a second empty IMEI it shows failure but carries on with the empty value.
     * Then it merges the data, derives MAC and VERSION, and asks the server for SIM info by IMEI
     * and IMSI.
     */
    private void handleInfoCmd(AcumaCodeSender acumaSender, CommonCodeData<HashMap<String, String>> commonData, SerialConnectionManager scm, int pos) {
        if (TextUtils.isEmpty(commonData.getParams().get("Gsm_Imei"))) {
            if (!hasRetrys[pos]) {
                handlers[pos].postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (uiValueCallback != null)
                            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("Imei号为空，尝试再次获取信息", 2), ""), pos);
                        managers[pos].send(((AcumaCodeSender) senders[pos]).sendGetInfoCmd());
                        hasRetrys[pos] = true;
                    }
                }, 5000);
                // Skips this reply entirely; the retried reply does the work. A syn before the
                // five seconds pass cancels the retry.
                return;
            } else {
                if (uiValueCallback != null)
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("再次尝试失败", 0), ""), pos);
            }
        }
        parseDataAndDelieveUiValue(commonData.getParams(), pos);
        if (datasMap[pos].get("Gsm_Imei") != null)
            datasMap[pos].put("MAC", datasMap[pos].get("Gsm_Imei"));
        if (datasMap[pos].get("Mcu_VER") != null)
            datasMap[pos].put("VERSION", datasMap[pos].get("Mcu_VER"));
        if (uiValueCallback != null)
            uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器sim卡信息", 2), ""), pos);
        if (netCallback != null) {
            HashMap<String, String> maps = new HashMap<>();
            maps.put("imei", datasMap[pos].get("Gsm_Imei") == null ? "" : datasMap[pos].get("Gsm_Imei"));
            maps.put("taskId", params.get("TASK_ID"));
            maps.put("imsi", datasMap[pos].get("Gsm_Imsi") == null ? "" : datasMap[pos].get("Gsm_Imsi"));
            netCallback.net("simcardGetInfo2", maps, pos, new ISerialDexNetListener() {
                @Override
                public void netSuccess(Object obj, Integer pos) {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器sim卡信息成功", 1), ""), pos);
                    SimcardInfo simcardInfo = (SimcardInfo) obj;
                    // The device's confirmation comes back as a "set" frame at set index 0,
                    // handled by handleSetCmd.
                    scm.send(acumaSender.sendSetMsisdnCmd(simcardInfo.getMsisdn()));
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始下发MSISDN:" + simcardInfo.getMsisdn(), 1), ""), pos);
                }

                @Override
                public void netError(Throwable throwable, Integer pos) {
                    if (uiValueCallback != null)
                        uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("获取服务器sim卡信息失败", 0), ""), pos);
                }
            });
        }
    }

    /**
     * The sender checks that the echoed msisdn matches what was sent. A match sends the query
     * whose reply drives the query branch; a mismatch only shows a message and sends nothing
     * further.
     */
    private void handleSetCmd(AcumaCodeSender acumaSender, CommonCodeData<HashMap<String, String>> commonData, SerialConnectionManager scm, int pos) {
        if (acumaSender.checkMsisdnCmd(commonData.getParams().get("msisdn"))) {
            if (uiValueCallback != null)
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("设置MSISDN成功", 1), ""), pos);
            if (uiValueCallback != null)
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("开始获取设备信息", 2), ""), pos);
            scm.send(acumaSender.sendQueryCmd());
        } else {
            if (uiValueCallback != null)
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("设置MSISDN失败", 2), ""), pos);
        }
    }

    /**
     * Merges the device's echoed values before checking them, so datasMap holds the device's
     * values even on a mismatch. Only a match reports to the server.
     */
    private void handleSetBleCmd(AcumaCodeSender acumaSender, CommonCodeData<HashMap<String, String>> commonData, SerialConnectionManager scm, int pos) {
        datasMap[pos].putAll(commonData.getParams());
        if (acumaSender.checkBleCmd(commonData.getParams().get("UID"), commonData.getParams().get("MAJOR"), commonData.getParams().get("MINOR"))) {
            if (uiValueCallback != null)
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("下发蓝牙码信息成功", 1), ""), pos);
            reportToServer(pos);
        } else {
            if (uiValueCallback != null)
                uiValueCallback.delieveUiValue(new Pair<>(new Pair<>("下发蓝牙码信息失败，下发数据与返回数据不一致", 2), ""), pos);
        }
    }


    /**
     * Shows each field as "label:value", using the params entry with the same key as the label
     * when present and the raw key otherwise. It then merges the fields into datasMap, with newer
     * values overwriting older ones.
     */
    private void parseDataAndDelieveUiValue(HashMap<String, String> mapData, int pos) {
        for (Map.Entry<String, String> it : mapData.entrySet()) {
            if (params.get(it.getKey()) != null) {
                if (uiValueCallback != null)
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(params.get(it.getKey()) + ":" + it.getValue(), 1), ""), pos);
            } else {
                if (uiValueCallback != null)
                    uiValueCallback.delieveUiValue(new Pair<>(new Pair<>(it.getKey() + ":" + it.getValue(), 1), ""), pos);
            }
        }
        datasMap[pos].putAll(mapData);
    }
}
