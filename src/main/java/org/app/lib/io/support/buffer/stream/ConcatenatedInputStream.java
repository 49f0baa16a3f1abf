/*
 * Serves a slice of one array followed by a slice of another as one byte stream, using a single
 * position counter that indexes the first range and then, minus the first length, the second.
 */
package org.app.lib.io.support.buffer.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a range of one byte array followed by a range of a second byte array
 * as a single stream.
 */
public class ConcatenatedInputStream extends InputStream {
    /**
     * Count of bytes already returned across both ranges.
     */
    private int position = 0;
    private byte[] firstBuf;
    private byte[] secondBuf;
    private int firstOffset;
    private int secondOffset;
    private int firstLength;
    private int secondLength;

    public ConcatenatedInputStream(byte firstBuf[], int firstOffset,
            int firstLength, byte secondBuf[], int secondOffset, int secondLength) {
        this.firstBuf = firstBuf;
        this.secondBuf = secondBuf;
        this.firstOffset = firstOffset;
        this.secondOffset = secondOffset;
        this.firstLength = firstLength;
        this.secondLength = secondLength;
    }

    @Override
    public int read() throws IOException {
        int res;
        if (position < firstLength) {
            res = firstBuf[firstOffset + position];
        } else if (position < firstLength + secondLength) {
            // With firstLength 3 and position 4, this reads secondBuf[secondOffset + 1].
            res = secondBuf[secondOffset + position - firstLength];
        } else {
            // Position stops advancing here, so every later call also returns -1.
            return -1;
        }

        // Bytes are signed, so a byte of -1 becomes 255, keeping data within 0..255 and apart from
        // the end-of-stream -1.
        if (res < 0)
            res += 256;
        position++;
        return res;
    }

}
