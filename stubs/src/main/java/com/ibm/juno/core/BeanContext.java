/*
 * Stand-in for com.ibm.juno.core.BeanContext of a REST/serialization framework,
 * which can't be had: finds the properties of beans, applies filters, turns objects into the plain
 * tree the serializers write (ObjectMap, ObjectList, strings, numbers, booleans, links) and converts
 * parsed trees back to the types callers ask for.
 */
package com.ibm.juno.core;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.juno.core.filter.Filter;
import com.ibm.juno.core.filter.PojoFilter;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.utils.Link;

public class BeanContext {

	public static final String BEAN_ignoreUnknownBeanProperties = "BeanContext.ignoreUnknownBeanProperties";
	public static final String BEAN_beanClassVisibility = "BeanContext.beanClassVisibility";

	/** The shared context without filters; it can't be changed. */
	public static final BeanContext DEFAULT = new BeanContext().lock();

	private boolean ignoreUnknownBeanProperties;
	// PUBLIC (default): only public classes are beans; DEFAULT/PROTECTED/PRIVATE open up non-public ones.
	private boolean nonPublicBeanClasses;
	private final List<PojoFilter<?,?>> pojoFilters = new ArrayList<PojoFilter<?,?>>();
	// Classes named as filters that are no filters: beans of them show only that class's properties.
	private final List<Class<?>> interfaceFilters = new ArrayList<Class<?>>();
	private boolean locked;
	private final Map<Class<?>,Map<String,BeanProperty>> propertyCache = new ConcurrentHashMap<Class<?>,Map<String,BeanProperty>>();

	public BeanContext() {
	}

	private BeanContext lock() {
		locked = true;
		return this;
	}

	private void checkLock() {
		if (locked)
			throw new IllegalStateException("The shared bean context can't be changed; use a new one");
	}

	/** A changeable copy of this context (same properties and filters). */
	public BeanContext copy() {
		BeanContext bc = new BeanContext();
		bc.ignoreUnknownBeanProperties = ignoreUnknownBeanProperties;
		bc.nonPublicBeanClasses = nonPublicBeanClasses;
		for (PojoFilter<?,?> f : pojoFilters)
			bc.addFilterInstance(newFilter(f.getClass()));
		bc.interfaceFilters.addAll(interfaceFilters);
		return bc;
	}

	/** Sets a "BeanContext.*" property; other names are ignored here. */
	public BeanContext setProperty(String name, Object value) {
		checkLock();
		// Only these two names take effect in this stub; the real BeanContext acts on many more
		// bean properties.
		if (BEAN_ignoreUnknownBeanProperties.equals(name))
			ignoreUnknownBeanProperties = Boolean.parseBoolean(String.valueOf(value));
		else if (BEAN_beanClassVisibility.equals(name))
			nonPublicBeanClasses = !"PUBLIC".equalsIgnoreCase(String.valueOf(value));
		propertyCache.clear();
		return this;
	}

	/**
	 * Adds filters: PojoFilter classes swap values; any other class restricts the beans of that
	 * class to the properties the class itself declares.
	 */
	public BeanContext addFilters(Class<?>... classes) {
		checkLock();
		for (Class<?> c : classes) {
			// Any other Filter subclass, such as a bean filter, throws here in this stub, unlike
			// the real BeanContext, which accepts bean filters.
			if (PojoFilter.class.isAssignableFrom(c))
				addFilterInstance(newFilter(c));
			else if (Filter.class.isAssignableFrom(c))
				throw new IllegalArgumentException("Unsupported filter class " + c.getName());
			else if (!interfaceFilters.contains(c))
				interfaceFilters.add(c);
		}
		propertyCache.clear();
		return this;
	}

	private void addFilterInstance(PojoFilter<?,?> f) {
		f.setBeanContext(this);
		pojoFilters.add(f);
	}

	private static PojoFilter<?,?> newFilter(Class<?> c) {
		try {
			Constructor<?> ctor = c.getDeclaredConstructor();
			ctor.setAccessible(true);
			return (PojoFilter<?,?>) ctor.newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Filter class " + c.getName() + " can't be created", e);
		}
	}

	public boolean isIgnoreUnknownBeanProperties() {
		return ignoreUnknownBeanProperties;
	}

	// ------------------------------------------------------------------------------------------
	// Serializing side
	// ------------------------------------------------------------------------------------------

