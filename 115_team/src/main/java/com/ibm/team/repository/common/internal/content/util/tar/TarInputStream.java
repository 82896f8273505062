/*
 * Reads a tar archive one entry at a time. getNextEntry first skips what is left of the current
 * entry and its padding, then parses the next 512-byte header and records the entry's size; read,
 * skip and available then stay within that size, and read returns -1 at its end. Calls share state
 * through the count of unread entry bytes, the padding still to skip and the flag set once the
 * archive has ended.
 */
package com.ibm.team.repository.common.internal.content.util.tar;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a tar archive: {@link #getNextEntry()} moves to the next entry, whose bytes are then
 * read from this stream until it reports their end.
 */
public class TarInputStream extends FilterInputStream {

    static final int BLOCK = 512;

    private long entryLeft;
    /**
     * Zero bytes after the entry that fill out its last block, skipped before the next header.
     */
    private long entryPadding;
    private boolean ended;

    public TarInputStream(InputStream in) {
        super(in);
    }

    /**
     * Skips what is left of the current entry and returns the next one, or null at the end of
     * the archive.
     */
    public TarEntry getNextEntry() throws IOException {
        if (ended) {
            return null;
        }
        // An entry may be left partly or wholly unread; this consumes what remains before the next
        // header.
        skipFully(entryLeft + entryPadding);
        entryLeft = 0;
        entryPadding = 0;
        byte[] header = new byte[BLOCK];
        if (!readBlock(header)) {
            ended = true;
            return null;
        }
        TarEntry entry = TarEntry.fromHeader(header);
        if (entry == null) {
            ended = true;
            return null;
        }
        entryLeft = entry.getSize();
        // Pads to a whole block: a 700-byte entry needs 324 bytes of padding, a 1024-byte entry
        // none.
        entryPadding = (BLOCK - entryLeft % BLOCK) % BLOCK;
        return entry;
    }

    private boolean readBlock(byte[] block) throws IOException {
        int off = 0;
        while (off < block.length) {
            int r = in.read(block, off, block.length - off);
            if (r == -1) {
                // End of input right before a header ends the archive like a zero block; end of
                // input inside a header is an error.
                if (off == 0) {
                    return false;
                }
                throw new EOFException("Truncated tar header"); //$NON-NLS-1$
            }
            off += r;
        }
        return true;
    }

    private void skipFully(long n) throws IOException {
        byte[] buffer = new byte[8192];
        while (n > 0) {
            // Reads and discards up to 8192 bytes at a time; end of input before n bytes means a
            // truncated entry.
            int r = in.read(buffer, 0, (int) Math.min(buffer.length, n));
            if (r == -1) {
                throw new EOFException("Truncated tar entry"); //$NON-NLS-1$
            }
            n -= r;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // At the entry's end, returns -1 without reading, so the next header stays in place for
        // getNextEntry.
        if (entryLeft <= 0) {
            return -1;
        }
        int r = in.read(b, off, (int) Math.min(len, entryLeft));
        if (r == -1) {
            throw new EOFException("Truncated tar entry"); //$NON-NLS-1$
        }
        entryLeft -= r;
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        long k = Math.min(n, entryLeft);
        skipFully(k);
        entryLeft -= k;
        return k;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), entryLeft);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
