package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

/**
 * Shows a channel's steps: value.first is the text and its state (0 failed, 1 done, 2 in
 * progress).
 */
public interface ISerialDexUiValueCallback {
    /**
     * The tests match value.first.first word for word, so changing a text means changing them.
     */
    void delieveUiValue(Pair<Pair<String, Integer>, String> value, Integer pos);
}
