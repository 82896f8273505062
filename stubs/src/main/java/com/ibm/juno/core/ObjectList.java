/*
 * Stand-in for com.ibm.juno.core.ObjectList of a REST/serialization framework,
 * which can't be had: a JSON array as a list with typed getters. Its text form is JSON.
 */
package com.ibm.juno.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.parser.ParseException;

public class ObjectList extends LinkedList<Object> {

	private static final long serialVersionUID = 1L;

	public ObjectList() {
	}

	public ObjectList(Collection<?> c) {
		super(c);
	}

	public ObjectList(Object... values) {
		for (Object v : values)
			add(v);
	}

	/** Parses a JSON array text (lax syntax allowed). */
	public ObjectList(CharSequence json) throws ParseException {
		if (json != null) {
			ObjectList l = JsonParser.DEFAULT.parse(json.toString(), ObjectList.class);
			if (l != null)
				addAll(l);
		}
	}

	public ObjectList append(Object value) {
		add(value);
		return this;
	}

	public <T> T get(Class<T> type, int index) {
		return BeanContext.DEFAULT.convertToType(get(index), type);
	}

	public String getString(int index) {
		return get(String.class, index);
	}

	public Integer getInt(int index) {
		return get(Integer.class, index);
	}

	public Boolean getBoolean(int index) {
		return get(Boolean.class, index);
	}

	public ObjectMap getObjectMap(int index) {
		return get(ObjectMap.class, index);
	}

	public ObjectList getObjectList(int index) {
		return get(ObjectList.class, index);
	}

	/** The entries converted to the given type, as they are iterated. */
	public <E> Iterable<E> elements(final Class<E> type) {
		final Iterator<Object> i = iterator();
		return new Iterable<E>() {
			public Iterator<E> iterator() {
				return new Iterator<E>() {
					public boolean hasNext() {
						return i.hasNext();
					}

					public E next() {
						return BeanContext.DEFAULT.convertToType(i.next(), type);
					}

					public void remove() {
						i.remove();
					}
				};
			}
		};
	}

	@Override
	public String toString() {
		return JsonSerializer.DEFAULT_LAX.toString(this);
	}
}
