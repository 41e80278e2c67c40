package com.syrafen.coldchainpad.model.po;

/**
 * Holds one check of the server's device report and whether it passed.
 */
public class CheckList {

    private String name;
    /**
     * This is false by default, so an answer that lacks the field reads as failed.
     */
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(boolean checkResult) {
        this.checkResult = checkResult;
    }
}
