package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.ItemType;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Text helpers of {@link com.ibm.team.repository.common.Location}: percent encoding of what a URI
 * may not hold, query strings, named identifiers of item types.
 */
public final class LocationUtil {

    private static final String UTF8 = "UTF-8"; //$NON-NLS-1$
    /** Characters kept as they are: unreserved ones, the delimiters of a location and '%'. */
    private static final String KEPT = "-_.~!$&'()*+,;=:@/?#%"; //$NON-NLS-1$

    private LocationUtil() {
    }

    /**
     * Percent-encodes (in UTF-8) every character a URI may not hold; the delimiters of paths and
     * queries and existing escapes are kept, so "itemPath/T/a b?x=1" gives "itemPath/T/a%20b?x=1".
     */
    public static String encode(String s) throws UnsupportedEncodingException {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // Only ASCII letters and digits are kept as they are; other letters are encoded. '%'
            // is kept so existing escapes are not encoded twice.
            if (cp < 128 && (Character.isLetterOrDigit(cp) || KEPT.indexOf(cp) >= 0)) {
                b.append((char) cp);
            } else {
                // Every UTF-8 byte of the code point becomes one escape. For example, 'é' (U+00E9)
                // gives "%C3%A9", and a space gives "%20".
                for (byte each : new String(Character.toChars(cp)).getBytes(UTF8)) {
                    // Masking with 0xF is needed because bytes are signed and shifting a negative
                    // byte extends the sign.
                    b.append('%').append(Character.toUpperCase(Character.forDigit((each >> 4) & 0xF, 16)))
                        .append(Character.toUpperCase(Character.forDigit(each & 0xF, 16)));
                }
            }
        }
        return b.toString();
    }

    /**
     * Decodes the percent escapes (UTF-8); '+' stays as it is.
     */
    public static String decode(String s) throws UnsupportedEncodingException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder b = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            bytes.reset();
            // A run of consecutive escapes is gathered so multi-byte UTF-8 sequences decode
            // together, as "%C3%A9" gives "é".
            while (i + 2 < s.length() && s.charAt(i) == '%'
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write((Character.digit(s.charAt(i + 1), 16) << 4) | Character.digit(s.charAt(i + 2), 16));
                i += 3;
            }
            if (bytes.size() > 0) {
                b.append(new String(bytes.toByteArray(), UTF8));
            } else {
                // A '%' not followed by two hex digits is copied literally.
                b.append(s.charAt(i));
                i++;
            }
        }
        return b.toString();
    }

    /**
     * The parameters of a query string (<code>a=1&amp;b=2&amp;a=3</code>), decoded, each with
     * all its values in order; a parameter without '=' has the value "".
     */
    public static Map<String, String[]> parseQueryParameters(String queryString) {
        Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        if (queryString != null && queryString.length() > 0) {
            // split drops trailing empty strings, and the check below skips empty pairs such as
            // those from "a=1&&b=2".
            for (String pair : queryString.split("&")) { //$NON-NLS-1$
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decodeQueryPart(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decodeQueryPart(pair.substring(eq + 1)); //$NON-NLS-1$
                // Repeated names collect their values in order, keyed at the name's first
                // appearance.
                List<String> list = values.get(name);
                if (list == null) {
                    list = new ArrayList<String>(1);
                    values.put(name, list);
                }
                list.add(value);
            }
        }
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            result.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
        }
        return result;
    }

    private static String decodeQueryPart(String s) {
        try {
            // Unlike decode, URLDecoder turns '+' into a space. Malformed escapes leave the part
            // undecoded.
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /**
     * Whether items of the item's type have a named identifier (an attribute that names them, as
     * the user id names a contributor).
     */
    public static boolean hasNamedIdentifier(IItemHandle item) {
        // A handle whose type is not an ItemType gives false.
        return item != null && item.getItemType() instanceof ItemType && ((ItemType) item.getItemType()).idPropertyName() != null;
    }
}
