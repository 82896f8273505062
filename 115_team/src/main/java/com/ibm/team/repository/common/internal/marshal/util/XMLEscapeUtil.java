package com.ibm.team.repository.common.internal.marshal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escaping of text for XML.
 */
public final class XMLEscapeUtil {

    /**
     * One or two hex digits in either case, so only references up to 0xFF match.
     */
    private static final Pattern CONTROL_CHARACTER_REFERENCE = Pattern.compile("&#x([0-9a-fA-F]{1,2});"); //$NON-NLS-1$

    private XMLEscapeUtil() {
    }

    /**
     * The text with the markup characters (&amp; &lt; &gt; &quot; ') as entity references and the
     * control characters other than tab, line feed and carriage return as character references
     * ("&#x1;"). Null gives null.
     */
    public static String convert(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                out.append("&amp;"); //$NON-NLS-1$
                break;
            case '<':
                out.append("&lt;"); //$NON-NLS-1$
                break;
            case '>':
                out.append("&gt;"); //$NON-NLS-1$
                break;
            case '"':
                out.append("&quot;"); //$NON-NLS-1$
                break;
            case '\'':
                out.append("&apos;"); //$NON-NLS-1$
                break;
            default:
                // Tab, line feed and carriage return pass through; other chars below 0x20 become
                // lowercase hex references without padding, e.g. char 1 gives "&#x1;" and char
                // 0x1B gives "&#x1b;".
                if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                    out.append("&#x").append(Integer.toHexString(c)).append(';'); //$NON-NLS-1$
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    /**
     * Turns the character references of control characters ("&#x1;") back into the characters.
     * Null gives null.
     */
    public static String decodeControlChars(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = CONTROL_CHARACTER_REFERENCE.matcher(text);
        StringBuffer out = new StringBuffer(text.length());
        while (matcher.find()) {
            int c = Integer.parseInt(matcher.group(1), 16);
            // References of 0x20 and above, such as "&#x41;", stay as written; only values below
            // 0x20 are restored, tab included.
            String replacement = c < 0x20 ? String.valueOf((char) c) : matcher.group();
            // Quoting keeps a '$' or '\' in the replacement from being read as group syntax.
            matcher.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
