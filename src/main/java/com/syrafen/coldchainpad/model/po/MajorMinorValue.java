package com.syrafen.coldchainpad.model.po;

/**
 * Holds one BLE property that the server hands out, such as major, minor or uid.
 */
public class MajorMinorValue {

    /**
     * The value is a string even when it holds a number, as in "101" for MAJOR.
     */
    private String propertyCode;
    private String propertyValue;

    public String getPropertyCode() {
        return propertyCode;
    }

    public void setPropertyCode(String propertyCode) {
        this.propertyCode = propertyCode;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
