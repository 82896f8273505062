/*
 * Stand-in for com.ibm.juno.core.serializer.WriterSerializer of the maker's REST/serialization
 * framework, which can't be had: a serializer that writes text.
 */
package com.ibm.juno.core.serializer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

public abstract class WriterSerializer extends Serializer<Writer> {

	@Override
	public WriterSerializer setProperty(String name, Object value) {
		super.setProperty(name, value);
		return this;
	}

	@Override
	public WriterSerializer addFilters(Class<?>... filters) {
		super.addFilters(filters);
		return this;
	}

	@Override
	public void serialize(Object o, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException {
		write(getBeanContext().toTree(o), out, callProperties);
	}

	/** Writes the plain tree (see BeanContext.toTree) in this serializer's format. */
	protected abstract void write(Object tree, Writer out, Map<String,Object> callProperties) throws IOException, SerializeException;

	/** Serializes the object to a string. */
	public String serialize(Object o) throws SerializeException {
		StringWriter w = new StringWriter();
		try {
			serialize(o, w, null);
		} catch (IOException e) {
			throw new SerializeException(e);
		}
		return w.toString();
	}

	/** Serializes the object to a string; a failure is thrown as a RuntimeException. */
	public String toString(Object o) {
		try {
			return serialize(o);
		} catch (SerializeException e) {
			throw new RuntimeException(e);
		}
	}
}
