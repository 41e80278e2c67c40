package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * Told how a server call asked through {@link ISerialDexNetCallback} ended, on the main thread.
 */
public interface ISerialDexNetListener {

    /**
     * @param obj the server's answer: SimcardInfo, MajorMinorPo or DtuResult, by the call
     */
    void netSuccess(Object obj, Integer pos);

    /**
     * throwable is why the call for channel pos did not succeed.
     */
    void netError(Throwable throwable, Integer pos);
}
