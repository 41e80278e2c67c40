/*
 * Stand-in for the outside serial library's connection (no registry serves that library): the
 * members that this project calls, written from its callers. It does the real work on a serial
 * device or a pty: sets the baud rate and raw mode with stty, drops what arrived before it was
 * opened, reads on a thread into the parser's buffer, hands each message to the receivers and
 * writes each sendable at once.
 */
package com.bugull.okserial;

import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One serial connection on a port path.
 */
public class SerialConnectionManager {

    /**
     * Room for the largest frame, whose length field has four hex digits.
     */
    private static final int BUFFER_SIZE = 0xFFFF;

    private final Options options;
    private final String path;
    private final int baudRate;
    private final List<IActionReceiver> receivers = new CopyOnWriteArrayList<>();
    private OutputStream out;

    public SerialConnectionManager(Options options, String path, int baudRate) {
        this.options = options;
        this.path = path;
        this.baudRate = baudRate;
    }

    public void registerReceiver(IActionReceiver receiver) {
        receivers.add(receiver);
    }

    /**
     * Opens the port for reading and writing and starts reading.
     */
    public void open() throws IOException {
        try {
            if (new ProcessBuilder("stty", "-F", path, String.valueOf(baudRate), "raw", "-echo")
                    .inheritIO().start().waitFor() != 0) {
                throw new IOException("stty could not set up " + path);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(path);
        in.read(new byte[in.available()]);
        out = new FileOutputStream(path);
        Thread reader = new Thread(() -> read(in), "serial " + path);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Writes the sendable's bytes at once; the caller may reuse them after this returns.
     */
    public synchronized void send(ISendable sendable) {
        try {
            out.write(sendable.parse());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void read(InputStream in) {
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        byte[] chunk = new byte[4096];
        try {
            int n;
            while ((n = in.read(chunk, 0, Math.min(chunk.length, buffer.remaining()))) > 0) {
                buffer.put(chunk, 0, n);
                List<SerialData> datas = options.getParser().parse(buffer);
                if (datas == null) {
                    continue;
                }
                for (SerialData data : datas) {
                    for (IActionReceiver receiver : receivers) {
                        receiver.onReceive(data);
                    }
                }
            }
        } catch (IOException e) {
            // The port went away: reading ends.
        }
    }
}
