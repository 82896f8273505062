/*
 * Stand-in for com.ibm.juno.core.html.HtmlDocSerializer of a REST/serialization framework
 * which can't be had: writes the HTML of HtmlSerializer inside a page with the title,
 * description and links set by properties.
 */
package com.ibm.juno.core.html;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.serializer.SerializeException;

public class HtmlDocSerializer extends HtmlSerializer {

	/** Links shown at the top of the page: a map (or its lax JSON text) of label to URL. */
	public static final String HTMLDOC_links = "HtmlDocSerializer.links";

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/html" };
	}

	@Override
	protected void write(Object tree, Writer w, Map<String,Object> callProperties) throws IOException, SerializeException {
		Object title = getProperty(HTML_title, callProperties);
		Object description = getProperty(HTML_description, callProperties);
		Object links = getProperty(HTMLDOC_links, callProperties);
		if (links instanceof String) {
			try {
				links = JsonParser.parseValue((String) links);
			} catch (ParseException e) {
				throw new SerializeException(e);
			}
		}
		w.write("<html><head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8'/>");
		if (title != null)
			w.write("<title>" + esc(title.toString()) + "</title>");
		w.write("<style>table{border-collapse:collapse}th,td{border:1px solid #ccc;padding:2px 6px;text-align:left;vertical-align:top}</style>");
		w.write("</head><body>");
		if (title != null)
			w.write("<h3 class='title'>" + esc(title.toString()) + "</h3>");
		if (description != null)
			w.write("<h5 class='description'>" + esc(description.toString()) + "</h5>");
		if (links instanceof Map) {
			w.write("<p class='links'>");
			boolean first = true;
			for (Map.Entry<?,?> e : ((Map<?,?>) links).entrySet()) {
				if (!first)
					w.write(" - ");
				first = false;
				w.write("<a href='" + esc(String.valueOf(e.getValue())) + "'>" + esc(String.valueOf(e.getKey())) + "</a>");
			}
			w.write("</p>");
		}
		w.write("<div class='data'>");
		super.write(tree, w, callProperties);
		w.write("</div></body></html>");
		w.flush();
	}
}
