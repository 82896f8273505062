package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import com.ibm.team.repository.common.LineDelimiter;

/**
 * Reads the characters of a text content (bytes in a given encoding) and turns every line
 * delimiter in it (CR LF, LF or a lone CR) into the wanted one, counting the delimiters. The
 * characters it yields are encoded back to bytes by {@link ReaderToInputStream}.
 */
public class VerifyLineDelimiterInputStream extends Reader {

    private static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

    private final PushbackReader reader;
    private final String encoding;
    private final String delimiter;
    private int lineDelimiterCount;
    /** Characters of a delimiter still to be handed out. */
    private String pending = ""; //$NON-NLS-1$
    private int pendingPos;

    public VerifyLineDelimiterInputStream(InputStream in, String encoding, LineDelimiter lineDelimiter) throws UnsupportedEncodingException {
        // A null encoding means UTF-8; getEncoding() returns this, so ReaderToInputStream encodes
        // back with the same charset.
        this.encoding = encoding == null ? DEFAULT_ENCODING : encoding;
        // One character of pushback is enough, since only the character after a CR is ever unread.
        this.reader = new PushbackReader(new InputStreamReader(in, this.encoding), 1);
        switch (lineDelimiter) {
        case LINE_DELIMITER_CRLF:
            delimiter = "\r\n"; //$NON-NLS-1$
            break;
        case LINE_DELIMITER_CR:
            delimiter = "\r"; //$NON-NLS-1$
            break;
        case LINE_DELIMITER_LF:
        // The platform choice also yields LF here.
        case LINE_DELIMITER_PLATFORM:
            delimiter = "\n"; //$NON-NLS-1$
            break;
        default:
            throw new IllegalArgumentException("No line delimiter to convert to: " + lineDelimiter); //$NON-NLS-1$
        }
    }

    /**
     * Returns the encoding of the characters.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Returns the number of line delimiters read so far.
     */
    public int getLineDelimiterCount() {
        return lineDelimiterCount;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            // Delimiter characters go out first, so a two-character delimiter that does not fit in
            // cbuf carries over to the next call.
            if (pendingPos < pending.length()) {
                cbuf[off + n++] = pending.charAt(pendingPos++);
                continue;
            }
            int c = reader.read();
            if (c == -1) {
                break;
            }
            if (c == '\r' || c == '\n') {
                if (c == '\r') {
                    // CR LF counts as one delimiter; any other following character is pushed back
                    // to be read next. A CR at end of input counts alone.
                    int next = reader.read();
                    if (next != '\n' && next != -1) {
                        reader.unread(next);
                    }
                }
                lineDelimiterCount++;
                pending = delimiter;
                pendingPos = 0;
                continue;
            }
            cbuf[off + n++] = (char) c;
        }
        // With len above 0, n is 0 only at end of input, reported as -1.
        return n == 0 ? -1 : n;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
