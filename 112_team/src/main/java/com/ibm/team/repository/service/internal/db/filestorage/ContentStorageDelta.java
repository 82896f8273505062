package com.ibm.team.repository.service.internal.db.filestorage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.internal.content.RandomAccessContentSource;

/**
 * Delta compression of a content against a base content (its delta parent). A delta is a list of
 * instructions that rebuild the content from the base: copy a range of the base, or insert bytes
 * carried in the delta. It is stored in place of the content, with compression method
 * {@link CompressionMethod#DELTA}.
 * <p>
 * Instructions: a tag byte, then {@value #COPY} offset length (copy from the base), or
 * {@value #INSERT} length bytes (insert), each number in 7-bit groups, lowest first; the tag
 * {@value #END} ends the delta.
 */
public class ContentStorageDelta {

    /**
     * Tag values are written into stored deltas and must not change.
     */
    private static final int END = 0;
    private static final int COPY = 1;
    private static final int INSERT = 2;

    /** The longest insert written as one instruction. */
    private static final int MAX_INSERT = 1 << 16;
    /** Deltas of contents up to this size are kept in memory, larger ones in a temporary file. */
    private static final long IN_MEMORY_LIMIT = 1 << 20;
    private static final long HASH_PRIME = 1000003L;

    private final byte[] bytes;
    private final File file;
    private final long length;

    private ContentStorageDelta(byte[] bytes, File file, long length) {
        this.bytes = bytes;
        this.file = file;
        this.length = length;
    }

    /**
     * Returns the number of bytes of the delta.
     */
    public long getLength() {
        return length;
    }

    /**
     * Returns a new stream over the bytes of the delta.
     */
    public InputStream getDeltaInputStream() throws IOException {
        return bytes != null ? new ByteArrayInputStream(bytes) : new FileInputStream(file);
    }

