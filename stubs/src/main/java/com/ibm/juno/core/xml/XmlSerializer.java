/*
 * Stand-in for com.ibm.juno.core.xml.XmlSerializer of a REST/serialization framework
 * which can't be had: writes objects as XML. Objects are &lt;object&gt; elements with one
 * child per key, arrays &lt;array&gt; elements with one child per entry; values other than strings
 * carry a type attribute (object, array, number, boolean, null).
 */
package com.ibm.juno.core.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.WriterSerializer;

public class XmlSerializer extends WriterSerializer {

	public static final XmlSerializer DEFAULT = (XmlSerializer) new XmlSerializer().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/xml", "application/xml" };
	}

	@Override
	protected void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		writeElement(null, tree, out);
		out.flush();
	}

	/** Writes the value as an element named by its key (or by its type when it has no key). */
	static void writeElement(String key, Object v, Writer w) throws IOException {
		String type = typeOf(v);
		String name = key == null ? type : encodeName(key);
		w.write('<');
		w.write(name);
		if (key != null && !type.equals("string"))
			w.write(" type='" + type + "'");
		if (v == null) {
			w.write("/>");
			return;
		}
		w.write('>');
		if (v instanceof Map) {
			for (Map.Entry<?,?> e : ((Map<?,?>) v).entrySet())
				writeElement(String.valueOf(e.getKey()), e.getValue(), w);
		} else if (v instanceof Iterable) {
			for (Object o : (Iterable<?>) v)
				writeElement(null, o, w);
		} else {
			w.write(escape(v.toString()));
		}
		w.write("</");
		w.write(name);
		w.write('>');
	}

	static String typeOf(Object v) {
		if (v == null)
			return "null";
		if (v instanceof Map)
			return "object";
		if (v instanceof Iterable)
			return "array";
		if (v instanceof Number)
			return "number";
		if (v instanceof Boolean)
			return "boolean";
		return "string";
	}

	/** Escapes text for element content and attribute values. */
	public static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default:
				if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' || c == '_' && s.startsWith("_x", i))
					sb.append("_x").append(String.format("%04X", (int) c)).append('_');
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A key as an XML element name: characters a name can't hold become _xHHHH_. */
	public static String encodeName(String key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			boolean ok = Character.isLetter(c) || c == '_' && !key.startsWith("_x", i) || i > 0 && (Character.isDigit(c) || c == '-' || c == '.');
			if (ok)
				sb.append(c);
			else
				sb.append("_x").append(String.format("%04X", (int) c)).append('_');
		}
		return sb.length() == 0 ? "_x0000_" : sb.toString();
	}

	/** The key an encoded element name stands for. */
	public static String decodeName(String name) {
		if (name.equals("_x0000_"))
			return "";
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("_x([0-9A-Fa-f]{4})_").matcher(name);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		m.appendTail(sb);
		return sb.toString();
	}
}
