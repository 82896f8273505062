package com.ibm.rdm.repository.client.cache;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A cache whose entries are valid for a fixed time after they were put. The entries are of the
 * entry class the subclass names as its second type argument; that class needs a constructor
 * taking the value.
 */
public abstract class TimeCache<KeyType, EntryType extends TimeCacheEntry<ValueType>, ValueType> extends AbstractCache<KeyType, EntryType, ValueType> {

	private final long duration;

	private Constructor<?> entryConstructor;

	/**
	 * @param maxSize most entries kept
	 * @param duration milliseconds an entry stays valid
	 */
	protected TimeCache(int maxSize, long duration) {
		super(maxSize);
		this.duration = duration;
	}

	/**
	 * Whether the cached entry holds the same value as the given one.
	 */
	protected abstract boolean equals(EntryType cachedHead, ValueType token);

	/**
	 * An unexpired entry holding an equal value is kept as it is, with its age, and its value is
	 * answered; otherwise the value is stored in a new entry.
	 */
	public ValueType put(KeyType key, ValueType value) {
		EntryType cachedHead = primGet(key);
		// Keeping the old entry keeps its timestamp, so putting an equal value again does not
		// extend its life.
		if (cachedHead != null && !isExpired(cachedHead) && equals(cachedHead, value)) {
			return cachedHead.token;
		}
		return super.put(key, value);
	}

	protected boolean isExpired(EntryType cacheEntry) {
		// Age is measured from entry creation; with duration 3000, an entry expires 3001 ms after
		// it was made.
		return System.currentTimeMillis() - cacheEntry.time > duration;
	}

	protected ValueType getValue(EntryType cacheEntry) {
		return cacheEntry.token;
	}

	@SuppressWarnings("unchecked")
	protected EntryType createEntry(ValueType value) {
		try {
			return (EntryType) getEntryConstructor().newInstance(value);
		} catch (Exception e) {
			// Wrapped as unchecked because createEntry declares no exceptions.
			throw new IllegalStateException("No entry of " + getClass().getName() + " can be made for " + value, e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The one-argument constructor of the entry class given as the second type argument of
	 * TimeCache in the subclass declaration.
	 */
	private synchronized Constructor<?> getEntryConstructor() throws NoSuchMethodException {
		// Looked up once per cache. Synchronized so concurrent first puts share one result.
		if (entryConstructor == null) {
			// The default when no class names an entry class.
			Class<?> entryClass = TimeCacheEntry.class;
			// Walks up from the concrete class, because TimeCache may be several levels up. Only
			// the class directly extending TimeCache matches.
			for (Class<?> c = getClass(); c != null && c != TimeCache.class; c = c.getSuperclass()) {
				Type superType = c.getGenericSuperclass();
				if (superType instanceof ParameterizedType && ((ParameterizedType) superType).getRawType() == TimeCache.class) {
					Type argument = ((ParameterizedType) superType).getActualTypeArguments()[1];
					// A type variable as the argument leaves the default TimeCacheEntry.
					if (argument instanceof Class) {
						entryClass = (Class<?>) argument;
					} else if (argument instanceof ParameterizedType) {
						entryClass = (Class<?>) ((ParameterizedType) argument).getRawType();
					}
				}
			}
			// Only public constructors are seen. The first one with one parameter is used,
			// whatever its parameter type.
			for (Constructor<?> constructor : entryClass.getConstructors()) {
				if (constructor.getParameterTypes().length == 1) {
					entryConstructor = constructor;
					break;
				}
			}
			if (entryConstructor == null) {
				throw new NoSuchMethodException(entryClass.getName() + "(value)"); //$NON-NLS-1$
			}
		}
		return entryConstructor;
	}
}