    /**
     * Releases the delta's temporary file, if any.
     */
    public void dispose() {
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Computes the delta that rebuilds the target content from the base content.
     * 
     * @param tempDir where a large delta is written
     */
    public static ContentStorageDelta computeDelta(RandomAccessContentSource base, RandomAccessContentSource target, File tempDir) throws IOException {
        long targetLength = target.length();
        File file = null;
        OutputStream out;
        ByteArrayOutputStream memory = null;
        // The choice uses the target's length, since the delta's size is not known until it is
        // written; a delta of mostly inserts is a little larger than its target.
        if (targetLength <= IN_MEMORY_LIMIT) {
            memory = new ByteArrayOutputStream();
            out = memory;
        } else {
            if (tempDir != null) {
                // A null tempDir gives the system's default temporary directory.
                tempDir.mkdirs();
            }
            file = File.createTempFile("delta", ".tmp", tempDir); //$NON-NLS-1$ //$NON-NLS-2$
            out = new BufferedOutputStream(new FileOutputStream(file));
        }
        CountingOutput counted = new CountingOutput(out);
        try {
            writeDelta(new PagedReader(base), new PagedReader(target), counted);
            counted.flush();
        } catch (IOException e) {
            out.close();
            if (file != null) {
                file.delete();
            }
            throw e;
        }
        out.close();
        // The length is the count of bytes written, taken before the file is read back.
        return new ContentStorageDelta(memory != null ? memory.toByteArray() : null, file, counted.count);
    }

    /**
     * Block size starts at 16 and doubles until the base has at most 2^20 blocks. For example, a
     * 64 MiB base (2^26 bytes) gives 16, then 32, then 64.
     */
    private static int blockSize(long baseLength) {
        int size = 16;
        // at most about a million blocks of the base are indexed
        while (baseLength / size > (1 << 20)) {
            size *= 2;
        }
        return size;
    }

    private static void writeDelta(PagedReader base, PagedReader target, CountingOutput out) throws IOException {
        long n = base.length();
        long t = target.length();
        int b = blockSize(n);
        long power = 1;
        // power = HASH_PRIME^(b-1), the weight of the oldest byte in a window; overflow wraps the
        // same way in every hash, so hashes still compare.
        for (int i = 1; i < b; i++) {
            power *= HASH_PRIME;
        }
        Map<Long, Long> index = new HashMap<Long, Long>();
        // Only block-aligned offsets of the base are indexed, keeping the first offset for each
        // hash; a trailing part block is not indexed.
        for (long off = 0; off + b <= n; off += b) {
            Long h = Long.valueOf(hash(base, off, b));
            if (!index.containsKey(h)) {
                index.put(h, Long.valueOf(off));
            }
        }
        long pos = 0;
        long literalStart = 0;
        // A target shorter than one block has no window and is written as one insert.
        long h = t >= b ? hash(target, 0, b) : 0;
        while (pos + b <= t) {
            Long candidate = index.get(Long.valueOf(h));
            // Equal hashes may come from different bytes, so a hit is checked byte by byte.
            if (candidate != null && same(base, candidate.longValue(), target, pos, b)) {
                long from = candidate.longValue();
                long len = b;
                // The match is extended forward for as long as the bytes agree.
                while (from + len < n && pos + len < t && base.get(from + len) == target.get(pos + len)) {
                    len++;
                }
                long back = 0;
                // The match is also extended backward into the pending literal, but never before
                // literalStart or the start of the base.
                while (back < pos - literalStart && from - back > 0 && base.get(from - back - 1) == target.get(pos - back - 1)) {
                    back++;
                }
                // The literal bytes before the match are written before the copy.
                writeInsert(target, literalStart, pos - back, out);
                out.write(COPY);
                writeNumber(out, from - back);
                writeNumber(out, len + back);
                pos += len;
                literalStart = pos;
                if (pos + b <= t) {
                    h = hash(target, pos, b);
                }
            } else {
                if (pos + b < t) {
                    // Rolling update: drop the outgoing byte, shift, and add the incoming one.
                    // This is skipped at the last window, where the loop ends anyway.
                    h = (h - target.get(pos) * power) * HASH_PRIME + target.get(pos + b);
                }
                pos++;
            }
        }
        // Whatever is left after the last match is written as an insert.
        writeInsert(target, literalStart, t, out);
        out.write(END);
    }

    private static long hash(PagedReader source, long off, int len) throws IOException {
        long h = 0;
        for (int i = 0; i < len; i++) {
            h = h * HASH_PRIME + source.get(off + i);
        }
        return h;
    }

    private static boolean same(PagedReader a, long aOff, PagedReader b, long bOff, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            if (a.get(aOff + i) != b.get(bOff + i)) {
                return false;
            }
        }
        return true;
    }

    private static void writeInsert(PagedReader target, long from, long to, CountingOutput out) throws IOException {
        // The buffer fits the largest piece; it has length 0 when there is nothing to insert.
        byte[] chunk = new byte[(int) Math.min(MAX_INSERT, Math.max(0, to - from))];
        while (from < to) {
            int len = (int) Math.min(MAX_INSERT, to - from);
            for (int i = 0; i < len; i++) {
                chunk[i] = (byte) target.get(from + i);
            }
            out.write(INSERT);
            writeNumber(out, len);
            out.write(chunk, 0, len);
            from += len;
        }
    }

    /**
     * Seven bits per byte, lowest first, with the high bit set on all but the last. For example,
     * 300 is written as 0xAC 0x02. The unsigned shift makes a negative value end after ten bytes.
     */
    private static void writeNumber(OutputStream out, long value) throws IOException {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }

