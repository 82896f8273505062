package com.ibm.team.repository.common.transport;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP helpers shared by the client and the server side of the repository transport: the media
 * types and character encodings the transport negotiates, and header parsing.
 */
public class HttpUtil {

    /**
     * The media types of the transport; {@link #toString()} gives the MIME type.
     */
    public enum MediaType {
        /**
         * Distinct from APP_JSON; fromString maps "text/json" here and "application/json" there.
         */
        JSON("text/json"), //$NON-NLS-1$
        APP_JSON("application/json"), //$NON-NLS-1$
        /** Atom (the Atom Publishing Protocol's media type). */
        APP("application/atom+xml"), //$NON-NLS-1$
        RSS("application/rss+xml"), //$NON-NLS-1$
        XML("application/xml"), //$NON-NLS-1$
        TEXT("text/xml"), //$NON-NLS-1$
        TEXT_PLAIN("text/plain"), //$NON-NLS-1$
        HTML("text/html"), //$NON-NLS-1$
        XHTML("application/xhtml+xml"), //$NON-NLS-1$
        FORM_URLENCODED("application/x-www-form-urlencoded"), //$NON-NLS-1$
        ANY("*/*"), //$NON-NLS-1$
        /** A media type the transport does not support. */
        UNKNOWN("unknown"); //$NON-NLS-1$

        private final String mimeType;

        private MediaType(String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            return mimeType;
        }

        /**
         * @return the media type whose MIME type the value starts with (parameters such as
         *         ";q=0.5" are ignored), or null when it is none of them
         */
        public static MediaType fromString(String value) {
            if (value == null) {
                return null;
            }
            String v = value.trim();
            // Parameters are cut off and case is ignored: " Application/JSON; charset=UTF-8 "
            // gives APP_JSON.
            int semi = v.indexOf(';');
            if (semi >= 0) {
                v = v.substring(0, semi).trim();
            }
            for (MediaType t : values()) {
                // UNKNOWN is skipped so the literal "unknown" does not map to it; any unmatched
                // value gives null.
                if (t != UNKNOWN && t.mimeType.equalsIgnoreCase(v)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * The character encodings of the transport; {@link #toString()} gives the charset name.
     */
    public enum CharsetEncoding {
        UTF8("UTF-8"), //$NON-NLS-1$
        ISO8859("ISO-8859-1"), //$NON-NLS-1$
        /** Any encoding is acceptable. */
        ANY("*"); //$NON-NLS-1$

        private final String name;

        private CharsetEncoding(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * @return the charset of this encoding (UTF-8 for ANY)
         */
        public Charset toCharset() {
            // "*" is not a legal charset name and Charset.forName would throw for it, so ANY falls
            // back to UTF-8.
            return Charset.forName(this == ANY ? UTF8.name : name);
        }
    }

    /**
     * @return the value of a Content-Type header for the MIME type and charset (no charset
     *         parameter when charset is null)
     */
    public static String contentTypeHeader(String mediaType, String charset) {
        if (charset == null) {
            return mediaType;
        }
        // ("application/json", "UTF-8") gives "application/json;charset=UTF-8", without a space.
        return mediaType + ";charset=" + charset; //$NON-NLS-1$
    }

    /**
     * @return a buffered writer that encodes in the given charset (UTF-8 for ANY)
     */
    public static Writer createWriter(OutputStream stream, CharsetEncoding charset) {
        // Null and ANY both give UTF-8.
        Charset cs = Charset.forName(charset == null || charset == CharsetEncoding.ANY ? CharsetEncoding.UTF8.toString() : charset.toString());
        return new BufferedWriter(new OutputStreamWriter(stream, cs));
    }

    /**
     * @return the time (ms) cut down to whole seconds, the precision of HTTP dates
     */
    public static long roundToSeconds(long time) {
        // floorDiv rounds toward negative infinity: 1999 gives 1000 and -1 gives -1000, where
        // plain division would give 0.
        return Math.floorDiv(time, 1000L) * 1000L;
    }

    /**
     * @return whether the request comes from a web browser (its User-Agent names Mozilla, as all
     *         browsers do)
     */
    public static boolean isRequestFromBrowser(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent"); //$NON-NLS-1$
        // A request without a User-Agent header counts as not from a browser.
        return userAgent != null && userAgent.contains("Mozilla"); //$NON-NLS-1$
    }

    /**
     * Splits the value of a list header ("#rule" of RFC 2616: elements separated by commas,
     * quoted strings kept whole) into its trimmed, non-empty elements.
     */
    public static List<String> splitHashRuleHeader(String header) {
        // Unbounded, so this form never throws; a null header gives an empty list.
        return splitHashRuleHeader(header, 0, Integer.MAX_VALUE);
    }

    /**
     * Like {@link #splitHashRuleHeader(String)}, for a header that must have between min and max
     * elements.
     * 
     * @throws IllegalArgumentException when the header has fewer or more elements
     */
    public static List<String> splitHashRuleHeader(String header, int min, int max) {
        List<String> result = new ArrayList<String>();
        if (header != null) {
            StringBuilder current = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < header.length(); i++) {
                char c = header.charAt(i);
                if (c == '"') {
                    // The quote stays in the element, so a quoted element keeps its quotes.
                    quoted = !quoted;
                    current.append(c);
                } else if (c == '\\' && quoted && i + 1 < header.length()) {
                    // Inside quotes a backslash and the next character are kept together, so \"
                    // does not end the quote. A trailing backslash is kept as a plain character.
                    current.append(c).append(header.charAt(++i));
                } else if (c == ',' && !quoted) {
                    // Only commas outside quotes split: 'a, "b,c" ,,d' gives [a, "b,c", d].
                    addElement(result, current);
                    current.setLength(0);
                } else {
                    current.append(c);
                }
            }
            // The text after the last comma is the final element.
            addElement(result, current);
        }
        // A null or empty header has zero elements and fails whenever min is above 0.
        if (result.size() < min || result.size() > max) {
            throw new IllegalArgumentException("Header \"" + header + "\" must have between " + min + " and " + max + " elements"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return result;
    }

    private static void addElement(List<String> result, StringBuilder element) {
        String s = element.toString().trim();
        // Empty elements are dropped and do not count toward min or max.
        if (s.length() > 0) {
            result.add(s);
        }
    }
}
