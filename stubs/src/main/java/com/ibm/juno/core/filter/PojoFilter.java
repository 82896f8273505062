/*
 * Stand-in for com.ibm.juno.core.filter.PojoFilter of a REST/serialization framework
 * which can't be had: swaps a value of the normal type T for a value of the filtered type F
 * when serializing, and back when parsing.
 */
package com.ibm.juno.core.filter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.ibm.juno.core.ClassMeta;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.serializer.SerializeException;

public abstract class PojoFilter<T,F> extends Filter {

	private final Class<T> normalClass;
	private final Class<F> filteredClass;

	@SuppressWarnings("unchecked")
	protected PojoFilter() {
		Type[] args = resolveTypeArguments(getClass());
		normalClass = (Class<T>) rawClass(args[0]);
		filteredClass = (Class<F>) rawClass(args[1]);
	}

	/** Converts the normal object to its filtered form. */
	public abstract F filter(T o) throws SerializeException;

	/** Converts the filtered form back to the normal object; filters that only serialize can't do that. */
	public T unfilter(F f, ClassMeta<?> hint) throws ParseException {
		throw new ParseException("Filter ''{0}'' does not convert back to ''{1}''", getClass().getName(), normalClass.getName());
	}

	public Class<T> getNormalClass() {
		return normalClass;
	}

	public Class<F> getFilteredClass() {
		return filteredClass;
	}

	private static Class<?> rawClass(Type t) {
		if (t instanceof Class)
			return (Class<?>) t;
		if (t instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) t).getRawType();
		return Object.class;
	}

	// Walks up from the concrete filter class to PojoFilter<T,F>, resolving type variables on the way.
	private static Type[] resolveTypeArguments(Class<?> c) {
		Map<Type,Type> bindings = new HashMap<Type,Type>();
		Class<?> cur = c;
		while (cur != null && cur != PojoFilter.class) {
			Type sup = cur.getGenericSuperclass();
			Class<?> supRaw = cur.getSuperclass();
			if (sup instanceof ParameterizedType) {
				Type[] actual = ((ParameterizedType) sup).getActualTypeArguments();
				java.lang.reflect.TypeVariable<?>[] vars = supRaw.getTypeParameters();
				for (int i = 0; i < vars.length; i++) {
					Type a = actual[i];
					while (bindings.containsKey(a))
						a = bindings.get(a);
					bindings.put(vars[i], a);
				}
			}
			cur = supRaw;
		}
		java.lang.reflect.TypeVariable<?>[] vars = PojoFilter.class.getTypeParameters();
		Type[] r = new Type[2];
		for (int i = 0; i < 2; i++) {
			Type t = bindings.get(vars[i]);
			r[i] = t == null ? Object.class : t;
		}
		return r;
	}
}
