package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * Holds the server's verdict on a device report and the checks behind it.
 */
public class DtuResult {

    /**
     * This is false by default, so an answer without a verdict counts as failed.
     */
    private boolean result;
    /**
     * This is null when the answer has no list, so check it before looping.
     */
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }

    public void setCheckList(List<CheckList> checkList) {
        this.checkList = checkList;
    }
}
