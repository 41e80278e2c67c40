/*
 * Stand-in for the server behind the delegate's three calls (a server, not rebuilt here): answers
 * them in this process, each answer computed from the request. It issues one MSISDN per IMSI and
 * one set of BLE codes per IMEI, and checks a device report against what it issued.
 */
package com.syrafen.coldchainpad.station;

import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetCallback;
import com.syrafen.coldchainpad.buzz.buzdelegate.ISerialDexNetListener;
import com.syrafen.coldchainpad.model.po.CheckList;
import com.syrafen.coldchainpad.model.po.DtuResult;
import com.syrafen.coldchainpad.model.po.MajorMinorPo;
import com.syrafen.coldchainpad.model.po.MajorMinorValue;
import com.syrafen.coldchainpad.model.po.SimcardInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationServer implements ISerialDexNetCallback {

    private final Map<String, String> msisdnByImsi = new HashMap<>();
    private final Map<String, MajorMinorPo> bleCodesByImei = new HashMap<>();

    /**
     * Answers one of the delegate's calls: its listener gets the answer, or the error when the
     * request is refused.
     */
    @Override
    public void net(String method, HashMap<String, String> params, Integer pos, ISerialDexNetListener listener) {
        Object answer;
        try {
            answer = call(method, params);
        } catch (RuntimeException e) {
            listener.netError(e, pos);
            return;
        }
        listener.netSuccess(answer, pos);
    }

    /**
     * Answers simcardGetInfo2 with a SimcardInfo, downProperties with a MajorMinorPo and
     * dtuResultUp2 with a DtuResult; throws on a request that it refuses.
     */
    private synchronized Object call(String method, Map<String, String> request) {
        switch (method) {
            case "simcardGetInfo2": {
                String imsi = request.get("imsi");
                if (imsi == null || imsi.isEmpty()) {
                    throw new IllegalArgumentException("no IMSI given");
                }
                SimcardInfo info = new SimcardInfo();
                info.setMsisdn(msisdnByImsi.computeIfAbsent(imsi, key -> String.format("1440%09d", msisdnByImsi.size() + 1)));
                return info;
            }
            case "downProperties":
                return bleCodesByImei.computeIfAbsent(request.get("imei"), key -> {
                    int n = bleCodesByImei.size() + 1;
                    MajorMinorPo codes = new MajorMinorPo();
                    codes.setUid(String.valueOf(10000 + n));
                    codes.setValues(new ArrayList<>(List.of(value("uid", codes.getUid()),
                            value("major", String.valueOf(100 + n)), value("minor", String.valueOf(n)))));
                    return codes;
                });
            case "dtuResultUp2": {
                List<CheckList> checks = new ArrayList<>();
                checks.add(check("IMEI", !isEmpty(request.get("MAC"))));
                String issued = msisdnByImsi.get(request.get("Gsm_Imsi"));
                checks.add(check("MSISDN", issued != null && issued.equals(request.get("msisdn"))));
                checks.add(check("VERSION", !isEmpty(request.get("VERSION"))));
                checks.add(check("TASK_ID", !isEmpty(request.get("TASK_ID"))));
                DtuResult result = new DtuResult();
                result.setCheckList(checks);
                result.setResult(checks.stream().allMatch(CheckList::getCheckResult));
                return result;
            }
            default:
                throw new IllegalArgumentException("no such call: " + method);
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static MajorMinorValue value(String code, String value) {
        MajorMinorValue property = new MajorMinorValue();
        property.setPropertyCode(code);
        property.setPropertyValue(value);
        return property;
    }

    private static CheckList check(String name, boolean passed) {
        CheckList check = new CheckList();
        check.setName(name);
        check.setCheckResult(passed);
        return check;
    }
}
