/*
 * Stand-in for com.ibm.juno.core.urlencoding.UrlEncodingParser of the maker's REST/serialization
 * framework, which can't be had: reads a form body (key=value&amp;...) whose values are in
 * URL-Encoding Object Notation. A key given more than once gives the list of its values.
 */
package com.ibm.juno.core.urlencoding;

import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.Map;

import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.ReaderParser;
import com.ibm.juno.core.utils.IOUtils;

public class UrlEncodingParser extends ReaderParser {

	public static final UrlEncodingParser DEFAULT = (UrlEncodingParser) new UrlEncodingParser().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "application/x-www-form-urlencoded" };
	}

	@Override
	protected Object parseTree(Reader in, Map<String,Object> callProperties) throws IOException, ParseException {
		String s = IOUtils.read(in).trim();
		if (s.isEmpty())
			return null;
		if (s.indexOf('=') < 0)
			return UonParser.parseUon(URLDecoder.decode(s, "UTF-8"));
		ObjectMap m = new ObjectMap();
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
			Object v = i < 0 ? null : UonParser.parseUon(URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			if (m.containsKey(k)) {
				Object prev = m.get(k);
				ObjectList l;
				if (prev instanceof RepeatedValues) {
					l = (ObjectList) prev;
				} else {
					l = new RepeatedValues();
					l.add(prev);
					m.put(k, l);
				}
				l.add(v);
			} else {
				m.put(k, v);
			}
		}
		return m;
	}

	// The values of a key given more than once.
	private static final class RepeatedValues extends ObjectList {
		private static final long serialVersionUID = 1L;
	}
}
