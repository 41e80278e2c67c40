package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.bugull.okserial.IActionReceiver;
import com.bugull.okserial.Options;
import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.AcumaCodeConst;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens the serial channels and hands every message received on channel pos to
 * {@link #parse(SerialData, int, SerialConnectionManager, ISendable)} on the main thread, with that
 * channel's connection and sender.
 */
public abstract class AbsSerialDexDelegate {

    protected HashMap<String, String> params;
    protected ISerialDexUiValueCallback uiValueCallback;
    protected ISerialDexStatusCallback statusCallback;
    protected ISerialDexNetCallback netCallback;
    /**
     * Both arrays hold SERIAL_COUNT slots, so pos must be from 0 to SERIAL_COUNT - 1 or
     * openChannel throws ArrayIndexOutOfBoundsException.
     */
    protected final SerialConnectionManager[] managers = new SerialConnectionManager[AcumaCodeConst.SERIAL_COUNT];
    protected final ISendable[] senders = new ISendable[AcumaCodeConst.SERIAL_COUNT];

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    /**
     * Keeps the task's params; call it before opening a channel.
     */
    public void init(HashMap<String, String> params) {
        // The map is kept, not copied, so later changes to it are seen by the delegate.
        this.params = params;
    }

    /**
     * Takes a result that the operator gave by hand for channel pos.
     */
    public abstract void manualResult(Pair<String, String> value, Integer pos);

    protected abstract void parse(SerialData data, int pos, SerialConnectionManager scm, ISendable sender);

    /**
     * Opens channel pos on the serial port at path.
     */
    public void openChannel(final int pos, String path, int baudRate) throws IOException {
        // Each channel gets its own sender and its own parser, so the state of one channel's
        // messages never mixes with another's.
        senders[pos] = provideSender();
        managers[pos] = new SerialConnectionManager(new Options.OptionsBuilder().parser(provideParser()).build(), path, baudRate);
        managers[pos].registerReceiver(new IActionReceiver() {
            @Override
            public void onReceive(final SerialData data) {
                // Posting moves parse onto the main thread, so parse for every channel runs on one
                // thread, one message at a time, in the order posted.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The arrays are read when the message is handled, not when the receiver
                        // is registered, so reopening pos sends queued messages to the new manager
                        // and sender.
                        parse(data, pos, managers[pos], senders[pos]);
                    }
                });
            }
        });
        // The receiver is registered before open, so one is in place before the first read.
        managers[pos].open();
    }

    public void setUiValueCallback(ISerialDexUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void setStatusCallback(ISerialDexStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setNetCallback(ISerialDexNetCallback netCallback) {
        this.netCallback = netCallback;
    }
}