    /**
     * Stream end in the middle of a number throws EOFException.
     */
    private static long readNumber(InputStream in) throws IOException {
        long value = 0;
        for (int shift = 0;; shift += 7) {
            int b = in.read();
            if (b == -1) {
                throw new EOFException();
            }
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /**
     * Rebuilds the content from its base and its delta, writing it to the stream.
     */
    public static void apply(RandomAccessContentSource base, InputStream delta, OutputStream out) throws IOException {
        // Copies until the delta's end mark; out is not flushed or closed.
        InputStream in = getUncompressedStream(base, delta);
        byte[] buffer = new byte[8192];
        for (int r; (r = in.read(buffer)) != -1;) {
            out.write(buffer, 0, r);
        }
    }

    /**
     * Returns the content rebuilt from its base and its delta, as it is read. The base must stay
     * open while the stream is read.
     */
    public static InputStream getUncompressedStream(RandomAccessContentSource base, InputStream delta) {
        return new UndeltaInputStream(base, delta);
    }

    /**
     * Carries out the instructions of a delta as its bytes are read.
     */
    private static final class UndeltaInputStream extends InputStream {
        private final RandomAccessContentSource base;
        private final DataInputStream delta;
        /**
         * tag is the current instruction, left its bytes still to give, and copyFrom its next
         * position in the base.
         */
        private int tag = -1;
        private long copyFrom;
        private long left;
        private boolean ended;

        UndeltaInputStream(RandomAccessContentSource base, InputStream delta) {
            this.base = base;
            this.delta = new DataInputStream(delta);
        }

        /** Moves to the next instruction when the current one is done; false at the end. */
        private boolean next() throws IOException {
            // The loop passes over instructions of length 0.
            while (left == 0) {
                if (ended) {
                    return false;
                }
                tag = delta.read();
                switch (tag) {
                case END:
                    ended = true;
                    return false;
                case COPY:
                    copyFrom = readNumber(delta);
                    left = readNumber(delta);
                    break;
                case INSERT:
                    left = readNumber(delta);
                    break;
                case -1:
                    throw new EOFException("Delta ends without its end mark"); //$NON-NLS-1$
                default:
                    throw new IOException("Corrupt delta: instruction " + tag); //$NON-NLS-1$
                }
            }
            return true;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int r = read(one, 0, 1);
            return r == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (!next()) {
                return -1;
            }
            // One call gives bytes of a single instruction only, so short reads are normal.
            int want = (int) Math.min(len, left);
            int r;
            if (tag == COPY) {
                // The base may give fewer bytes than asked, so copyFrom moves by what was read.
                r = base.read(copyFrom, b, off, want);
                if (r == -1) {
                    throw new EOFException("Delta copies past the end of its base"); //$NON-NLS-1$
                }
                copyFrom += r;
            } else {
                r = delta.read(b, off, want);
                if (r == -1) {
                    throw new EOFException();
                }
            }
            left -= r;
            return r;
        }

        @Override
        public void close() throws IOException {
            // Only the delta is closed; the base belongs to the caller.
            delta.close();
        }
    }

    /**
     * Reads single bytes of a source through a cache of one page (pages start at multiples of the
     * page size).
     */
    private static final class PagedReader {
        private static final int PAGE = 1 << 16;
        private final RandomAccessContentSource source;
        private final long length;
        private final byte[] page = new byte[PAGE];
        private long pageStart = -1;
        private int pageLength;

        PagedReader(RandomAccessContentSource source) throws IOException {
            this.source = source;
            this.length = source.length();
        }

        long length() {
            return length;
        }

        int get(long position) throws IOException {
            if (pageStart < 0 || position < pageStart || position >= pageStart + pageLength) {
                // Pages start at multiples of PAGE; for example, position 70000 loads the page
                // starting at 65536.
                pageStart = position - position % PAGE;
                pageLength = 0;
                // A read may return fewer bytes, so the page is filled until it is full or the
                // source ends.
                while (pageLength < PAGE && pageStart + pageLength < length) {
                    int r = source.read(pageStart + pageLength, page, pageLength, PAGE - pageLength);
                    if (r <= 0) {
                        break;
                    }
                    pageLength += r;
                }
                // A position at or past the end of the source throws EOFException.
                if (pageLength == 0) {
                    throw new EOFException();
                }
            }
            // Bytes come back as 0 to 255, so hashes and comparisons treat them as unsigned.
            return page[(int) (position - pageStart)] & 0xff;
        }
    }

    /**
     * Counts the bytes written through it.
     */
    private static final class CountingOutput extends OutputStream {
        private final OutputStream out;
        /**
         * The number of bytes passed through; flush does not change it.
         */
        long count;

        CountingOutput(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }
    }
}