	/**
	 * Turns an object into the plain tree the serializers write: ObjectMap for beans and maps,
	 * ObjectList for collections and arrays, and String, Number, Boolean, URI, URL or Link values.
	 */
	public Object toTree(Object o) throws SerializeException {
		return toTree(o, new IdentityHashMap<Object,Object>());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object toTree(Object o, IdentityHashMap<Object,Object> stack) throws SerializeException {
		if (o == null)
			return null;
		PojoFilter f = getFilterFor(o.getClass());
		if (f != null) {
			Object filtered = f.filter(o);
			if (filtered != null && filtered.getClass() == o.getClass())
				return plainValue(filtered, stack);
			return toTree(filtered, stack);
		}
		return plainValue(o, stack);
	}

	private Object plainValue(Object o, IdentityHashMap<Object,Object> stack) throws SerializeException {
		if (o instanceof String || o instanceof Boolean || o instanceof Link || o instanceof URI || o instanceof URL)
			return o;
		if (o instanceof Number)
			return o;
		if (o instanceof Character || o instanceof CharSequence)
			return o.toString();
		if (o instanceof Enum)
			return ((Enum<?>) o).name();
		if (o instanceof Class)
			return ((Class<?>) o).getName();
		if (o instanceof Date)
			return Instant.ofEpochMilli(((Date) o).getTime()).toString();
		if (o instanceof Calendar)
			return Instant.ofEpochMilli(((Calendar) o).getTimeInMillis()).toString();
		if (o instanceof Locale || o instanceof TimeZone || o instanceof java.util.UUID || o instanceof java.io.File)
			return o instanceof TimeZone ? ((TimeZone) o).getID() : o.toString();
		if (stack.containsKey(o))
			throw new SerializeException("Recursion occurred while serializing an object of class ''{0}''", o.getClass().getName());
		stack.put(o, o);
		try {
			if (o instanceof Map) {
				ObjectMap m = new ObjectMap();
				for (Map.Entry<?,?> e : ((Map<?,?>) o).entrySet()) {
					Object k = toTree(e.getKey(), stack);
					m.put(k == null ? "null" : k.toString(), toTree(e.getValue(), stack));
				}
				return m;
			}
			if (o instanceof Collection || o instanceof Iterator || o instanceof Enumeration || o.getClass().isArray()) {
				ObjectList l = new ObjectList();
				if (o.getClass().isArray()) {
					int n = Array.getLength(o);
					for (int i = 0; i < n; i++)
						l.add(toTree(Array.get(o, i), stack));
				} else {
					Iterator<?> i = o instanceof Collection ? ((Collection<?>) o).iterator() : o instanceof Iterator ? (Iterator<?>) o : null;
					if (i != null) {
						while (i.hasNext())
							l.add(toTree(i.next(), stack));
					} else {
						Enumeration<?> en = (Enumeration<?>) o;
						while (en.hasMoreElements())
							l.add(toTree(en.nextElement(), stack));
					}
				}
				return l;
			}
			Map<String,BeanProperty> props = getBeanProperties(o.getClass());
			if (props.isEmpty())
				return o.toString();
			ObjectMap m = new ObjectMap();
			for (BeanProperty p : props.values()) {
				if (!p.isReadable())
					continue;
				m.put(p.getName(), toTree(p.get(o), stack));
			}
			return m;
		} finally {
			stack.remove(o);
		}
	}

	@SuppressWarnings("rawtypes")
	private PojoFilter getFilterFor(Class<?> c) {
		for (PojoFilter f : pojoFilters)
			if (f.getNormalClass().isAssignableFrom(c))
				return f;
		return null;
	}

	// ------------------------------------------------------------------------------------------
	// Parsing side
	// ------------------------------------------------------------------------------------------

	/** Converts a value (e.g. a parsed tree) to the given class. */
	public <T> T convertToType(Object value, Class<T> type) throws InvalidDataConversionException {
		try {
			return convert(value, type);
		} catch (ParseException e) {
			throw new InvalidDataConversionException(e.getLocalizedMessage(), e);
		}
	}

	/** Converts a value (e.g. a parsed tree) to the given generic type, e.g. List&lt;String&gt;. */
	public Object convertToType(Object value, Type type) throws InvalidDataConversionException {
		try {
			return convert(value, type);
		} catch (ParseException e) {
			throw new InvalidDataConversionException(e.getLocalizedMessage(), e);
		}
	}

	/** Like convertToType, for the parsers: a failure is a ParseException. */
	@SuppressWarnings("unchecked")
	public <T> T convert(Object value, Class<T> type) throws ParseException {
		return (T) convert(value, (Type) type);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object convert(Object value, Type type) throws ParseException {
		Class<?> c = rawClass(type);
		if (value == null)
			return c.isPrimitive() ? primitiveDefault(c) : null;
		if (c == Object.class)
			return value;
		if (!c.isInstance(value) || value instanceof Map || value instanceof Collection) {
			PojoFilter f = getFilterForNormal(c);
			if (f != null && !c.isInstance(value)) {
				Object filtered = convert(value, f.getFilteredClass());
				return f.unfilter(filtered, new ClassMeta(c, type));
			}
		}
		try {
			return convertPlain(value, type, c);
		} catch (ParseException e) {
			throw e;
		} catch (InvalidDataConversionException e) {
			throw new ParseException(e);
		} catch (RuntimeException e) {
			throw new ParseException(new InvalidDataConversionException(value, c, e));
		}
	}

	@SuppressWarnings("rawtypes")
	private PojoFilter getFilterForNormal(Class<?> c) {
		for (PojoFilter f : pojoFilters)
			if (f.getNormalClass().isAssignableFrom(c) && c != Object.class)
				return f;
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object convertPlain(Object value, Type type, Class<?> c) throws ParseException {
		if (c == String.class)
			return value instanceof Map || value instanceof Collection ? JsonSerializer.DEFAULT_LAX.toString(value) : value.toString();
		if (c.isPrimitive() || Number.class.isAssignableFrom(c) || c == Boolean.class || c == Character.class)
			return convertScalar(value, c);
		if (c.isEnum()) {
			String s = value.toString();
			for (Object e : c.getEnumConstants())
				if (((Enum) e).name().equals(s))
					return e;
			for (Object e : c.getEnumConstants())
				if (((Enum) e).name().equalsIgnoreCase(s))
					return e;
			throw new InvalidDataConversionException(value, c, null);
		}
		if (c.isArray() || type instanceof GenericArrayType) {
			Type et = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType() : c.getComponentType();
			List<Object> items = asList(value);
			Object a = Array.newInstance(rawClass(et), items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(a, i, convert(items.get(i), et));
			return a;
		}
		if (Collection.class.isAssignableFrom(c)) {
			Type et = typeArgument(type, 0);
			Collection col = newCollection(c);
			for (Object o : asList(value))
				col.add(convert(o, et));
			return col;
		}
		if (Map.class.isAssignableFrom(c)) {
			if (!(value instanceof Map))
				throw new InvalidDataConversionException(value, c, null);
			Type kt = typeArgument(type, 0), vt = typeArgument(type, 1);
			Map m = newMap(c);
			for (Map.Entry<?,?> e : ((Map<?,?>) value).entrySet())
				m.put(convert(e.getKey(), kt), convert(e.getValue(), vt));
			return m;
		}
		if (c.isInstance(value))
			return value;
		if (value instanceof Map)
			return toBean((Map<?,?>) value, c);
		if (Date.class.isAssignableFrom(c) || Calendar.class.isAssignableFrom(c)) {
			long t = value instanceof Number ? ((Number) value).longValue() : parseDate(value.toString());
			if (Calendar.class.isAssignableFrom(c)) {
				Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
				cal.setTimeInMillis(t);
				return cal;
			}
			return c == Date.class ? new Date(t) : newInstance(c, Long.TYPE, t);
		}
		if (value instanceof Link)
			value = ((Link) value).getHref();
		String s = value.toString();
		if (c == URI.class)
			return URI.create(s);
		if (c == URL.class) {
			try {
				return new URL(s);
			} catch (java.net.MalformedURLException e) {
				throw new InvalidDataConversionException(value, c, e);
			}
		}
		if (c == Class.class) {
			try {
				return Class.forName(s);
			} catch (ClassNotFoundException e) {
				throw new InvalidDataConversionException(value, c, e);
			}
		}
		if (c == Locale.class)
			return Locale.forLanguageTag(s.replace('_', '-'));
		if (c == TimeZone.class)
			return TimeZone.getTimeZone(s);
		if (c == StringBuilder.class || c == CharSequence.class)
			return new StringBuilder(s);
		// A class built from its text: static valueOf/fromString/parse, or a String constructor.
		for (String name : new String[] { "valueOf", "fromString", "parse", "forName" }) {
			try {
				Method m = c.getMethod(name, String.class);
				if (Modifier.isStatic(m.getModifiers()) && c.isAssignableFrom(m.getReturnType()))
					return m.invoke(null, s);
			} catch (NoSuchMethodException e) {
				// next form
			} catch (InvocationTargetException e) {
				throw new InvalidDataConversionException(value, c, (Exception) (e.getCause() instanceof Exception ? e.getCause() : e));
			} catch (IllegalAccessException e) {
				// next form
			}
		}
		try {
			return newInstance(c, String.class, s);
		} catch (InvalidDataConversionException e) {
			throw new InvalidDataConversionException(value, c, null);
		}
	}

	private static Object newInstance(Class<?> c, Class<?> argType, Object arg) {
		try {
			Constructor<?> ctor = c.getConstructor(argType);
			return ctor.newInstance(arg);
		} catch (Exception e) {
			throw new InvalidDataConversionException(arg, c, e);
		}
	}

	private static long parseDate(String s) {
		s = s.trim();
		if (!s.isEmpty() && (Character.isDigit(s.charAt(0)) && s.indexOf('-') < 0))
			return Long.parseLong(s);
		try {
			return Instant.parse(s).toEpochMilli();
		} catch (DateTimeParseException e) {
			return OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant().toEpochMilli();
		}
	}

	private static Object primitiveDefault(Class<?> c) {
		if (c == Boolean.TYPE)
			return Boolean.FALSE;
		if (c == Character.TYPE)
			return Character.valueOf((char) 0);
		return convertNumber(0, c);
	}

	private static Object convertScalar(Object value, Class<?> c) {
		if (c == Boolean.TYPE || c == Boolean.class) {
			if (value instanceof Boolean)
				return value;
			if (value instanceof Number)
				return ((Number) value).intValue() != 0;
			String s = value.toString().trim();
			if (s.isEmpty())
				return c.isPrimitive() ? Boolean.FALSE : null;
			if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
				return Boolean.valueOf(s);
			throw new InvalidDataConversionException(value, c, null);
		}
		if (c == Character.TYPE || c == Character.class) {
			String s = value.toString();
			return s.isEmpty() ? (c.isPrimitive() ? Character.valueOf((char) 0) : null) : Character.valueOf(s.charAt(0));
		}
		if (value instanceof Number)
			return convertNumber((Number) value, c);
		if (value instanceof Boolean)
			return convertNumber(((Boolean) value) ? 1 : 0, c);
		String s = value.toString().trim();
		if (s.isEmpty() || s.equals("null"))
			return c.isPrimitive() ? primitiveDefault(c) : null;
		if (s.startsWith("+"))
			s = s.substring(1);
		try {
			if (c == Integer.TYPE || c == Integer.class)
				return Integer.valueOf(s);
			if (c == Long.TYPE || c == Long.class)
				return Long.valueOf(s);
			if (c == Short.TYPE || c == Short.class)
				return Short.valueOf(s);
			if (c == Byte.TYPE || c == Byte.class)
				return Byte.valueOf(s);
			if (c == Float.TYPE || c == Float.class)
				return Float.valueOf(s);
			if (c == Double.TYPE || c == Double.class)
				return Double.valueOf(s);
			if (c == BigInteger.class)
				return new BigInteger(s);
			if (c == BigDecimal.class)
				return new BigDecimal(s);
			return convertNumber(new BigDecimal(s), c);
		} catch (NumberFormatException e) {
			throw new InvalidDataConversionException(value, c, e);
		}
	}

	private static Object convertNumber(Number n, Class<?> c) {
		if (c == Integer.TYPE || c == Integer.class)
			return n.intValue();
		if (c == Long.TYPE || c == Long.class)
			return n.longValue();
		if (c == Short.TYPE || c == Short.class)
			return n.shortValue();
		if (c == Byte.TYPE || c == Byte.class)
			return n.byteValue();
		if (c == Float.TYPE || c == Float.class)
			return n.floatValue();
		if (c == Double.TYPE || c == Double.class)
			return n.doubleValue();
		if (c == BigInteger.class)
			return n instanceof BigInteger ? n : new BigDecimal(n.toString()).toBigInteger();
		if (c == BigDecimal.class)
			return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
		if (c.isInstance(n))
			return n;
		throw new InvalidDataConversionException(n, c, null);
	}

	private static List<Object> asList(Object value) {
		List<Object> l = new ArrayList<Object>();
		if (value instanceof Collection)
			l.addAll((Collection<?>) value);
		else if (value.getClass().isArray()) {
			int n = Array.getLength(value);
			for (int i = 0; i < n; i++)
				l.add(Array.get(value, i));
		} else
			l.add(value);
		return l;
	}

	@SuppressWarnings("rawtypes")
	private static Collection newCollection(Class<?> c) {
		if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
			try {
				return (Collection) c.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new InvalidDataConversionException("Collection class " + c.getName() + " can't be created", e);
			}
		}
		if (SortedSet.class.isAssignableFrom(c))
			return new TreeSet();
		if (Set.class.isAssignableFrom(c))
			return new LinkedHashSet();
		return new ObjectList();
	}

	@SuppressWarnings("rawtypes")
	private static Map newMap(Class<?> c) {
		if (!c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
			try {
				return (Map) c.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new InvalidDataConversionException("Map class " + c.getName() + " can't be created", e);
			}
		}
		if (SortedMap.class.isAssignableFrom(c))
			return new TreeMap();
		return new ObjectMap();
	}

	private Object toBean(Map<?,?> m, Class<?> c) throws ParseException {
		Map<String,BeanProperty> props = getBeanProperties(c);
		Object bean;
		try {
			Constructor<?> ctor = c.getDeclaredConstructor();
			if (!Modifier.isPublic(ctor.getModifiers()) || !Modifier.isPublic(c.getModifiers()))
				ctor.setAccessible(true);
			bean = ctor.newInstance();
		} catch (NoSuchMethodException e) {
			throw new ParseException("Class ''{0}'' has no constructor without arguments, so it can't be created from ''{1}''", c.getName(), m);
		} catch (Exception e) {
			throw new ParseException(e);
		}
		for (Map.Entry<?,?> e : m.entrySet()) {
			String key = String.valueOf(e.getKey());
			BeanProperty p = props.get(key);
			if (p == null || !p.isWritable()) {
				if (ignoreUnknownBeanProperties)
					continue;
				throw new ParseException("Unknown property ''{0}'' encountered while trying to parse into class ''{1}''", key, c.getName());
			}
			p.set(bean, convert(e.getValue(), p.getType()));
		}
		return bean;
	}

	// ------------------------------------------------------------------------------------------
	// Bean properties
	// ------------------------------------------------------------------------------------------

	/**
	 * The properties of a bean class by name (public fields and getter/setter pairs), in the order
	 * the class declares its fields; empty for classes that are no beans.
	 */
	public Map<String,BeanProperty> getBeanProperties(Class<?> c) {
		Map<String,BeanProperty> m = propertyCache.get(c);
		if (m == null) {
			m = findBeanProperties(c);
			propertyCache.put(c, m);
		}
		return m;
	}

	private Map<String,BeanProperty> findBeanProperties(Class<?> c) {
		Map<String,BeanProperty> m = new LinkedHashMap<String,BeanProperty>();
		if (c.isPrimitive() || c.isArray() || c.isInterface() && !hasInterfaceFilter(c) || c.getName().startsWith("java."))
			return m;
		if (!Modifier.isPublic(c.getModifiers()) && !nonPublicBeanClasses)
			return m;
		Class<?> view = c;
		for (Class<?> f : interfaceFilters)
			if (f.isAssignableFrom(c)) {
				view = f;
				break;
			}
		boolean open = !Modifier.isPublic(c.getModifiers());
		// Field order gives the property order; superclass fields first.
		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> x = view; x != null && x != Object.class; x = x.getSuperclass())
			chain.add(0, x);
		Map<String,Field> allFields = new LinkedHashMap<String,Field>();
		for (Class<?> x : chain)
			for (Field f : x.getDeclaredFields())
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic())
					allFields.put(f.getName(), f);
		Map<String,Method> getters = new TreeMap<String,Method>(), setters = new TreeMap<String,Method>();
		for (Method meth : view.getMethods()) {
			if (Modifier.isStatic(meth.getModifiers()) || meth.getDeclaringClass() == Object.class || meth.isBridge())
				continue;
			String n = meth.getName();
			int pc = meth.getParameterTypes().length;
			if (pc == 0 && n.startsWith("get") && n.length() > 3 && meth.getReturnType() != Void.TYPE)
				getters.put(decapitalize(n.substring(3)), meth);
			else if (pc == 0 && n.startsWith("is") && n.length() > 2 && (meth.getReturnType() == Boolean.TYPE || meth.getReturnType() == Boolean.class))
				getters.put(decapitalize(n.substring(2)), meth);
			else if (pc == 1 && n.startsWith("set") && n.length() > 3)
				setters.put(decapitalize(n.substring(3)), meth);
		}
		List<String> names = new ArrayList<String>();
		for (String n : allFields.keySet())
			if (getters.containsKey(n) || setters.containsKey(n) || Modifier.isPublic(allFields.get(n).getModifiers()))
				names.add(n);
		for (String n : getters.keySet())
			if (!names.contains(n))
				names.add(n);
		for (String n : setters.keySet())
			if (!names.contains(n))
				names.add(n);
		for (String n : names) {
			Field f = allFields.get(n);
			if (f != null && (!Modifier.isPublic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())))
				f = null;
			Method g = getters.get(n), s = setters.get(n);
			if (g != null && s != null && !rawClass(s.getGenericParameterTypes()[0]).isAssignableFrom(g.getReturnType()))
				s = null;
			if (g == null && s == null && f == null)
				continue;
			BeanProperty p = new BeanProperty(n, f, g, s, open);
			m.put(n, p);
		}
		return m;
	}

