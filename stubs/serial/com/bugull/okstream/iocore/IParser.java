/*
 * Stand-in for the outside serial library's parser type (no registry serves that library): the
 * members that this project calls, written from its callers.
 */
package com.bugull.okstream.iocore;

import com.bugull.okstream.pojo.SerialData;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Cuts whole messages out of the bytes received so far. The buffer comes in write mode and must be
 * left in write mode, holding only the bytes that are not yet used; null means nothing whole yet.
 */
public interface IParser {
    List<SerialData> parse(ByteBuffer byteBuffer);
}
