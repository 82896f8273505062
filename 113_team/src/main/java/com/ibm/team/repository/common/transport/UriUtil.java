package com.ibm.team.repository.common.transport;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

/**
 * URI helpers of the repository transport.
 */
public final class UriUtil {

    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~"; //$NON-NLS-1$
    private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

    private UriUtil() {
    }

    /**
     * Percent-encodes the UTF-8 bytes of every character but the unreserved ones (letters, digits,
     * "-", "_", ".", "~"), so the text can stand as a query value or a path segment. Null gives null.
     */
    public static String encode(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if (c < 0x80 && UNRESERVED.indexOf(c) >= 0) {
                out.append((char) c);
            } else {
                out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
            }
        }
        return out.toString();
    }

    /**
     * Decodes %XX escapes (UTF-8) and "+" as a space; a "%" not followed by two hex digits stays.
     * Null gives null.
     */
    public static String decode(String value) {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length() && Character.digit(value.charAt(i + 1), 16) >= 0
                    && Character.digit(value.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+') {
                bytes.write(' ');
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < value.length() ? i + 2 : i + 1;
                byte[] b = value.substring(i, end).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
                i = end - 1;
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Whether the path of uri starts with the path of prefix, by whole segments ("/jts/a" starts
     * with "/jts" and "/jts/", not with "/jt"). Schemes and authorities are not compared.
     */
    public static boolean startsWithPath(URI uri, URI prefix) {
        String path = uri.getRawPath() == null ? "" : uri.getRawPath(); //$NON-NLS-1$
        String prefixPath = prefix.getRawPath() == null ? "" : prefix.getRawPath(); //$NON-NLS-1$
        if (prefixPath.endsWith("/")) { //$NON-NLS-1$
            prefixPath = prefixPath.substring(0, prefixPath.length() - 1);
        }
        if (!path.startsWith(prefixPath)) {
            return false;
        }
        return path.length() == prefixPath.length() || path.charAt(prefixPath.length()) == '/';
    }

    /**
     * The application context of a server URI: the first segment of its path with its leading
     * slash ("https://h:9443/jts/x" gives "/jts"); "" when the path has no segment.
     */
    public static String getAppContext(URI uri) {
        String path = uri.getRawPath();
        if (path == null || path.length() <= 1) {
            return ""; //$NON-NLS-1$
        }
        int end = path.indexOf('/', 1);
        return end < 0 ? path : path.substring(0, end);
    }

    /**
     * A URI of the given parts; path, query and fragment are taken as already encoded. A port of
     * -1 or a null part is left out.
     */
    public static URI fromComponents(String scheme, String host, int port, String rawPath, String rawQuery,
            String rawFragment) throws URISyntaxException {
        StringBuilder text = new StringBuilder();
        text.append(scheme).append("://").append(host); //$NON-NLS-1$
        if (port != -1) {
            text.append(':').append(port);
        }
        if (rawPath != null) {
            if (!rawPath.startsWith("/")) { //$NON-NLS-1$
                text.append('/');
            }
            text.append(rawPath);
        }
        if (rawQuery != null) {
            text.append('?').append(rawQuery);
        }
        if (rawFragment != null) {
            text.append('#').append(rawFragment);
        }
        return new URI(text.toString());
    }
}