	private boolean hasInterfaceFilter(Class<?> c) {
		for (Class<?> f : interfaceFilters)
			if (f.isAssignableFrom(c))
				return true;
		return false;
	}

	private static String decapitalize(String s) {
		if (s.length() > 1 && Character.isUpperCase(s.charAt(1)) && Character.isUpperCase(s.charAt(0)))
			return s;
		return Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

	// ------------------------------------------------------------------------------------------
	// Types
	// ------------------------------------------------------------------------------------------

	/** The class of a (generic) type; Object for type variables and wildcards without bounds. */
	public static Class<?> rawClass(Type t) {
		if (t instanceof Class)
			return (Class<?>) t;
		if (t instanceof ParameterizedType)
			return (Class<?>) ((ParameterizedType) t).getRawType();
		if (t instanceof GenericArrayType)
			return Array.newInstance(rawClass(((GenericArrayType) t).getGenericComponentType()), 0).getClass();
		if (t instanceof WildcardType) {
			Type[] ub = ((WildcardType) t).getUpperBounds();
			return ub.length > 0 ? rawClass(ub[0]) : Object.class;
		}
		if (t instanceof TypeVariable) {
			Type[] b = ((TypeVariable<?>) t).getBounds();
			return b.length > 0 ? rawClass(b[0]) : Object.class;
		}
		return Object.class;
	}

	private static Type typeArgument(Type t, int i) {
		if (t instanceof ParameterizedType) {
			Type[] a = ((ParameterizedType) t).getActualTypeArguments();
			if (i < a.length)
				return a[i];
		}
		return Object.class;
	}

	/** One property of a bean class. */
	public static class BeanProperty {
		private final String name;
		private final Field field;
		private final Method getter, setter;

		BeanProperty(String name, Field field, Method getter, Method setter, boolean open) {
			this.name = name;
			this.field = field;
			this.getter = getter;
			this.setter = setter;
			if (open) {
				if (field != null)
					field.setAccessible(true);
				if (getter != null)
					getter.setAccessible(true);
				if (setter != null)
					setter.setAccessible(true);
			}
		}

		public String getName() {
			return name;
		}

		public boolean isReadable() {
			return getter != null || field != null;
		}

		public boolean isWritable() {
			return setter != null || field != null && !Modifier.isFinal(field.getModifiers());
		}

		/** The generic type of the property. */
		public Type getType() {
			if (setter != null)
				return setter.getGenericParameterTypes()[0];
			if (field != null)
				return field.getGenericType();
			return getter.getGenericReturnType();
		}

		public Object get(Object bean) {
			try {
				return getter != null ? getter.invoke(bean) : field.get(bean);
			} catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		public void set(Object bean, Object value) throws ParseException {
			try {
				if (setter != null)
					setter.invoke(bean, value);
				else
					field.set(bean, value);
			} catch (InvocationTargetException e) {
				throw new ParseException(e.getCause());
			} catch (IllegalAccessException e) {
				throw new ParseException(e);
			}
		}
	}
}
