package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * Told when a device on a channel starts its test and when its test ends.
 */
public interface ISerialDexStatusCallback {
    void start(Integer pos);

    /**
     * Some failed flows never call end; in the tests a failed key check leaves it uncalled.
     */
    void end(boolean success, Integer pos);
}
