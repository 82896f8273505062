package com.ibm.team.repository.common.internal.content.util.tar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a tar archive. An entry whose size is not known is collected (in memory, or in a
 * temporary file once it grows large) until {@link #closeEntry()}, which writes its header with
 * the size found and then its bytes.
 */
public class TarOutputStream extends FilterOutputStream {

    /**
     * 1 MiB: once an entry would grow past this, it is moved to a temporary file.
     */
    private static final int IN_MEMORY_LIMIT = 1 << 20;

    private TarEntry current;
    private ByteArrayOutputStream memory;
    private File spillFile;
    private OutputStream spill;
    private long written;
    private boolean finished;

    public TarOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Starts an entry whose bytes follow; its size is taken from what is written.
     */
    public void putNextEntryUnknownSize(TarEntry entry) throws IOException {
        // An open entry is written out first, so entries can be started one after another.
        if (current != null) {
            closeEntry();
        }
        current = entry;
        memory = new ByteArrayOutputStream();
        written = 0;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (current == null) {
            throw new IOException("No tar entry started"); //$NON-NLS-1$
        }
        // The switch happens before the write that would pass the limit, and the bytes collected
        // so far are copied to the file first.
        if (spill == null && memory.size() + len > IN_MEMORY_LIMIT) {
            spillFile = File.createTempFile("tarentry", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
            spill = new FileOutputStream(spillFile);
            memory.writeTo(spill);
            memory = null;
        }
        if (spill != null) {
            spill.write(b, off, len);
        } else {
            memory.write(b, off, len);
        }
        // Counts every byte, in memory or in the file; the count becomes the entry's size.
        written += len;
    }

    /**
     * Writes the current entry (header, bytes, padding to a whole block); nothing when no entry
     * is open.
     */
    public void closeEntry() throws IOException {
        if (current == null) {
            return;
        }
        TarEntry entry = current;
        // Cleared first, so a failure below leaves no entry open.
        current = null;
        entry.setSize(written);
        // The header goes first, now that the size is known.
        out.write(entry.toHeader());
        try {
            if (spill != null) {
                spill.close();
                InputStream in = new FileInputStream(spillFile);
                try {
                    byte[] buffer = new byte[8192];
                    for (int r; (r = in.read(buffer)) != -1;) {
                        out.write(buffer, 0, r);
                    }
                } finally {
                    in.close();
                }
            } else {
                memory.writeTo(out);
            }
        } finally {
            // The temporary file is deleted even when the copying fails.
            if (spillFile != null) {
                spillFile.delete();
            }
            spill = null;
            spillFile = null;
            memory = null;
        }
        // Pads to a whole block, as TarInputStream expects: 700 bytes get 324 zero bytes.
        int padding = (int) ((TarInputStream.BLOCK - written % TarInputStream.BLOCK) % TarInputStream.BLOCK);
        out.write(new byte[padding]);
    }

    /**
     * Writes the open entry and the end of the archive (two zero blocks), then closes the stream.
     */
    @Override
    public void close() throws IOException {
        // The flag makes a second close skip the entry and the end blocks and only close the
        // underlying stream again.
        if (!finished) {
            finished = true;
            closeEntry();
            // Two zero blocks mark the end; TarInputStream stops at the first one.
            out.write(new byte[2 * TarInputStream.BLOCK]);
        }
        super.close();
    }
}
