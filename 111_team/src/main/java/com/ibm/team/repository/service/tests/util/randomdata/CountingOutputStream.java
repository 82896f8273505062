package com.ibm.team.repository.service.tests.util.randomdata;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An <code>OutputStream</code> that doesn't do anything but
 * count the bytes written to it.
 */
public class CountingOutputStream extends OutputStream {
    /**
     * Counts bytes written and discards them, so the total of a serialization can be measured
     * without storing it.
     */
    private long fNumBytes = 0;

    /**
	 * @return The number of bytes written to the stream
	 */
	public long numBytes() {
		return fNumBytes;
	}

	/**
	 * Writes the specified byte to this output stream. The
	 * general contract for <code>write</code> is that one byte
	 * is written to the output stream. The byte to be written
	 * is the eight low-order bits of the argument. This does not throw an IOException.
	 *
	 * @param      b   the byte.
	 */
	public void write(int b) throws IOException {
		++fNumBytes;
	}
	
}
