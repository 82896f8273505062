/*
 * Stand-in for com.ibm.juno.core.urlencoding.UrlEncodingSerializer of the maker's
 * REST/serialization framework, which can't be had: writes an object as a form body
 * (key=value&amp;...), each value in URL-Encoding Object Notation, keys and values URL-encoded.
 */
package com.ibm.juno.core.urlencoding;

import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Map;

import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.WriterSerializer;

public class UrlEncodingSerializer extends WriterSerializer {

	public static final UrlEncodingSerializer DEFAULT = (UrlEncodingSerializer) new UrlEncodingSerializer().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "application/x-www-form-urlencoded" };
	}

	@Override
	protected void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		if (tree instanceof Map) {
			boolean first = true;
			for (Map.Entry<?,?> e : ((Map<?,?>) tree).entrySet()) {
				if (!first)
					out.write('&');
				first = false;
				out.write(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"));
				out.write('=');
				out.write(URLEncoder.encode(UonSerializer.toUon(e.getValue()), "UTF-8"));
			}
		} else if (tree instanceof Iterable) {
			int i = 0;
			for (Object o : (Iterable<?>) tree) {
				if (i > 0)
					out.write('&');
				out.write(i++ + "=");
				out.write(URLEncoder.encode(UonSerializer.toUon(o), "UTF-8"));
			}
		} else {
			out.write(URLEncoder.encode(UonSerializer.toUon(tree), "UTF-8"));
		}
		out.flush();
	}
}
