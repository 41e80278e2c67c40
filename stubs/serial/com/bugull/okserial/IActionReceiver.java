/*
 * Stand-in for the outside serial library's receiver type (no registry serves that library): the
 * members that this project calls, written from its callers.
 */
package com.bugull.okserial;

import com.bugull.okstream.pojo.SerialData;

/**
 * Told of each message that a connection's parser cuts out, on the connection's reader thread.
 */
public interface IActionReceiver {
    void onReceive(SerialData data);
}
