package com.syrafen.coldchainpad.buzz.buzdelegate;

import java.util.HashMap;

/**
 * Makes the server calls that a channel needs: simcardGetInfo2, downProperties and dtuResultUp2.
 */
public interface ISerialDexNetCallback {
    /**
     * pos is the channel index that was given to openChannel.
     */
    void net(String method, HashMap<String, String> params, Integer pos, ISerialDexNetListener listener);
}
