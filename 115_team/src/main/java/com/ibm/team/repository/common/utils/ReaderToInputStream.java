/*
 * Encodes the characters of a VerifyLineDelimiterInputStream back to bytes in that reader's
 * encoding, replacing malformed or unmappable input. fill refills the byte buffer on demand: it
 * encodes what the char buffer holds, reads more characters when the encoder runs dry, and at the
 * reader's end flushes the encoder once. Each read hands out bytes only from that buffer.
 */
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * The bytes of the characters of a {@link VerifyLineDelimiterInputStream}, encoded in the
 * encoding they were read in.
 */
public class ReaderToInputStream extends InputStream {

    private final VerifyLineDelimiterInputStream reader;
    private final CharsetEncoder encoder;
    private final CharBuffer chars = CharBuffer.allocate(4096);
    private final ByteBuffer bytes = ByteBuffer.allocate(16384);
    private boolean endOfInput;
    private boolean flushed;

    public ReaderToInputStream(VerifyLineDelimiterInputStream reader) {
        this.reader = reader;
        this.encoder = Charset.forName(reader.getEncoding()).newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Both buffers start flipped and empty, so the first fill finds no bytes and begins by
        // encoding and reading characters.
        chars.flip();
        bytes.flip();
    }

    /**
     * Returns true with bytes left to hand out, or false once the encoder has been flushed and
     * every byte handed out; it loops because an encode pass can yield no bytes.
     */
    private boolean fill() throws IOException {
        while (!bytes.hasRemaining()) {
            if (flushed) {
                return false;
            }
            bytes.clear();
            // Passing endOfInput tells the encoder no characters follow, so a character left
            // unfinished at the end counts as malformed and is replaced.
            CoderResult result = encoder.encode(chars, bytes, endOfInput);
            if (result.isError()) {
                result.throwException();
            }
            if (result.isUnderflow()) {
                if (endOfInput) {
                    encoder.flush(bytes);
                    flushed = true;
                } else {
                    // all characters that can be encoded are; read more (keeping an unfinished pair)
                    chars.compact();
                    // chars is heap-allocated with offset 0, so its position is the array index to
                    // read into.
                    int n = reader.read(chars.array(), chars.position(), chars.remaining());
                    if (n == -1) {
                        endOfInput = true;
                    } else {
                        chars.position(chars.position() + n);
                    }
                    chars.flip();
                }
            }
            bytes.flip();
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return bytes.get() & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, bytes.remaining());
        bytes.get(b, off, n);
        return n;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
