/*
 * Stand-in for com.ibm.juno.core.ClassMeta of a REST/serialization framework,
 * which can't be had: the type a value is being converted to (handed to filters as a hint).
 */
package com.ibm.juno.core;

import java.lang.reflect.Type;

public class ClassMeta<T> {

	private final Class<T> innerClass;
	private final Type type;

	public ClassMeta(Class<T> innerClass, Type type) {
		this.innerClass = innerClass;
		this.type = type == null ? innerClass : type;
	}

	public ClassMeta(Class<T> innerClass) {
		this(innerClass, innerClass);
	}

	public Class<T> getInnerClass() {
		return innerClass;
	}

	/** The generic type (e.g. List&lt;String&gt;), or the class when there is none. */
	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return type.getTypeName();
	}
}
