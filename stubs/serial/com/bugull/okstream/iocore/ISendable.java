/*
 * Stand-in for the outside serial library's sendable type (no registry serves that library): the
 * members that this project calls, written from its callers.
 */
package com.bugull.okstream.iocore;

/**
 * Something that can be written to a serial port: parse() gives the bytes to write.
 */
public interface ISendable {
    byte[] parse();
}
