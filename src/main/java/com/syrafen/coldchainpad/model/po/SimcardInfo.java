package com.syrafen.coldchainpad.model.po;

/**
 * Holds the server's data on a module's SIM card.
 */
public class SimcardInfo {

    /**
     * This is the number that is set on the module and then reported, such as 1440000000001.
     */
    private String msisdn;

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }
}
