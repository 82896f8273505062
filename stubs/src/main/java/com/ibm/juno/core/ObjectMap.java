/*
 * Stand-in for com.ibm.juno.core.ObjectMap of a REST/serialization framework,
 * which can't be had: a JSON object as an ordered map with typed getters. Its text form is JSON.
 */
package com.ibm.juno.core;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.parser.ParseException;

public class ObjectMap extends LinkedHashMap<String,Object> {

	private static final long serialVersionUID = 1L;

	public ObjectMap() {
	}

	public ObjectMap(Map<String,?> m) {
		super(m);
	}

	/** Parses a JSON object text (lax syntax allowed). */
	public ObjectMap(CharSequence json) throws ParseException {
		if (json != null) {
			ObjectMap m = JsonParser.DEFAULT.parse(json.toString(), ObjectMap.class);
			if (m != null)
				putAll(m);
		}
	}

	/** Puts the entry and returns this map, for chaining. */
	public ObjectMap append(String key, Object value) {
		put(key, value);
		return this;
	}

	public <T> T get(Class<T> type, String key) {
		return BeanContext.DEFAULT.convertToType(get(key), type);
	}

	public String getString(String key) {
		return get(String.class, key);
	}

	public String getString(String key, String defVal) {
		String s = getString(key);
		return s == null ? defVal : s;
	}

	public Integer getInt(String key) {
		return get(Integer.class, key);
	}

	public Integer getInt(String key, Integer defVal) {
		Integer i = getInt(key);
		return i == null ? defVal : i;
	}

	public Long getLong(String key) {
		return get(Long.class, key);
	}

	public Boolean getBoolean(String key) {
		return get(Boolean.class, key);
	}

	public Boolean getBoolean(String key, Boolean defVal) {
		Boolean b = getBoolean(key);
		return b == null ? defVal : b;
	}

	public ObjectMap getObjectMap(String key) {
		return get(ObjectMap.class, key);
	}

	public ObjectList getObjectList(String key) {
		return get(ObjectList.class, key);
	}

	/** Converts this map to the given type (e.g. a bean). */
	public <T> T cast(Class<T> type) {
		return BeanContext.DEFAULT.convertToType(this, type);
	}

	@Override
	public String toString() {
		return JsonSerializer.DEFAULT_LAX.toString(this);
	}
}
