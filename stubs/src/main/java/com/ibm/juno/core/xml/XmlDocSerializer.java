/*
 * Stand-in for com.ibm.juno.core.xml.XmlDocSerializer of a REST/serialization framework
 * which can't be had: the XML serializer that writes a whole document (with the XML
 * declaration).
 */
package com.ibm.juno.core.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import com.ibm.juno.core.serializer.SerializeException;

public class XmlDocSerializer extends XmlSerializer {

	/** The same document, served as text/xml+simple. */
	public static class Simple extends XmlDocSerializer {
		@Override
		public String[] getMediaTypes() {
			return new String[] { "text/xml+simple" };
		}
	}

	@Override
	protected void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		out.write("<?xml version='1.0' encoding='UTF-8'?>");
		super.write(tree, out, callProperties);
	}
}
