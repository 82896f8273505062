/*
 * Stand-in for com.ibm.juno.core.parser.Parser of a REST/serialization framework,
 * which can't be had: base of the parsers. A parser reads its format into a plain tree (ObjectMap,
 * ObjectList, strings, numbers, booleans) and its bean context converts that tree to the type asked
 * for (filters applied).
 */
package com.ibm.juno.core.parser;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.juno.core.BeanContext;

public abstract class Parser<R> {

	private final BeanContext beanContext = new BeanContext();
	private final Map<String,Object> properties = new LinkedHashMap<String,Object>();
	private boolean locked;

	/** Sets a property ("BeanContext.*" ones go to the bean context); returns this parser. */
	public Parser<R> setProperty(String name, Object value) {
		checkLock();
		if (name.startsWith("BeanContext."))
			beanContext.setProperty(name, value);
		properties.put(name, value);
		return this;
	}

	/** Adds filter classes to the bean context; returns this parser. */
	public Parser<R> addFilters(Class<?>... filters) {
		checkLock();
		beanContext.addFilters(filters);
		return this;
	}

	/** Makes this parser unchangeable (the shared DEFAULT instances). */
	protected Parser<R> lock() {
		locked = true;
		return this;
	}

	private void checkLock() {
		if (locked)
			throw new IllegalStateException("The shared parser " + getClass().getName() + " can't be changed; create a new one");
	}

	public BeanContext getBeanContext() {
		return beanContext;
	}

	protected Object getProperty(String name, Map<String,Object> callProperties) {
		if (callProperties != null && callProperties.containsKey(name))
			return callProperties.get(name);
		return properties.get(name);
	}

	/** The media types this parser reads. */
	public abstract String[] getMediaTypes();

	/** Parses the input into the given (generic) type; callProperties may be null. */
	public Object parse(R in, Type type, Map<String,Object> callProperties) throws IOException, ParseException {
		return beanContext.convert(parseTree(in, callProperties), type);
	}

	@SuppressWarnings("unchecked")
	public <T> T parse(R in, Class<T> type) throws IOException, ParseException {
		return (T) parse(in, (Type) type, null);
	}

	/** Reads the input into the plain tree. */
	protected abstract Object parseTree(R in, Map<String,Object> callProperties) throws IOException, ParseException;
}
