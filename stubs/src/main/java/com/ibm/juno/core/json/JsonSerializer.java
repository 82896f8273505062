/*
 * Stand-in for com.ibm.juno.core.json.JsonSerializer of a REST/serialization framework
 * which can't be had: writes objects as JSON. In simple (lax) mode strings are single-quoted
 * and keys that are plain names are written without quotes.
 */
package com.ibm.juno.core.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.WriterSerializer;

public class JsonSerializer extends WriterSerializer {

	public static final String JSON_simpleMode = "JsonSerializer.simpleMode";
	public static final String JSON_useWhitespace = "JsonSerializer.useWhitespace";
	public static final String SERIALIZER_useIndentation = "Serializer.useIndentation";

	/** Strict JSON. */
	public static final JsonSerializer DEFAULT = (JsonSerializer) new JsonSerializer().lock();
	/** Strict JSON with indentation. */
	public static final JsonSerializer DEFAULT_READABLE = (JsonSerializer) new JsonSerializer().setProperty(JSON_useWhitespace, true).lock();
	/** Simple (lax) JSON. */
	public static final JsonSerializer DEFAULT_LAX = (JsonSerializer) new Simple().lock();
	/** Simple (lax) JSON with indentation. */
	public static final JsonSerializer DEFAULT_LAX_READABLE = (JsonSerializer) new Simple().setProperty(JSON_useWhitespace, true).lock();

	/** JSON in simple (lax) mode, served as text/json+simple. */
	public static class Simple extends JsonSerializer {
		public Simple() {
			setProperty(JSON_simpleMode, true);
		}

		@Override
		public String[] getMediaTypes() {
			return new String[] { "application/json+simple", "text/json+simple" };
		}
	}

	@Override
	public JsonSerializer setProperty(String name, Object value) {
		super.setProperty(name, value);
		return this;
	}

	@Override
	public JsonSerializer addFilters(Class<?>... filters) {
		super.addFilters(filters);
		return this;
	}

	@Override
	public String[] getMediaTypes() {
		return new String[] { "application/json", "text/json" };
	}

	@Override
	protected void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		boolean simple = getBooleanProperty(JSON_simpleMode, callProperties, false);
		boolean ws = getBooleanProperty(JSON_useWhitespace, callProperties, false) || getBooleanProperty(SERIALIZER_useIndentation, callProperties, false);
		writeValue(tree, out, simple, ws ? 0 : -1);
		out.flush();
	}

	private static final java.util.regex.Pattern NAME = java.util.regex.Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

	private void writeValue(Object v, Writer w, boolean simple, int indent) throws IOException {
		if (v == null) {
			w.write("null");
		} else if (v instanceof Boolean) {
			w.write(v.toString());
		} else if (v instanceof Number) {
			String s = v.toString();
			if (s.equals("NaN") || s.contains("Infinity"))
				writeString(s, w, simple);
			else
				w.write(s);
		} else if (v instanceof Map) {
			Map<?,?> m = (Map<?,?>) v;
			w.write('{');
			boolean first = true;
			for (Map.Entry<?,?> e : m.entrySet()) {
				if (!first)
					w.write(',');
				first = false;
				newline(w, indent + 1);
				String k = String.valueOf(e.getKey());
				if (simple && NAME.matcher(k).matches())
					w.write(k);
				else
					writeString(k, w, simple);
				w.write(indent >= 0 ? ": " : ":");
				writeValue(e.getValue(), w, simple, indent < 0 ? -1 : indent + 1);
			}
			if (!m.isEmpty())
				newline(w, indent);
			w.write('}');
		} else if (v instanceof Iterable) {
			w.write('[');
			boolean first = true;
			for (Object o : (Iterable<?>) v) {
				if (!first)
					w.write(',');
				first = false;
				newline(w, indent + 1);
				writeValue(o, w, simple, indent < 0 ? -1 : indent + 1);
			}
			if (!first)
				newline(w, indent);
			w.write(']');
		} else {
			// In this stub, any object that is not null, a Boolean, a Number, a Map or an Iterable
			// is written as the string of its toString. This includes arrays and beans. Juno, by
			// contrast, writes beans as objects of their properties and arrays as JSON arrays.
			writeString(v.toString(), w, simple);
		}
	}

	private static void newline(Writer w, int indent) throws IOException {
		if (indent < 0)
			return;
		w.write('\n');
		for (int i = 0; i < indent; i++)
			w.write('\t');
	}

	private static void writeString(String s, Writer w, boolean simple) throws IOException {
		char q = simple ? '\'' : '"';
		w.write(q);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': w.write("\\\\"); break;
			case '\n': w.write("\\n"); break;
			case '\r': w.write("\\r"); break;
			case '\t': w.write("\\t"); break;
			case '\b': w.write("\\b"); break;
			case '\f': w.write("\\f"); break;
			default:
				if (c == q) {
					w.write('\\');
					w.write(c);
				} else if (c < 0x20) {
					w.write(String.format("\\u%04x", (int) c));
				} else {
					w.write(c);
				}
			}
		}
		w.write(q);
	}
}
