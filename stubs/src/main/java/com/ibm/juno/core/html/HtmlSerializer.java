/*
 * Stand-in for com.ibm.juno.core.html.HtmlSerializer of a REST/serialization framework
 * which can't be had: writes objects as HTML: objects as key/value tables, arrays of
 * objects with the same keys as tables with one row per entry, other arrays as lists, links and
 * URIs as anchors.
 */
package com.ibm.juno.core.html;

import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.WriterSerializer;
import com.ibm.juno.core.utils.Link;
import com.ibm.juno.core.xml.XmlSerializer;

public class HtmlSerializer extends WriterSerializer {

	public static final String HTML_title = "HtmlSerializer.title";
	public static final String HTML_description = "HtmlSerializer.description";
	/** How URIs are labelled: "uri" (the whole URI, default) or "lastToken" (its last path segment). */
	public static final String HTML_uriAnchorText = "HtmlSerializer.uriAnchorText";

	public static final HtmlSerializer DEFAULT = (HtmlSerializer) new HtmlSerializer().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/html" };
	}

	@Override
	protected void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		writeValue(tree, out, "lastToken".equals(String.valueOf(getProperty(HTML_uriAnchorText, callProperties))));
		out.flush();
	}

	protected void writeValue(Object v, Writer w, boolean lastToken) throws IOException {
		if (v == null) {
			w.write("<null/>");
		} else if (v instanceof Map) {
			w.write("<table type='object'><tr><th>key</th><th>value</th></tr>");
			for (Map.Entry<?,?> e : ((Map<?,?>) v).entrySet()) {
				w.write("<tr><td>");
				w.write(esc(String.valueOf(e.getKey())));
				w.write("</td><td>");
				writeValue(e.getValue(), w, lastToken);
				w.write("</td></tr>");
			}
			w.write("</table>");
		} else if (v instanceof Iterable) {
			Set<?> keys = commonKeys((Iterable<?>) v);
			if (keys != null) {
				w.write("<table type='array'><tr>");
				for (Object k : keys)
					w.write("<th>" + esc(String.valueOf(k)) + "</th>");
				w.write("</tr>");
				for (Object o : (Iterable<?>) v) {
					w.write("<tr>");
					for (Object k : keys) {
						w.write("<td>");
						writeValue(((Map<?,?>) o).get(k), w, lastToken);
						w.write("</td>");
					}
					w.write("</tr>");
				}
				w.write("</table>");
			} else {
				w.write("<ul type='array'>");
				for (Object o : (Iterable<?>) v) {
					w.write("<li>");
					writeValue(o, w, lastToken);
					w.write("</li>");
				}
				w.write("</ul>");
			}
		} else if (v instanceof Link) {
			Link l = (Link) v;
			w.write("<a href='" + esc(String.valueOf(l.getHref())) + "'>" + esc(String.valueOf(l.getText())) + "</a>");
		} else if (v instanceof URI || v instanceof URL) {
			String u = v.toString();
			String text = u;
			if (lastToken) {
				String p = u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
				text = p.substring(p.lastIndexOf('/') + 1);
				if (text.isEmpty())
					text = u;
			}
			w.write("<a href='" + esc(u) + "'>" + esc(text) + "</a>");
		} else {
			w.write(esc(v.toString()));
		}
	}

	// The keys when all entries are non-empty objects with the same keys, else null.
	private static Set<?> commonKeys(Iterable<?> l) {
		Set<?> keys = null;
		for (Object o : l) {
			if (!(o instanceof Map) || ((Map<?,?>) o).isEmpty())
				return null;
			Set<?> k = ((Map<?,?>) o).keySet();
			if (keys == null)
				keys = k;
			else if (!keys.equals(k))
				return null;
		}
		return keys;
	}

	protected static String esc(String s) {
		return XmlSerializer.escape(s);
	}
}
