/*
 * Stand-in for com.ibm.juno.core.serializer.Serializer of a REST/serialization framework
 * which can't be had: base of the serializers. A serializer turns the object into the plain
 * tree of its bean context (filters applied) and writes that tree in its format.
 */
package com.ibm.juno.core.serializer;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.juno.core.BeanContext;

public abstract class Serializer<W> {

	private final BeanContext beanContext = new BeanContext();
	private final Map<String,Object> properties = new LinkedHashMap<String,Object>();
	private boolean locked;

	/** Sets a property ("BeanContext.*" ones go to the bean context); returns this serializer. */
	public Serializer<W> setProperty(String name, Object value) {
		checkLock();
		if (name.startsWith("BeanContext."))
			beanContext.setProperty(name, value);
		properties.put(name, value);
		return this;
	}

	/** Adds filter classes to the bean context; returns this serializer. */
	public Serializer<W> addFilters(Class<?>... filters) {
		checkLock();
		beanContext.addFilters(filters);
		return this;
	}

	/** Makes this serializer unchangeable (the shared DEFAULT instances). */
	protected Serializer<W> lock() {
		locked = true;
		return this;
	}

	private void checkLock() {
		if (locked)
			throw new IllegalStateException("The shared serializer " + getClass().getName() + " can't be changed; create a new one");
	}

	public BeanContext getBeanContext() {
		return beanContext;
	}

	public Map<String,Object> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	/** The property value: from the call's properties first, then from this serializer's. */
	protected Object getProperty(String name, Map<String,Object> callProperties) {
		if (callProperties != null && callProperties.containsKey(name))
			return callProperties.get(name);
		return properties.get(name);
	}

	protected boolean getBooleanProperty(String name, Map<String,Object> callProperties, boolean defaultValue) {
		Object v = getProperty(name, callProperties);
		return v == null ? defaultValue : Boolean.parseBoolean(v.toString());
	}

	/** The media types this serializer writes (the first one is the response content type). */
	public abstract String[] getMediaTypes();

	public String getResponseContentType() {
		return getMediaTypes()[0];
	}

	/**
	 * Serializes the object to the output; callProperties are extra properties for this call only
	 * (may be null).
	 */
	public abstract void serialize(Object o, W out, Map<String,Object> callProperties) throws IOException, SerializeException;
}
