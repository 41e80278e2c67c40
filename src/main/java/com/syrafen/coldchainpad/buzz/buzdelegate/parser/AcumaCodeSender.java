/*
 * Builds outgoing module frames one at a time. Each send method wraps a command, the current msgId
 * and its params in CommonCodeData. It stores the framed bytes in datas, increments msgId and
 * returns this, so the stream can call parse() to fetch the frame. The sender remembers the last
 * msisdn and BLE values it set, so replies can be compared through the check methods. It also
 * keeps per-command counters that are advanced by increaseIndex. resetSendStatus restores the
 * constructor state.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonCodeData;

import java.util.ArrayList;
import java.util.HashMap;

public class AcumaCodeSender implements ISendable {

    public static final String INFO_KEY = "info";
    public static final String SET_KEY = "set";
    public static final String QUERY_KEY = "query";
    public static final String REPORT_KEY = "report";
    public static final String ACK_KEY = "ack";
    public static final String NAK_KEY = "nak";
    public static final String SYN_KEY = "syn";

    public static final String UID_KEY = "UID";
    public static final String MAJOR_KEY = "MAJOR";
    public static final String MINOR_KEY = "MINOR";

    private final Gson gson = new Gson();
    /**
     * Each frame carries the value from before the increment, so the first frame after
     * construction or reset has msgId 0.
     */
    private int msgId ;
    /**
     * Only the latest frame is held. A second send call before parse() replaces it, and before any
     * send call parse() returns null.
     */
    private byte[] datas;

    private String currentMsisdn ;
    private String currentUUID ;
    private String currentMajor ;
    private String currentMinor ;

    /**
     * The counters start at -1, so the first increaseIndex for a command yields 0.
     */
    private int infoIndex;
    private int setIndex;
    private int queryIndex;


    public AcumaCodeSender() {
        msgId = 0;
        currentMsisdn = null;
        currentUUID = null;
        currentMajor = null;
        currentMinor = null;

        infoIndex = -1;
        setIndex = -1;
        queryIndex = -1;
    }

    public void resetSendStatus() {
        msgId = 0;
        currentMsisdn = null;
        currentUUID = null;
        currentMajor = null;
        currentMinor = null;

        infoIndex = -1;
        setIndex = -1;
        queryIndex = -1;
    }

    /**
     * A switch on a null String throws NullPointerException, hence the guard. Commands other than
     * info, set and query leave every counter unchanged.
     */
    public void increaseIndex(String cmd) {
        if (cmd == null) {
            return;
        }
        switch (cmd) {
            case INFO_KEY: {
                infoIndex++;
            }
            break;
            case SET_KEY: {
                setIndex++;
            }
            break;
            case QUERY_KEY: {
                queryIndex++;
            }
            break;
        }
    }

    public AcumaCodeSender sendConnectCmd() {
        Log.d("xxxx", "in connected cmd");
        // The connect message uses the "ack" command with null params. Gson leaves null fields out
        // by default, so the JSON has no params key.
        datas = new CommonCodeData<>(ACK_KEY, msgId,null).combineToBytes(gson);
          Log.d("xxxx", new String(datas));
        msgId++;
        return this;
    }

    public AcumaCodeSender sendGetInfoCmd() {
        Log.d("xxxx", "in getinfo cmd");
        datas = new CommonCodeData<>(INFO_KEY, msgId,null).combineToBytes(gson);
        msgId++;
        return this;
    }


    public AcumaCodeSender sendQueryCmd() {
        Log.d("xxxx", "in query cmd");
        // These names are sent as a JSON array in params, asking the module for each value.
        ArrayList<String> querys = new ArrayList<>();
        querys.add("GPO_Compressor");
        querys.add("GPO_Fan");
        querys.add("GPO_Dry");
        querys.add("GPO_Beep");
        querys.add("msisdn");
        datas = new CommonCodeData<ArrayList<String>>(QUERY_KEY, msgId,querys).combineToBytes(gson);
        msgId++;
        return this;
    }


    public AcumaCodeSender sendSetMsisdnCmd(String msisdn) {

        Log.d("xxxx", "in set cmd");

        // The value is stored before the frame is built, so checkMsisdnCmd can compare it with
        // what the module reports later.
        this.currentMsisdn = msisdn;

        HashMap<String, String> sets = new HashMap<>();
        sets.put("msisdn", msisdn);
        datas = new CommonCodeData<HashMap<String, String>>(SET_KEY, msgId,sets).combineToBytes(gson);
        msgId++;
        return this;
    }


    public AcumaCodeSender sendSetBleCmd(String uid,String major,String minor) {

        Log.d("xxxx", "in set cmd");

        // The three values are stored so that checkBleCmd can match them against a later report.
        this.currentUUID = uid;
        this.currentMajor = major;
        this.currentMinor = minor;

        Logger.d(uid+","+major+","+minor);
        HashMap<String, String> sets = new HashMap<>();
        sets.put(UID_KEY, uid);
        sets.put(MAJOR_KEY,major);
        sets.put(MINOR_KEY,minor);
        datas = new CommonCodeData<HashMap<String, String>>(SET_KEY, msgId,sets).combineToBytes(gson);
        msgId++;
        return this;
    }

    /**
     * The comparison ignores case. It returns false for a null argument and also when no msisdn
     * has been set yet, because equalsIgnoreCase(null) is false.
     */
    public boolean checkMsisdnCmd(String msisdn){
        if (msisdn==null){
            return  false;
        }
        return msisdn.equalsIgnoreCase(this.currentMsisdn);
    }

    /**
     * Returns true only when all three values are non-null and each equals its stored value,
     * ignoring case.
     */
    public boolean checkBleCmd(String uuid,String major,String minor){
        Logger.d(uuid+","+major+","+minor);
        if (uuid==null||major==null||minor==null){
            return  false;
        }
        return uuid.equalsIgnoreCase(this.currentUUID)
                &&major.equalsIgnoreCase(this.currentMajor)
                &&minor.equalsIgnoreCase(this.currentMinor);
    }

    @Override
    public byte[] parse() {
        return this.datas;
    }

    public int getInfoIndex() {
        return infoIndex;
    }

    public int getSetIndex() {
        return setIndex;
    }

    public int getQueryIndex() {
        return queryIndex;
    }

}
