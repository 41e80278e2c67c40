/*
 * Plain holder pairing a uid with a list of MajorMinorValue entries, exposed only through getters
 * and setters, with no logic of its own.
 */
package com.syrafen.coldchainpad.model.po;

import java.util.ArrayList;

public class MajorMinorPo {

    private String uid;
    private ArrayList<MajorMinorValue> values;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ArrayList<MajorMinorValue> getValues() {
        return values;
    }

    public void setValues(ArrayList<MajorMinorValue> values) {
        this.values = values;
    }
}
