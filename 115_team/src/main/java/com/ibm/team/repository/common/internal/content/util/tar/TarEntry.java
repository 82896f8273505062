/*
 * Holds the fields of one tar entry and turns them into or out of a 512-byte ustar header block.
 * toHeader writes names as UTF-8 text and numbers as zero-padded octal, then computes the checksum
 * over the whole block; fromHeader parses the same layout back and takes an all-zero block as the
 * end of the archive. The size is the only field that can change after construction, so a writer
 * can set it once the entry's bytes have been counted.
 */
package com.ibm.team.repository.common.internal.content.util.tar;

/**
 * The header of one entry of a tar archive (POSIX ustar layout).
 */
public class TarEntry {

    private final String name;
    private final int mode;
    private final int uid;
    private final int gid;
    private long size;
    private final long modTime;
    private final byte type;
    private final String linkName;
    private final String userName;
    private final String groupName;
    private final int devMajor;
    private final int devMinor;

    /**
     * @param modTime seconds since 1970
     * @param type '0' for a file, '5' for a directory
     * @param reserved1 not written
     * @param reserved2 not written
     */
    public TarEntry(String name, int mode, int uid, int gid, long size, long modTime, byte type, String linkName, String userName,
            String groupName, int devMajor, int devMinor, int reserved1, int reserved2) {
        this.name = name;
        this.mode = mode;
        this.uid = uid;
        this.gid = gid;
        this.size = size;
        this.modTime = modTime;
        this.type = type;
        this.linkName = linkName;
        this.userName = userName;
        this.groupName = groupName;
        this.devMajor = devMajor;
        this.devMinor = devMinor;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /**
     * Package-private, so only this package can change the size after construction, as the output
     * stream does when an entry's size was unknown.
     */
    void setSize(long size) {
        this.size = size;
    }

    /**
     * Writes the 512-byte header block of the entry.
     */
    byte[] toHeader() {
        byte[] h = new byte[TarInputStream.BLOCK];
        String n = name;
        String prefix = ""; //$NON-NLS-1$
        // A name over 100 UTF-8 bytes is split at a '/' into a prefix and a short name; a 120-byte
        // path whose last '/' is at index 50 gives a 50-byte prefix and a 69-byte name.
        if (utf8(n).length > 100) {
            // The slash is sought no further right than index 155, since the prefix field holds
            // 155 bytes.
            int cut = n.lastIndexOf('/', Math.min(n.length() - 1, 155));
            // Fails when no slash lies past index 0 or either part still overflows its field in
            // UTF-8 bytes.
            if (cut <= 0 || utf8(n.substring(cut + 1)).length > 100 || utf8(n.substring(0, cut)).length > 155) {
                throw new IllegalArgumentException("Tar entry name too long: " + n); //$NON-NLS-1$
            }
            prefix = n.substring(0, cut);
            n = n.substring(cut + 1);
        }
        put(h, 0, 100, utf8(n));
        octal(h, 100, 8, mode);
        octal(h, 108, 8, uid);
        octal(h, 116, 8, gid);
        octal(h, 124, 12, size);
        octal(h, 136, 12, modTime);
        // The checksum field counts as eight spaces while the sum is taken, as the ustar format
        // requires.
        for (int i = 148; i < 156; i++) {
            h[i] = ' ';
        }
        h[156] = type;
        put(h, 157, 100, utf8(linkName));
        put(h, 257, 6, utf8("ustar")); //$NON-NLS-1$
        put(h, 263, 2, utf8("00")); //$NON-NLS-1$
        put(h, 265, 32, utf8(userName));
        put(h, 297, 32, utf8(groupName));
        octal(h, 329, 8, devMajor);
        octal(h, 337, 8, devMinor);
        put(h, 345, 155, utf8(prefix));
        // Adds all 512 bytes as unsigned values.
        long sum = 0;
        for (byte b : h) {
            sum += b & 0xff;
        }
        // The sum is written as six octal digits and a NUL, then a space; a sum of 4660 becomes
        // 011064.
        octal(h, 148, 7, sum);
        h[155] = ' ';
        return h;
    }

    /**
     * Reads a header block; null for the zero block that ends the archive.
     */
    static TarEntry fromHeader(byte[] h) {
        // Any non-zero byte means a real header.
        boolean empty = true;
        for (byte b : h) {
            if (b != 0) {
                empty = false;
                break;
            }
        }
        if (empty) {
            return null;
        }
        String name = text(h, 0, 100);
        String prefix = text(h, 345, 155);
        // A non-empty prefix is joined back with '/', undoing the split made by toHeader.
        if (prefix.length() > 0) {
            name = prefix + '/' + name;
        }
        return new TarEntry(name, (int) parseOctal(h, 100, 8), (int) parseOctal(h, 108, 8), (int) parseOctal(h, 116, 8),
                parseOctal(h, 124, 12), parseOctal(h, 136, 12), h[156], text(h, 157, 100), text(h, 265, 32), text(h, 297, 32),
                (int) parseOctal(h, 329, 8), (int) parseOctal(h, 337, 8), 0, 0);
    }

    private static byte[] utf8(String s) {
        try {
            // Null becomes an empty string, so an absent field is written as all zero bytes.
            return (s == null ? "" : s).getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void put(byte[] h, int off, int len, byte[] value) {
        // Copies at most len bytes, cutting longer values; the rest of the field stays zero.
        System.arraycopy(value, 0, h, off, Math.min(len, value.length));
    }

    private static void octal(byte[] h, int off, int len, long value) {
        String s = Long.toOctalString(value);
        // One byte is kept for the closing NUL, so a field of len bytes holds len-1 octal digits;
        // the 12-byte size field tops out at 8^11-1, that is 8589934591.
        if (s.length() > len - 1) {
            throw new IllegalArgumentException("Value too large for a tar header field: " + value); //$NON-NLS-1$
        }
        // Mode 420 is 644 in octal and goes into an 8-byte field as 0000644 followed by a NUL.
        int pad = len - 1 - s.length();
        for (int i = 0; i < pad; i++) {
            h[off + i] = '0';
        }
        put(h, off + pad, s.length(), utf8(s));
        h[off + len - 1] = 0;
    }

    private static long parseOctal(byte[] h, int off, int len) {
        long value = 0;
        for (int i = off; i < off + len; i++) {
            byte b = h[i];
            // A NUL or space ends the number only after a non-zero digit; before that it is
            // skipped along with leading zeros.
            if (b == 0 || b == ' ') {
                if (value != 0) {
                    break;
                }
                continue;
            }
            // Each octal digit adds three bits: 644 gives ((6*8)+4)*8+4 = 420.
            value = (value << 3) + (b - '0');
        }
        return value;
    }

    private static String text(byte[] h, int off, int len) {
        int end = off;
        // Text ends at the first NUL or at the field's end, so a field filled to its full length
        // needs no terminator.
        while (end < off + len && h[end] != 0) {
            end++;
        }
        try {
            return new String(h, off, end - off, "UTF-8"); //$NON-NLS-1$
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + " (" + size + " bytes)"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
