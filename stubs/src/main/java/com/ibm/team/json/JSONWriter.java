/*
 * Stand-in for the JSON library of the web-application framework (com.ibm.team.json): writes
 * maps, lists, strings, numbers, booleans and null as JSON text, on one line or indented.
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

class JSONWriter {

	private JSONWriter() {
	}

	static void write(Writer out, Object value, boolean verbose, int depth) throws IOException {
		if (value == null) {
			out.write("null");
		} else if (value instanceof Map) {
			writeObject(out, (Map<?, ?>) value, verbose, depth);
		} else if (value instanceof Collection) {
			writeArray(out, (Collection<?>) value, verbose, depth);
		} else if (value instanceof Object[]) {
			writeArray(out, java.util.Arrays.asList((Object[]) value), verbose, depth);
		} else if (value instanceof Boolean) {
			out.write(value.toString());
		} else if (value instanceof Number) {
			writeNumber(out, (Number) value);
		} else {
			writeString(out, value.toString());
		}
	}

	private static void writeNumber(Writer out, Number number) throws IOException {
		if ((number instanceof Double && (((Double) number).isNaN() || ((Double) number).isInfinite()))
				|| (number instanceof Float && (((Float) number).isNaN() || ((Float) number).isInfinite()))) {
			out.write("null"); // JSON has no NaN or infinity
		} else {
			out.write(number.toString());
		}
	}

	private static void writeObject(Writer out, Map<?, ?> map, boolean verbose, int depth) throws IOException {
		out.write('{');
		Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<?, ?> entry = it.next();
			newline(out, verbose, depth + 1);
			writeString(out, String.valueOf(entry.getKey()));
			out.write(verbose ? ": " : ":");
			write(out, entry.getValue(), verbose, depth + 1);
			if (it.hasNext()) {
				out.write(',');
			}
		}
		if (!map.isEmpty()) {
			newline(out, verbose, depth);
		}
		out.write('}');
	}

	private static void writeArray(Writer out, Collection<?> list, boolean verbose, int depth) throws IOException {
		out.write('[');
		Iterator<?> it = list.iterator();
		while (it.hasNext()) {
			newline(out, verbose, depth + 1);
			write(out, it.next(), verbose, depth + 1);
			if (it.hasNext()) {
				out.write(',');
			}
		}
		if (!list.isEmpty()) {
			newline(out, verbose, depth);
		}
		out.write(']');
	}

	private static void newline(Writer out, boolean verbose, int depth) throws IOException {
		if (verbose) {
			out.write('\n');
			for (int i = 0; i < depth; i++) {
				out.write("   ");
			}
		}
	}

	static void writeString(Writer out, String s) throws IOException {
		out.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.write("\\\""); break;
			case '\\': out.write("\\\\"); break;
			case '\b': out.write("\\b"); break;
			case '\f': out.write("\\f"); break;
			case '\n': out.write("\\n"); break;
			case '\r': out.write("\\r"); break;
			case '\t': out.write("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					out.write(String.format("\\u%04x", (int) c));
				} else {
					out.write(c);
				}
			}
		}
		out.write('"');
	}
}
