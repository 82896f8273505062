/*
 * Stand-in for com.ibm.juno.core.plaintext.PlainTextSerializer of the maker's REST/serialization
 * framework, which can't be had: writes an object as its text (toString after filters).
 */
package com.ibm.juno.core.plaintext;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.serializer.WriterSerializer;

public class PlainTextSerializer extends WriterSerializer {

	public static final PlainTextSerializer DEFAULT = (PlainTextSerializer) new PlainTextSerializer().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/plain" };
	}

	@Override
	protected void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		out.write(tree == null ? "null" : tree.toString());
		out.flush();
	}
}
