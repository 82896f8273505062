/*
 * Serializes a Java value tree to JSON text by recursive dispatch: write picks a form from the
 * runtime type, and writeObject and writeArray call write back for each member one level deeper.
 * writeString escapes text for both keys and string values. newLine adds line breaks and
 * indentation only when verbose is set, so compact output has no whitespace between tokens. No
 * state is shared, and none of the methods flush or close the caller's Writer.
 */
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Writes JSON text (RFC 8259) of JSON objects, arrays and plain values. Maps and collections other
 * than JSONObject/JSONArray are written as objects/arrays; other values as their string form.
 */
final class JSONWriter {

    private static final String INDENT = "  "; //$NON-NLS-1$

    private JSONWriter() {
    }

    /**
     * The order of the tests matters. A value that is both a Map and a Collection is written as an
     * object. Primitive arrays are not Object[], so they fall through to toString and are written
     * as a quoted string.
     */
    static void write(Writer writer, Object value, boolean verbose, int depth) throws IOException {
        if (value == null) {
            writer.write("null"); //$NON-NLS-1$
        } else if (value instanceof Map<?, ?>) {
            writeObject(writer, (Map<?, ?>) value, verbose, depth);
        } else if (value instanceof Collection<?>) {
            writeArray(writer, (Collection<?>) value, verbose, depth);
        } else if (value instanceof Object[]) {
            writeArray(writer, java.util.Arrays.asList((Object[]) value), verbose, depth);
        } else if (value instanceof Boolean) {
            writer.write(value.toString());
        } else if (value instanceof Number) {
            writeNumber(writer, (Number) value);
        } else {
            writeString(writer, value.toString());
        }
    }

    private static void writeObject(Writer writer, Map<?, ?> map, boolean verbose, int depth) throws IOException {
        writer.write('{');
        Iterator<? extends Map.Entry<?, ?>> entries = map.entrySet().iterator();
        // Emptiness is recorded before the loop, so an empty map yields {} with no newline even in
        // verbose mode.
        boolean any = entries.hasNext();
        while (entries.hasNext()) {
            Map.Entry<?, ?> entry = entries.next();
            // Example: with verbose set, depth 0 and the map {a=1}, this writes {, a newline and
            // two spaces, "a": 1, then a newline and }.
            newLine(writer, verbose, depth + 1);
            // A null key is written as the string "null".
            writeString(writer, String.valueOf(entry.getKey()));
            writer.write(verbose ? ": " : ":"); //$NON-NLS-1$ //$NON-NLS-2$
            write(writer, entry.getValue(), verbose, depth + 1);
            // A comma is written only when another entry follows, so there is never a trailing
            // comma.
            if (entries.hasNext()) {
                writer.write(',');
            }
        }
        if (any) {
            newLine(writer, verbose, depth);
        }
        writer.write('}');
    }

    private static void writeArray(Writer writer, Collection<?> list, boolean verbose, int depth) throws IOException {
        writer.write('[');
        Iterator<?> elements = list.iterator();
        // Same emptiness rule as for objects: an empty collection yields [].
        boolean any = elements.hasNext();
        while (elements.hasNext()) {
            newLine(writer, verbose, depth + 1);
            write(writer, elements.next(), verbose, depth + 1);
            if (elements.hasNext()) {
                writer.write(',');
            }
        }
        if (any) {
            newLine(writer, verbose, depth);
        }
        writer.write(']');
    }

    private static void writeNumber(Writer writer, Number number) throws IOException {
        if ((number instanceof Double && (((Double) number).isNaN() || ((Double) number).isInfinite()))
                || (number instanceof Float && (((Float) number).isNaN() || ((Float) number).isInfinite()))) {
            // JSON has no form for these
            writer.write("null"); //$NON-NLS-1$
        } else {
            writer.write(number.toString());
        }
    }

    static void writeString(Writer writer, String text) throws IOException {
        writer.write('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '"':
                writer.write("\\\""); //$NON-NLS-1$
                break;
            case '\\':
                writer.write("\\\\"); //$NON-NLS-1$
                break;
            case '\n':
                writer.write("\\n"); //$NON-NLS-1$
                break;
            case '\r':
                writer.write("\\r"); //$NON-NLS-1$
                break;
            case '\t':
                writer.write("\\t"); //$NON-NLS-1$
                break;
            case '\b':
                writer.write("\\b"); //$NON-NLS-1$
                break;
            case '\f':
                writer.write("\\f"); //$NON-NLS-1$
                break;
            default:
                if (c < 0x20) {
                    writer.write(String.format("\\u%04x", Integer.valueOf(c))); //$NON-NLS-1$
                } else {
                    writer.write(c);
                }
            }
        }
        writer.write('"');
    }

    /**
     * Indentation is depth copies of INDENT, so it grows two spaces per nesting level. Compact
     * mode writes nothing at all here.
     */
    private static void newLine(Writer writer, boolean verbose, int depth) throws IOException {
        if (verbose) {
            writer.write('\n');
            for (int i = 0; i < depth; i++) {
                writer.write(INDENT);
            }
        }
    }
}
